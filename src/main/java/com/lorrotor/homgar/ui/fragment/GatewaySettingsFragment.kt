/*
 * Shows one gateway's details and settings, with the gateway chosen by the "MID" string argument.
 * When the home's owner or rightCode equals 1, it lets the user rename the gateway, check for and
 * install firmware, pick a receive channel, trigger manual timing, open the displacement screen or
 * delete the device. The device and its panel are looked up from Business in onCreate and again on
 * every refresh, so the screen follows whatever Business currently holds. Clicks either act
 * locally through toasts and dialogs or go to GatewayPresenter, whose results come back through
 * GatewayView callbacks such as updateName, updateReciCh and showFirmwareUpdate. bindViews must
 * run before setupClickListeners, onResume and the callbacks, because they all read the lateinit
 * views it assigns.
 */
package com.lorrotor.homgar.ui.fragment

import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.StateListDrawable
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.style.RelativeSizeSpan
import android.view.Gravity
import android.view.View
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.lorrotor.homgar.HomgarApp
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.configuration
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.DevicePanel
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.ui.widget.dialog.EditDialog
import com.lorrotor.homgar.ui.widget.dialog.HintDialog

import contract.GatewayView
import product.ProductCodes
import dialog.ChannelPickerDialog
import text.StringKey
import app.text.TextManager
import app.touch2.FragmentTouchListener
import presenter.GatewayPresenter
import presenter.MidResultConsumer
import presenter.PresenterErrorConsumer
import presenter.PresenterFailureConsumer
import presenter.PresenterResultConsumer
import theme.getThemeColor
import res.getTintedDrawable
import common.ActivityUtils
import common.ToastHolder
import util.bindDebouncedClick

import okhttp3.MediaType
import okhttp3.RequestBody

import org.greenrobot.eventbus.Subscribe
import org.json.JSONObject

class GatewaySettingsFragment : BaseMvpFragment<GatewayPresenter>(), GatewayView {

    /**
     * Read from the "MID" argument in onCreate. It falls back to an empty string when the key is
     * absent, and every lookup and request here uses it.
     */
    private lateinit var mid: String
    /**
     * The current gateway record. It is null before loadDevice runs or when Business has no device
     * for mid, and updateName and updateReciCh write into it directly.
     */
    private var mainDevice: MainDevice? = null
    /**
     * Holds the panel for the same mid and supplies the RSSI value. loadDevice does not clear it
     * when it returns early for a missing device.
     */
    private var devicePanel: DevicePanel? = null

    private lateinit var deleteButton: ImageButton
    private lateinit var chevron1: ImageView
    private lateinit var chevron2: ImageView
    private lateinit var chevron3: ImageView
    private lateinit var backButton: ImageButton
    private lateinit var nameLayout: RelativeLayout
    private lateinit var checkUpdateLayout: RelativeLayout
    private lateinit var displacementLayout: RelativeLayout
    private lateinit var reciChLayout: RelativeLayout

    private lateinit var titleView: TextView
    private lateinit var nameTitleView: TextView
    private lateinit var deviceIdTitleView: TextView
    private lateinit var deviceModelTitleView: TextView
    private lateinit var macTitleView: TextView
    private lateinit var rssiTitleView: TextView
    private lateinit var reciChTitleView: TextView
    private lateinit var firmwareVerTitleView: TextView
    private lateinit var displacementView: TextView
    private lateinit var updateHintView: TextView
    private lateinit var nameView: TextView
    private lateinit var deviceIdView: TextView
    private lateinit var deviceModelView: TextView
    private lateinit var firmwareVerView: TextView
    private lateinit var macView: TextView
    private lateinit var rssiView: TextView
    private lateinit var reciChView: TextView

    /**
     * The timing fields below belong to the timing section, which bindViews shows only for the
     * timing gateway model.
     */
    private lateinit var timingSwitchTitleView: TextView
    private lateinit var autoTimingHelpView: ImageView
    private lateinit var timingSwitchCheckBox: CheckBox
    private lateinit var manualTimingLayout: RelativeLayout
    private lateinit var manualTimingTitleView: TextView
    private lateinit var timingLayout: LinearLayout

    override fun getLayoutId(): Int = R.layout.fragment_gateway_settings

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requireArguments throws if the fragment was created without a bundle. loadDevice runs
        // here, before the views exist, so that bindViews can use mainDevice to decide whether the
        // timing section is visible.
        mid = requireArguments().getString("MID", "")
        loadDevice()
    }

    override fun onResume() {
        super.onResume()
        // bindViews sets the presenter's view only when it creates the presenter, so each resume
        // sets it again before refreshViews reloads the device and redraws.
        mPresenter.view = this
        refreshViews()
    }

    /**
     * Every handler goes through bindDebouncedClick. Most first apply the owner/rightCode check
     * and silently ignore clicks that fail it, then require mainDevice.enabled == 1 and otherwise
     * show GATEWAY_DISABLE_HINT as a centered short toast.
     */
    override fun setupClickListeners() {
        backButton.bindDebouncedClick { popBackStack() }

        nameLayout.bindDebouncedClick {
            // Only the rename handler returns early when there is no device. In the other handlers
            // a null device makes mainDevice?.enabled null, which is != 1, so they show the
            // disabled hint instead.
            if (mainDevice == null) return@bindDebouncedClick

            if (Business.mHome?.owner != 1 && Business.mHome?.rightCode != 1) return@bindDebouncedClick

            if (mainDevice?.enabled != 1) {
                val message = TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT)
                if (HomgarApp.getInstance().activityCount > 0 && message.isNotEmpty()) {
                    // The shared toast is cancelled before it is replaced, so only the newest
                    // message stays on screen. A toast is built only when at least one activity is
                    // counted and the text is non-empty.
                    ToastHolder.toast?.cancel()
                    ToastHolder.toast = Toast.makeText(
                        HomgarApp.getContext(), message, Toast.LENGTH_SHORT
                    )
                    ToastHolder.toast?.setGravity(Gravity.CENTER, 0, 0)
                    ToastHolder.toast?.show()
                }
            } else {
                // The confirm button gets the gateway and this fragment through
                // RenameConfirmAction, and the rename itself happens there.
                mainDevice?.let { gateway ->
                    EditDialog.DialogBuilder(getHostContext()).apply {
                        dialog.titleView.text = TextManager.TextLookup.getText(StringKey.DEVICE_NAME)
                        setTextHint(TextManager.TextLookup.getText(StringKey.DEVICE_NAME_INPUT_HINT))
                        setSingleLine()
                        // The field starts with the current name, so the user edits it rather than
                        // typing it again.
                        setText(gateway.name)

                        setPositiveButton(
                            TextManager.TextLookup.getText(StringKey.BUTTON_CONFIRM_TEXT),
                            RenameConfirmAction(gateway, this@GatewaySettingsFragment)
                        )

                        dialog.show()
                    }
                }
            }
        }

        checkUpdateLayout.bindDebouncedClick {
            if (Business.mHome?.owner != 1 && Business.mHome?.rightCode != 1) return@bindDebouncedClick

            if (mainDevice?.enabled != 1) {
                val message = TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT)
                if (HomgarApp.getInstance().activityCount > 0 && message.isNotEmpty()) {
                    ToastHolder.toast?.cancel()
                    ToastHolder.toast = Toast.makeText(
                        HomgarApp.getContext(), message, Toast.LENGTH_SHORT
                    )
                    ToastHolder.toast?.setGravity(Gravity.CENTER, 0, 0)
                    ToastHolder.toast?.show()
                }
            } else {
                // The update check is built inline on the presenter's client: show loading, then
                // post the JSON body {"MIDs": mid}.
                val presenter = mPresenter
                val deviceMid = mid
                presenter.view?.showLoading()
                val json = JSONObject()
                // This request sends the key "MIDs", while the install request in
                // showFirmwareUpdate sends "MID".
                json.put("MIDs", deviceMid)
                val body = RequestBody.create(
                    MediaType.parse("application/json; charset=utf-8"),
                    json.toString()
                )
                // Success goes to MidResultConsumer with code 1 and failure to
                // PresenterFailureConsumer with code 1. The !! throws if the presenter has no
                // view, and bindAutoDispose ties disposal of the subscription to that view.
                presenter.client.getDeviceSoftUpdate(body).configuration()
                    .`as`(presenter.view!!.bindAutoDispose())
                    .subscribe(
                        MidResultConsumer(1, presenter, deviceMid),
                        PresenterFailureConsumer(presenter, 1)
                    )
            }
        }

        // The help dialog opens regardless of permission or device state and has only an OK
        // button.
        autoTimingHelpView.bindDebouncedClick {
            HintDialog.DialogBuilder(getHostContext()).apply {
                setMessage(
                    TextManager.TextLookup.getText(StringKey.AUTO_TIMING_HINT)
                )
                setSubmitButton(
                    TextManager.TextLookup.getText(StringKey.BUTTON_OK_TEXT)
                )
            }.create().show()
        }

        // Touches on the timing checkbox go to FragmentTouchListener, built with this fragment and
        // 0.
        timingSwitchCheckBox.setOnTouchListener(FragmentTouchListener(this, 0))

        manualTimingLayout.bindDebouncedClick {
            if (Business.mHome?.owner != 1 && Business.mHome?.rightCode != 1) return@bindDebouncedClick

            if (mainDevice?.enabled != 1) {
                val message = TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT)
                if (HomgarApp.getInstance().activityCount > 0 && message.isNotEmpty()) {
                    ToastHolder.toast?.cancel()
                    ToastHolder.toast = Toast.makeText(
                        HomgarApp.getContext(), message, Toast.LENGTH_SHORT
                    )
                    ToastHolder.toast?.setGravity(Gravity.CENTER, 0, 0)
                    ToastHolder.toast?.show()
                }
            } else {
                // Manual timing needs a confirmation, and the confirm button hands off to
                // ManualTimingConfirmAction.
                HintDialog.DialogBuilder(getHostContext()).apply {
                    setMessage(
                        TextManager.TextLookup.getText(StringKey.MANUAL_TIMING_HINT)
                    )
                    setSubmitButton(
                        TextManager.TextLookup.getText(StringKey.BUTTON_OK_TEXT),
                        ManualTimingConfirmAction(this@GatewaySettingsFragment)
                    )
                }.create().show()
            }
        }

        reciChLayout.bindDebouncedClick {
            if (Business.mHome?.owner != 1 && Business.mHome?.rightCode != 1) return@bindDebouncedClick

            if (mainDevice?.enabled != 1) {
                val message = TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT)
                if (HomgarApp.getInstance().activityCount > 0 && message.isNotEmpty()) {
                    ToastHolder.toast?.cancel()
                    ToastHolder.toast = Toast.makeText(
                        HomgarApp.getContext(), message, Toast.LENGTH_SHORT
                    )
                    ToastHolder.toast?.setGravity(Gravity.CENTER, 0, 0)
                    ToastHolder.toast?.show()
                }
            } else {
                // The picker gets the device and this fragment through
                // ReceiveChannelConfirmAction, which handles the chosen channel.
                mainDevice?.let { device ->
                    ChannelPickerDialog(
                        getHostContext(),
                        ReceiveChannelConfirmAction(device, this@GatewaySettingsFragment)
                    ).show()
                }
            }
        }

        // Only the permission check applies here, so this screen opens even for a disabled or
        // missing device. In that case iot_id is sent as an empty string.
        displacementLayout.bindDebouncedClick {
            if (Business.mHome?.owner != 1 && Business.mHome?.rightCode != 1) return@bindDebouncedClick

            val bundle = Bundle().apply {
                putString("MID", mid)
                putString("iot_id", mainDevice?.iotId ?: "")
            }
            startFragment(DisplacementDeviceFragment().apply { arguments = bundle })
        }

        // Deleting needs permission and a non-null device, but it does not check enabled.
        // Confirmation goes through DeleteDeviceConfirmAction.
        deleteButton.bindDebouncedClick {
            if (Business.mHome?.owner != 1 && Business.mHome?.rightCode != 1) return@bindDebouncedClick

            mainDevice?.let { device ->
                HintDialog.DialogBuilder(getHostContext()).apply {
                    setMessage(
                        TextManager.TextLookup.getText(StringKey.DEL_DEVICE_HINT)
                    )
                    setSubmitButton(
                        TextManager.TextLookup.getText(StringKey.BUTTON_CONFIRM_TEXT),
                        DeleteDeviceConfirmAction(device, this@GatewaySettingsFragment)
                    )
                }.create().show()
            }
        }
    }

    override fun bindViews() {
        // Each call creates a new presenter and attaches this fragment before any view lookup.
        mPresenter = GatewayPresenter()
        mPresenter.view = this

        deleteButton = requireView().findViewById(R.id.btnDelete)
        chevron1 = requireView().findViewById(R.id.ivChevron1)
        chevron2 = requireView().findViewById(R.id.ivChevron2)
        chevron3 = requireView().findViewById(R.id.ivChevron3)
        backButton = requireView().findViewById(R.id.btnBack)
        nameLayout = requireView().findViewById(R.id.rlName)
        checkUpdateLayout = requireView().findViewById(R.id.rlCheckUpdate)
        displacementLayout = requireView().findViewById(R.id.rlDisplacement)
        reciChLayout = requireView().findViewById(R.id.rlReciCH)
        titleView = requireView().findViewById(R.id.tvTitle)
        nameTitleView = requireView().findViewById(R.id.tvNameTitle)
        deviceIdTitleView = requireView().findViewById(R.id.tvDeviceIdTitle)
        deviceModelTitleView = requireView().findViewById(R.id.tvDeviceModelTitle)
        macTitleView = requireView().findViewById(R.id.tvMACTitle)
        rssiTitleView = requireView().findViewById(R.id.tvRssiTitle)
        reciChTitleView = requireView().findViewById(R.id.tvReciCHTitle)
        firmwareVerTitleView = requireView().findViewById(R.id.tvFirmwareVerTitle)
        displacementView = requireView().findViewById(R.id.tvDisplacement)
        updateHintView = requireView().findViewById(R.id.tvUpdateHint)
        nameView = requireView().findViewById(R.id.tvName)
        deviceIdView = requireView().findViewById(R.id.tvDeviceId)
        deviceModelView = requireView().findViewById(R.id.tvDeviceModel)
        firmwareVerView = requireView().findViewById(R.id.tvFirmwareVer)
        macView = requireView().findViewById(R.id.tvMAC)
        rssiView = requireView().findViewById(R.id.tvRssi)
        reciChView = requireView().findViewById(R.id.tvReciCH)

        val timingSwitchLayout: RelativeLayout = requireView().findViewById(R.id.rlTimingSwitch)
        timingSwitchTitleView = requireView().findViewById(R.id.tvTimingSwitchTitle)
        autoTimingHelpView = requireView().findViewById(R.id.ivAutoTimingHelp)
        timingSwitchCheckBox = requireView().findViewById(R.id.cbTimingSwitch)
        manualTimingLayout = requireView().findViewById(R.id.rlManualTiming)
        manualTimingTitleView = requireView().findViewById(R.id.tvManualTimingTitle)
        timingLayout = requireView().findViewById(R.id.llTiming)

        // The labels are set once here from TextManager. refreshViews does not set them again.
        titleView.text = TextManager.TextLookup.getText(StringKey.DEVICE_SETTINGS_TITLE)
        nameTitleView.text = TextManager.TextLookup.getText(StringKey.DEVICE_NAME)
        deviceIdTitleView.text = TextManager.TextLookup.getText(StringKey.DEVICE_ID)
        deviceModelTitleView.text = TextManager.TextLookup.getText(StringKey.DEVICE_MODEL)
        macTitleView.text = TextManager.TextLookup.getText(StringKey.DEVICE_MAC)
        rssiTitleView.text = TextManager.TextLookup.getText(StringKey.DEVICE_WIFI_RSSI)
        reciChTitleView.text = TextManager.TextLookup.getText(StringKey.DEVICE_RECEIVE_CHANNEL)
        firmwareVerTitleView.text = TextManager.TextLookup.getText(StringKey.DEVICE_FIRMWARE_VERSION)
        displacementView.text = TextManager.TextLookup.getText(StringKey.DEVICE_DISPLACEMENT)
        timingSwitchTitleView.text = TextManager.TextLookup.getText(StringKey.DEVICE_TIMING_SWITCH)
        manualTimingTitleView.text = TextManager.TextLookup.getText(StringKey.DEVICE_MANUAL_TIMING)

        // SRC_IN paints the theme color through the icon's alpha, so the icon's own colors are
        // replaced and its shape is kept.
        val themeColor = getHostContext().getThemeColor(1)
        deleteButton.colorFilter = PorterDuffColorFilter(themeColor, PorterDuff.Mode.SRC_IN)

        // StateListDrawable uses the first entry whose states all match, and a negated attribute
        // means that state must be absent. These four entries cover every checked/enabled
        // combination, and the checked entries use tinted drawables. For example, a checked but
        // disabled box matches only the fourth entry.
        timingSwitchCheckBox.background = StateListDrawable().apply {
            addState(
                arrayOf(
                    -android.R.attr.state_checked,
                    android.R.attr.state_enabled
                ).toIntArray(),
                getHostContext().getDrawable(R.mipmap.img_plan_check_off)
            )
            addState(
                arrayOf(
                    android.R.attr.state_checked,
                    android.R.attr.state_enabled
                ).toIntArray(),
                getHostContext().getTintedDrawable(R.mipmap.img_plan_check_on)
            )
            addState(
                arrayOf(
                    -android.R.attr.state_checked,
                    -android.R.attr.state_enabled
                ).toIntArray(),
                getHostContext().getDrawable(R.mipmap.img_plan_check_off_disable)
            )
            addState(
                arrayOf(
                    android.R.attr.state_checked,
                    -android.R.attr.state_enabled
                ).toIntArray(),
                getHostContext().getTintedDrawable(R.mipmap.img_plan_check_on_disable)
            )
        }

        // Visibility is decided once, from the mainDevice loaded in onCreate. A null device gives
        // a null modelCode, which is not equal to the code, so the section is hidden. refreshViews
        // never changes this.
        if (mainDevice?.modelCode != ProductCodes.TIMING_GATEWAY.code) {
            timingLayout.visibility = View.GONE
        } else {
            timingLayout.visibility = View.VISIBLE
        }
    }

    /**
     * Replaces mainDevice with a fresh lookup. If nothing matches, it finishes the host activity
     * when the fragment is attached and returns, leaving devicePanel as it was.
     */
    private fun loadDevice() {
        mainDevice = Business.getMainDevice(mid)
        if (mainDevice == null) {
            if (isAdded) ActivityUtils.findActivity(this)?.finish()
            return
        }
        // The panel is searched in Business.deviceList using the same mid.
        devicePanel = Business.getMainDevicePanel(Business.deviceList, mid)
    }

    /**
     * Reloads the device and then redraws. When the device is missing, the device fields keep
     * their last values, but permission-dependent views still update.
     */
    private fun refreshViews() {
        loadDevice()

        if (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1) {
            val hintText = TextManager.TextLookup.getText(StringKey.ABOUT_CHECK_UPDATES)
            val spannableString = SpannableStringBuilder(hintText)

            // A size factor of 1f leaves the text size unchanged. The span is used only for its
            // updateDrawState override, which applies the theme color and an underline to the
            // whole text.
            spannableString.setSpan(object : RelativeSizeSpan(
                1f
            ) {
                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.color = getHostContext().getThemeColor(1)
                    ds.isUnderlineText = true
                }
            }, 0, spannableString.length, 0)
            updateHintView.text = spannableString
            updateHintView.visibility = View.VISIBLE
        } else {
            updateHintView.visibility = View.GONE
        }

        mainDevice?.let { device ->
            nameView.text = device.name
            deviceIdView.text = device.DID
            // A null customerModel sets the text to null, so the view shows nothing. An empty
            // customerModel shows model, and any other value is shown as is.
            deviceModelView.text = device.customerModel?.let { if (it.isEmpty()) device.model else it }
            macView.text = device.mac
            // Shows the channel label, a space and the number, so a recich of 3 appears as the
            // label followed by " 3".
            reciChView.text = TextManager.TextLookup.getText(
                StringKey.DEVICE_CHANNEL
            ) + " " + device.recich
            firmwareVerView.text = device.softVer
        }

        devicePanel?.let {
            // The unit is added with no space, so an rssi of -60 shows as "-60dBm".
            rssiView.text = "${it.rssi}dBm"
        }

        val isOwnerOrAdmin =
            Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1
        // INVISIBLE, not GONE, keeps the space these views take, so the layout does not shift with
        // permissions.
        deleteButton.visibility =
            if (isOwnerOrAdmin) View.VISIBLE else View.INVISIBLE
        val chevronVisibility = if (isOwnerOrAdmin) View.VISIBLE else View.INVISIBLE
        chevron1.visibility = chevronVisibility
        chevron2.visibility = chevronVisibility
        chevron3.visibility = chevronVisibility

        // A null device or a null timingSwitch leaves the box unchecked.
        timingSwitchCheckBox.isChecked = mainDevice?.timingSwitch ?: false
    }

    /**
     * Uses the same shared-toast pattern as the click handlers, but the toast is long.
     */
    override fun showUpdateSuccessToast() {
        val message = TextManager.TextLookup.getText(StringKey.GATEWAY_SETTINGS_DO_UPDATE_SUC)
        if (HomgarApp.getInstance().activityCount > 0 && message.isNotEmpty()) {
            ToastHolder.toast?.cancel()
            ToastHolder.toast = Toast.makeText(
                    HomgarApp.getContext(), message, Toast.LENGTH_LONG
                )
            ToastHolder.toast?.setGravity(Gravity.CENTER, 0, 0)
            ToastHolder.toast?.show()
        }
    }

    /**
     * Updates the held record and the label without reloading. If mainDevice is null, only the
     * label changes.
     */
    override fun updateReciCh(channel: Int) {
        mainDevice?.recich = channel
        reciChView.text = TextManager.TextLookup.getText(StringKey.DEVICE_CHANNEL) + " " + channel
    }

    /**
     * Same approach as updateReciCh: the held record and the label change, and nothing is
     * reloaded.
     */
    override fun updateName(name: String) {
        mainDevice?.name = name
        nameView.text = name
    }

    /**
     * An empty ver means no update, and the APP_NO_UPGRADE toast is shown. Any other ver opens a
     * confirm dialog. Confirming posts {"MID": mid} to doDeviceSoftUpdate, with results sent to
     * PresenterResultConsumer (code 1) and errors to PresenterErrorConsumer (code 2).
     */
    override fun showFirmwareUpdate(ver: String) {
        if (ver.isNotEmpty()) {
            HintDialog.DialogBuilder(getHostContext()).apply {
                setMessage(
                    TextManager.TextLookup.getText(StringKey.DEVICE_NEW_FIRMWARE)
                )
                setSubmitButton(
                    TextManager.TextLookup.getText(StringKey.BUTTON_CONFIRM_TEXT)
                ) { _: HintDialog ->
                    val presenter = mPresenter
                    val deviceMid = mid
                    presenter.view?.showLoading()
                    val json = JSONObject()
                    json.put("MID", deviceMid)
                    val body = RequestBody.create(
                        MediaType.parse("application/json; charset=utf-8"),
                        json.toString()
                    )
                    presenter.client.doDeviceSoftUpdate(body).configuration()
                        .`as`(presenter.view!!.bindAutoDispose())
                        .subscribe(
                            PresenterResultConsumer(presenter, 1),
                            PresenterErrorConsumer(presenter, 2)
                        )
                }
            }.create().show()
        } else {
            val message = TextManager.TextLookup.getText(StringKey.APP_NO_UPGRADE)
            if (HomgarApp.getInstance().activityCount > 0 && message.isNotEmpty()) {
                ToastHolder.toast?.cancel()
                ToastHolder.toast =
                    Toast.makeText(
                        HomgarApp.getContext(), message, Toast.LENGTH_SHORT
                    )
                ToastHolder.toast?.setGravity(Gravity.CENTER, 0, 0)
                ToastHolder.toast?.show()
            }
        }
    }

    /**
     * iotId is ignored, so any device update triggers a full reload and redraw.
     */
    override fun onDeviceUpdated(iotId: String) {
        refreshViews()
    }

    override fun showTimingHintToast() {
        val message = TextManager.TextLookup.getText(StringKey.MANUAL_TIMING_SUC_HINT)
        if (HomgarApp.getInstance().activityCount > 0 && message.isNotEmpty()) {
            ToastHolder.toast?.cancel()
            ToastHolder.toast =
                Toast.makeText(
                    HomgarApp.getContext(), message, Toast.LENGTH_SHORT
                )
            ToastHolder.toast?.setGravity(Gravity.CENTER, 0, 0)
            ToastHolder.toast?.show()
        }
    }

    /**
     * Finishes the activity that ActivityUtils finds for this fragment, and does nothing if none
     * is found.
     */
    override fun closeActivity() {
        ActivityUtils.findActivity(this)?.finish()
    }

    /**
     * Only messages of type "multi" are handled. UPDATE_STATUS_CHANGE and UPDATE_STATUS_COMPLETE
     * redraw the firmware label, UPDATE_HOME_FRAGMENT runs a full refresh, and any other action is
     * ignored.
     */
    @Subscribe
    fun dealEventMsg(msg: EventMsg) {
        if (msg.type == "multi") {
            if (msg.action != Action.UPDATE_STATUS_CHANGE && msg.action != Action.UPDATE_STATUS_COMPLETE) {
                if (msg.action == Action.UPDATE_HOME_FRAGMENT) {
                    refreshViews()
                }
            } else {
                // Uses softVer from the held record without calling loadDevice, so the label shows
                // whatever that object holds at that moment.
                mainDevice?.let { firmwareVerView.text = it.softVer }
            }
        }
    }
}
