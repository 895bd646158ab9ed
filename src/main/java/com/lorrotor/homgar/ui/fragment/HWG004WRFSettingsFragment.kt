/*
 * Shows and edits the settings of one device, chosen by the "MID" and "addr" fragment arguments.
 * onCreate reads those arguments and loadDevices fetches the main and sub device from Business.
 * initViews creates the presenter, binds views and fills in labels, and bindClickListeners wires
 * each row; most rows first check the home's owner/rightCode permission and whether the main
 * device is enabled. Network results come back through the HWG004WRFSettingsView methods, which
 * patch the cached device and its labels. refreshUi reloads the devices and redraws everything on
 * resume, on refresh and on matching EventBus messages. The presenter only exists once initViews
 * has run, and onResume and the click handlers all use it.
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
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import com.lorrotor.homgar.HomgarApp
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.configuration
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.ui.widget.dialog.EditDialog
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import common.ActivityUtils
import common.ToastHolder
import app.util.ColorUtils
import app.ui.adapter.ViewUtilsKt
import app.dialog.MiscUtils
import contract.HWG004WRFSettingsView
import mvp.CheckUpdateSuccessCallback
import mvp.HWG004WRFSettingsPresenter
import mvp.PresenterErrorCallback
import mvp.UpdateErrorCallback
import mvp.UpdateSuccessCallback
import org.greenrobot.eventbus.Subscribe
import listener.TimingSwitchTouchListener
import app.ui.ClickBinder
import dialog.ChannelPickerDialog
import dialog.PowerOnStateDialog
import app.text.TextManager
import text.StringKey
import okhttp3.MediaType
import okhttp3.RequestBody
import org.json.JSONObject
import theme.ThemeColors

/**
 * HWG004WRF 设备设置页 Fragment。
 */
class HWG004WRFSettingsFragment :
    BaseMvpFragment<HWG004WRFSettingsPresenter>(),
    HWG004WRFSettingsView {

    lateinit var btnBack: ImageButton
    lateinit var rlName: RelativeLayout
    lateinit var rlCustomization: RelativeLayout

    lateinit var rlCheckUpdate: RelativeLayout
    lateinit var rlDisplacement: RelativeLayout

    lateinit var rlPowerOnState: RelativeLayout
    lateinit var ivChevron1: ImageView
    lateinit var ivChevron2: ImageView

    lateinit var ivChevron3: ImageView
    lateinit var ivChevron4: ImageView

    lateinit var ivChevron5: ImageView
    lateinit var ivChevron6: ImageView

    lateinit var btnDelete: ImageButton
    lateinit var tvTitle: TextView
    lateinit var tvNameTitle: TextView
    lateinit var tvCustomization: TextView

    lateinit var tvDeviceIdTitle: TextView
    lateinit var tvDeviceModelTitle: TextView
    lateinit var tvMACTitle: TextView
    lateinit var tvRssiTitle: TextView
    lateinit var tvPowerOnStateTitle: TextView


    lateinit var tvReciCHTitle: TextView
    lateinit var tvFirmwareVerTitle: TextView
    lateinit var tvDisplacement: TextView
    lateinit var tvUpdateHint: TextView

    lateinit var tvName: TextView
    lateinit var tvDeviceId: TextView
    lateinit var tvDeviceModel: TextView
    lateinit var tvFirmwareVer: TextView
    lateinit var tvMAC: TextView
    lateinit var tvRssi: TextView
    lateinit var tvPowerOnState: TextView

    lateinit var tvReciCH: TextView
    lateinit var rlReciCH: RelativeLayout

    /**
     * Comes from the "MID" argument and is "" when that key is missing. It is the lookup key for
     * both devices and is sent in every request this page builds.
     */
    var deviceId: String = ""
    /**
     * Comes from the "addr" argument and defaults to 1. Together with deviceId it picks the sub
     * device.
     */
    var deviceAddr: Int = 1
    /**
     * Set by loadDevices on every refresh. It stays null when Business has no device for deviceId,
     * so every use goes through ?. or an early return.
     */
    var mainDevice: MainDevice? = null
    /**
     * The sub device whose port 1 parameter gives the power-on state shown on this page. It is
     * null if the lookup fails.
     */
    var subDevice: SubDevice? = null

    // 定时开关
    lateinit var tvTimingSwitchTitle: TextView
    lateinit var ivAutoTimingHelp: ImageView
    /**
     * refreshUi checks it from mainDevice.timingSwitch. Touches are handled by
     * TimingSwitchTouchListener rather than a click binder.
     */
    lateinit var cbTimingSwitch: CheckBox

    // 手动定时
    lateinit var rlManualTiming: RelativeLayout
    lateinit var tvManualTimingTitle: TextView

    /**
     * Calls requireView() for every lookup, so it throws unless the layout has already been
     * inflated. It also creates a new presenter and points its view at this fragment.
     */
    override fun initViews() {
        presenter = HWG004WRFSettingsPresenter()
        presenter.view = this
        btnDelete = requireView().findViewById(R.id.btnDelete)
        ivChevron1 = requireView().findViewById(R.id.ivChevron1)
        ivChevron2 = requireView().findViewById(R.id.ivChevron2)
        ivChevron3 = requireView().findViewById(R.id.ivChevron3)
        ivChevron4 = requireView().findViewById(R.id.ivChevron4)
        ivChevron5 = requireView().findViewById(R.id.ivChevron5)
        ivChevron6 = requireView().findViewById(R.id.ivChevron6)
        btnBack = requireView().findViewById(R.id.btnBack)
        rlName = requireView().findViewById(R.id.rlName)
        rlCustomization = requireView().findViewById(R.id.rlCustomization)

        rlCheckUpdate = requireView().findViewById(R.id.rlCheckUpdate)
        rlDisplacement = requireView().findViewById(R.id.rlDisplacement)
        rlPowerOnState = requireView().findViewById(R.id.rlPowerOnState)

        rlReciCH = requireView().findViewById(R.id.rlReciCH)
        tvTitle = requireView().findViewById(R.id.tvTitle)
        tvNameTitle = requireView().findViewById(R.id.tvNameTitle)
        tvCustomization = requireView().findViewById(R.id.tvCustomization)

        tvDeviceIdTitle = requireView().findViewById(R.id.tvDeviceIdTitle)
        tvDeviceModelTitle = requireView().findViewById(R.id.tvDeviceModelTitle)
        tvMACTitle = requireView().findViewById(R.id.tvMACTitle)
        tvRssiTitle = requireView().findViewById(R.id.tvRssiTitle)
        tvPowerOnStateTitle = requireView().findViewById(R.id.tvPowerOnStateTitle)


        tvReciCHTitle = requireView().findViewById(R.id.tvReciCHTitle)
        tvFirmwareVerTitle = requireView().findViewById(R.id.tvFirmwareVerTitle)
        tvDisplacement = requireView().findViewById(R.id.tvDisplacement)
        tvUpdateHint = requireView().findViewById(R.id.tvUpdateHint)

        tvName = requireView().findViewById(R.id.tvName)
        tvDeviceId = requireView().findViewById(R.id.tvDeviceId)
        tvDeviceModel = requireView().findViewById(R.id.tvDeviceModel)
        tvFirmwareVer = requireView().findViewById(R.id.tvFirmwareVer)
        tvMAC = requireView().findViewById(R.id.tvMAC)
        tvRssi = requireView().findViewById(R.id.tvRssi)
        tvPowerOnState = requireView().findViewById(R.id.tvPowerOnState)


        tvReciCH = requireView().findViewById(R.id.tvReciCH)

        val rlTimingSwitch: RelativeLayout = requireView().findViewById(R.id.rlTimingSwitch)
        tvTimingSwitchTitle = requireView().findViewById(R.id.tvTimingSwitchTitle)
        ivAutoTimingHelp = requireView().findViewById(R.id.ivAutoTimingHelp)
        cbTimingSwitch = requireView().findViewById(R.id.cbTimingSwitch)
        rlManualTiming = requireView().findViewById(R.id.rlManualTiming)
        tvManualTimingTitle = requireView().findViewById(R.id.tvManualTimingTitle)

        // 标题
        tvTitle.text = TextManager.TextLookup.getText(StringKey.DEVICE_SETTINGS_TITLE)
        tvNameTitle.text = TextManager.TextLookup.getText(StringKey.DEVICE_NAME)
        tvCustomization.text = TextManager.TextLookup.getText(StringKey.DEVICE_INTERFACE_CUSTOMIZATION)

        // 状态信息标签
        tvDeviceIdTitle.text = TextManager.TextLookup.getText(StringKey.DEVICE_ID)
        tvDeviceModelTitle.text = TextManager.TextLookup.getText(StringKey.DEVICE_MODEL)
        tvMACTitle.text = TextManager.TextLookup.getText(StringKey.DEVICE_MAC)
        tvRssiTitle.text = TextManager.TextLookup.getText(StringKey.DEVICE_WIFI_RSSI)
        tvPowerOnStateTitle.text = TextManager.TextLookup.getText(StringKey.WIFI_SOCKET_POWER_ON_STATE)
        tvReciCHTitle.text = TextManager.TextLookup.getText(StringKey.DEVICE_RECEIVE_CHANNEL)
        tvFirmwareVerTitle.text = TextManager.TextLookup.getText(StringKey.DEVICE_FIRMWARE_VERSION)
        tvDisplacement.text = TextManager.TextLookup.getText(StringKey.DEVICE_DISPLACEMENT)

        tvTimingSwitchTitle.text = TextManager.TextLookup.getText(StringKey.DEVICE_TIMING_SWITCH)
        tvManualTimingTitle.text = TextManager.TextLookup.getText(StringKey.DEVICE_MANUAL_TIMING)

        // 删除按钮着色
        val color = ThemeColors.getColor(mContext, 1)
        val colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
        btnDelete.colorFilter = colorFilter

        (StateListDrawable().apply {
            // A minus sign on a state attribute means that state must be absent. The four entries
            // cover each checked × enabled pair exactly once, so they never overlap and the order
            // of addState calls does not change the result.
            addState(
                arrayOf(-android.R.attr.state_checked, android.R.attr.state_enabled).toIntArray(),
                mContext.getDrawable(R.mipmap.img_plan_check_off)
            )
            addState(
                arrayOf(android.R.attr.state_checked, android.R.attr.state_enabled).toIntArray(),
                ColorUtils.getThemeDrawable(mContext, R.mipmap.img_plan_check_on)
            )
            addState(
                arrayOf(-android.R.attr.state_checked, -android.R.attr.state_enabled).toIntArray(),
                mContext.getDrawable(R.mipmap.img_plan_check_off_disable)
            )
            addState(
                arrayOf(android.R.attr.state_checked, -android.R.attr.state_enabled).toIntArray(),
                ColorUtils.getThemeDrawable(mContext, R.mipmap.img_plan_check_on_disable)
            )
        }).also {
            cbTimingSwitch.background = it
        }
    }

    /**
     * Every handler uses the same permission test: owner == 1 or rightCode == 1. When
     * Business.mHome is null, both comparisons fail and the handler returns without doing
     * anything.
     */
    override fun bindClickListeners() {
        ClickBinder.bind(btnBack) { popBackStack() }

        ClickBinder.bind(rlName) {
            // Unlike the other rows, a null mainDevice returns silently here. The other rows test
            // mainDevice?.enabled != 1, which also treats a null device as disabled and shows the
            // toast.
            if (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1) {
                val device = mainDevice ?: return@bind
                if (device.enabled != 1) {
                    val text = TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT)
                    // The toast appears only if an activity is counted as running and the text is
                    // not empty. The shared ToastHolder toast is cancelled first, so a new message
                    // replaces one already on screen instead of queuing behind it.
                    if (HomgarApp.getInstance().activityCount > 0 && text.isNotEmpty()) {
                        ToastHolder.toast?.cancel()
                        ToastHolder.toast = Toast.makeText(HomgarApp.getContext(), text, Toast.LENGTH_SHORT)
                        ToastHolder.toast?.setGravity(Gravity.CENTER, 0, 0)
                        ToastHolder.toast?.show()
                    }
                    return@bind
                }
                val builder = EditDialog.DialogBuilder(mContext)
                builder.dialog.tvTitle.text = TextManager.TextLookup.getText(StringKey.DEVICE_NAME)
                builder.setHint(TextManager.TextLookup.getText(StringKey.DEVICE_NAME_INPUT_HINT))
                builder.build()
                builder.setInitialText(device.name)
                // The confirm button hands the captured device and this fragment to
                // DeviceRenameListener. The dialog starts out holding the device's current name.
                builder.setButton(TextManager.TextLookup.getText(StringKey.BUTTON_CONFIRM_TEXT), DeviceRenameListener(device, this))
                builder.dialog.show()
            }
        }

        ClickBinder.bind(rlCustomization) {
            if (Business.mHome?.owner != 1 && Business.mHome?.rightCode != 1) {
                return@bind
            }
            if (mainDevice?.enabled != 1) {
                val text = TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT)
                if (HomgarApp.getInstance().activityCount > 0 && text.isNotEmpty()) {
                    ToastHolder.toast?.cancel()
                    ToastHolder.toast = Toast.makeText(HomgarApp.getContext(), text, Toast.LENGTH_SHORT)
                    ToastHolder.toast?.setGravity(Gravity.CENTER, 0, 0)
                    ToastHolder.toast?.show()
                }
                return@bind
            }
            val bundle = Bundle()
            bundle.putString("MID", deviceId)
            // The style screen gets only the MID; it looks up the device itself.
            startFragment(HWG004WRFStyleFragment().apply { arguments = bundle })
        }

        ClickBinder.bind(rlCheckUpdate) {
            if (Business.mHome?.owner != 1 && Business.mHome?.rightCode != 1) {
                return@bind
            }
            if (mainDevice?.enabled != 1) {
                val text = TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT)
                if (HomgarApp.getInstance().activityCount > 0 && text.isNotEmpty()) {
                    ToastHolder.toast?.cancel()
                    ToastHolder.toast = Toast.makeText(HomgarApp.getContext(), text, Toast.LENGTH_SHORT)
                    ToastHolder.toast?.setGravity(Gravity.CENTER, 0, 0)
                    ToastHolder.toast?.show()
                }
                return@bind
            }
            // 检查固件更新
            val mids = deviceId
            presenter.view?.showLoading()
            val json = JSONObject()
            json.put("MIDs", mids)
            val body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json.toString())
            // bindAutoDispose ties the subscription to this view. The result goes to
            // CheckUpdateSuccessCallback along with the same MID string, and errors go to
            // PresenterErrorCallback.
            presenter.client.getDeviceSoftUpdate(body).configuration()
                .`as`(presenter.view!!.bindAutoDispose())
                .subscribe(CheckUpdateSuccessCallback(4, presenter, mids), PresenterErrorCallback(presenter, 1))
        }

        // Uses a touch listener, not ClickBinder, so touches on the checkbox go through
        // TimingSwitchTouchListener.
        cbTimingSwitch.setOnTouchListener(TimingSwitchTouchListener(this, 1))

        ClickBinder.bind(rlManualTiming) {
            if (Business.mHome?.owner != 1 && Business.mHome?.rightCode != 1) {
                return@bind
            }
            if (mainDevice?.enabled != 1) {
                val text = TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT)
                if (HomgarApp.getInstance().activityCount > 0 && text.isNotEmpty()) {
                    ToastHolder.toast?.cancel()
                    ToastHolder.toast = Toast.makeText(HomgarApp.getContext(), text, Toast.LENGTH_SHORT)
                    ToastHolder.toast?.setGravity(Gravity.CENTER, 0, 0)
                    ToastHolder.toast?.show()
                }
                return@bind
            }
            // After the permission and enabled checks pass, the OK button runs
            // ManualTimingListener with this fragment.
            val builder = HintDialog.DialogBuilder(mContext)
            MiscUtils.showHintDialog(TextManager.TextLookup, StringKey.MANUAL_TIMING_HINT, builder)
            builder.setButton(TextManager.TextLookup.getText(StringKey.BUTTON_OK_TEXT), ManualTimingListener(this))
            builder.build().show()
        }

        ClickBinder.bind(rlPowerOnState) {
            if (Business.mHome?.owner != 1 && Business.mHome?.rightCode != 1) return@bind
            if (mainDevice?.enabled != 1) {
                val text = TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT)
                if (HomgarApp.getInstance().activityCount > 0 && text.isNotEmpty()) {
                    ToastHolder.toast?.cancel()
                    ToastHolder.toast = Toast.makeText(HomgarApp.getContext(), text, Toast.LENGTH_SHORT)
                    ToastHolder.toast?.setGravity(Gravity.CENTER, 0, 0)
                    ToastHolder.toast?.show()
                }
                return@bind
            }
            // The power-on dialog needs the sub device. If it is missing, the tap does nothing
            // even after the earlier checks pass.
            val device = subDevice ?: return@bind
            PowerOnStateDialog(mContext, 1, PowerOnStateListener(device, this)).show()
        }

        // The help dialog opens for any user and any device state. setButtonText only sets the
        // button's label; no listener is attached.
        ClickBinder.bind(ivAutoTimingHelp) {
            val builder = HintDialog.DialogBuilder(mContext)
            MiscUtils.showHintDialog(TextManager.TextLookup, StringKey.AUTO_TIMING_HINT, builder)
            builder.setButtonText(TextManager.TextLookup.getText(StringKey.BUTTON_OK_TEXT))
            builder.build().show()
        }

        ClickBinder.bind(rlReciCH) {
            if (Business.mHome?.owner != 1 && Business.mHome?.rightCode != 1) return@bind
            if (mainDevice?.enabled != 1) {
                val text = TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT)
                if (HomgarApp.getInstance().activityCount > 0 && text.isNotEmpty()) {
                    ToastHolder.toast?.cancel()
                    ToastHolder.toast = Toast.makeText(HomgarApp.getContext(), text, Toast.LENGTH_SHORT)
                    ToastHolder.toast?.setGravity(Gravity.CENTER, 0, 0)
                    ToastHolder.toast?.show()
                }
                return@bind
            }
            // The channel picker gets the main device and this fragment through
            // ReceiveChannelListener.
            val device = mainDevice ?: return@bind
            ChannelPickerDialog(mContext, ReceiveChannelListener(device, this)).show()
        }

        // This row checks permission but not whether the device is enabled. "iot_id" falls back to
        // "" when there is no main device.
        ClickBinder.bind(rlDisplacement) {
            if (Business.mHome?.owner != 1 && Business.mHome?.rightCode != 1) return@bind
            val bundle = Bundle()
            bundle.putString("MID", deviceId)
            bundle.putString("iot_id", mainDevice?.iotId ?: "")
            startFragment(DisplacementDeviceFragment().apply { arguments = bundle })
        }

        // Delete also skips the enabled check but needs a main device. The confirm button passes
        // that device to DeleteDeviceListener.
        ClickBinder.bind(btnDelete) {
            if (Business.mHome?.owner != 1 && Business.mHome?.rightCode != 1) return@bind
            val device = mainDevice ?: return@bind
            val builder = HintDialog.DialogBuilder(mContext)
            MiscUtils.showHintDialog(TextManager.TextLookup, StringKey.DEL_DEVICE_HINT, builder)
            builder.setButton(TextManager.TextLookup.getText(StringKey.BUTTON_CONFIRM_TEXT), DeleteDeviceListener(device, this))
            builder.build().show()
        }
    }

    override fun getLayoutId(): Int = R.layout.fragment_hwg004wrf_settings

    /**
     * requireArguments throws if the fragment was created without an arguments bundle. The
     * arguments are read before loadDevices because that call looks devices up by deviceId and
     * deviceAddr. It can already finish the activity here, before any view exists.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        deviceId = requireArguments().getString("MID", "")
        deviceAddr = requireArguments().getInt("addr", 1)
        loadDevices()
    }

    /**
     * Points the presenter back at this fragment each time it resumes, then reloads and redraws
     * the page.
     */
    override fun onResume() {
        super.onResume()
        presenter.view = this
        refreshUi()
    }

    /**
     * Acts only on messages that pass ViewUtilsKt.matchesMode with "msg" and "multi"; other
     * messages are ignored.
     */
    @Subscribe
    fun dealEventMsg(msg: EventMsg) {
        if (ViewUtilsKt.matchesMode(msg, "msg", "multi")) {
            when (msg.action) {
                Action.UPDATE_HOME_FRAGMENT -> refreshUi()
                Action.UPDATE_STATUS_CHANGE, Action.UPDATE_STATUS_COMPLETE -> {
                    // Status updates rewrite only the firmware label. They use the cached
                    // mainDevice and do not call loadDevices.
                    mainDevice?.let { tvFirmwareVer.text = it.softVer }
                }
            }
        }
    }

    override fun closeActivity() {
        // Finishes the hosting activity when ActivityUtils finds one; otherwise does nothing.
        ActivityUtils.findActivity(this)?.finish()
    }

    override fun onDeviceChanged() {
        refreshUi()
    }

    /**
     * Updates the cached device and its label directly, so the new name shows without a full
     * refreshUi.
     */
    override fun setDeviceName(name: String) {
        mainDevice?.name = name
        tvName.text = name
    }

    /**
     * The Int is appended with its plain toString. For example, 12 shows as the channel label
     * followed by " 12", the same format refreshUi uses for recich.
     */
    override fun setReciChannel(hexChannel: Int) {
        mainDevice?.recich = hexChannel
        tvReciCH.text = TextManager.TextLookup.getText(StringKey.DEVICE_CHANNEL) + " " + hexChannel
    }

    /**
     * A non-empty version string means an update exists. The confirm dialog then posts {"MID":
     * deviceId} to doDeviceSoftUpdate. An empty string shows the no-upgrade toast instead.
     */
    override fun checkFirmware(firmwareVersion: String) {
        if (firmwareVersion.isNotEmpty()) {
            val builder = HintDialog.DialogBuilder(mContext)
            MiscUtils.showHintDialog(TextManager.TextLookup, StringKey.DEVICE_NEW_FIRMWARE, builder)
            builder.setButton(TextManager.TextLookup.getText(StringKey.BUTTON_CONFIRM_TEXT)) { _ ->
                // 执行固件升级
                val mid = deviceId
                presenter.view?.showLoading()
                val json = JSONObject()
                json.put("MID", mid)
                val body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json.toString())
                presenter.client.doDeviceSoftUpdate(body).configuration()
                    .`as`(presenter.view!!.bindAutoDispose())
                    .subscribe(UpdateSuccessCallback(presenter, 8), UpdateErrorCallback(presenter, 2))
            }
            builder.build().show()
        } else {
            val text = TextManager.TextLookup.getText(StringKey.APP_NO_UPGRADE)
            if (HomgarApp.getInstance().activityCount > 0 && text.isNotEmpty()) {
                ToastHolder.toast?.cancel()
                ToastHolder.toast = Toast.makeText(HomgarApp.getContext(), text, Toast.LENGTH_SHORT)
                ToastHolder.toast?.setGravity(Gravity.CENTER, 0, 0)
                ToastHolder.toast?.show()
            }
        }
    }

    /**
     * Uses the same toast guard as the other messages, but with LENGTH_LONG.
     */
    override fun showUpdateSuccess() {
        val text = TextManager.TextLookup.getText(StringKey.GATEWAY_SETTINGS_DO_UPDATE_SUC)
        if (HomgarApp.getInstance().activityCount > 0 && text.isNotEmpty()) {
            ToastHolder.toast?.cancel()
            ToastHolder.toast = Toast.makeText(HomgarApp.getContext(), text, Toast.LENGTH_LONG)
            ToastHolder.toast?.setGravity(Gravity.CENTER, 0, 0)
            ToastHolder.toast?.show()
        }
    }

    override fun showManualTimingSuccess() {
        val text = TextManager.TextLookup.getText(StringKey.MANUAL_TIMING_SUC_HINT)
        if (HomgarApp.getInstance().activityCount > 0 && text.isNotEmpty()) {
            ToastHolder.toast?.cancel()
            ToastHolder.toast = Toast.makeText(HomgarApp.getContext(), text, Toast.LENGTH_SHORT)
            ToastHolder.toast?.setGravity(Gravity.CENTER, 0, 0)
            ToastHolder.toast?.show()
        }
    }

    override fun onRefresh() {
        refreshUi()
    }

    /**
     * If the main device is missing, this finishes the activity when isAlive and returns before
     * subDevice is looked up, so subDevice keeps its previous value. A missing sub device also
     * finishes the activity but keeps mainDevice. finish() does not stop the caller, so refreshUi
     * keeps running and relies on ?. for the nulls.
     */
    fun loadDevices() {
        mainDevice = Business.getMainDevice(deviceId)
        if (mainDevice == null) {
            if (isAlive) {
                ActivityUtils.findActivity(this)?.finish()
            }
            return
        }
        subDevice = Business.getSubDevice(deviceId, deviceAddr)
        if (subDevice == null && isAlive) {
            ActivityUtils.findActivity(this)?.finish()
        }
    }

    /**
     * Reloads the devices first, so every label reflects the current Business state rather than
     * values cached from an earlier load.
     */
    fun refreshUi() {
        loadDevices()

        if (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1) {
            btnDelete.visibility = View.VISIBLE
            ivChevron1.visibility = View.VISIBLE
            ivChevron2.visibility = View.VISIBLE
            ivChevron3.visibility = View.VISIBLE
            ivChevron4.visibility = View.VISIBLE
            ivChevron5.visibility = View.VISIBLE
            ivChevron6.visibility = View.VISIBLE
        } else {
            // INVISIBLE hides the chevrons and the delete button but keeps their space, so the row
            // layout does not shift between users with and without permission.
            btnDelete.visibility = View.INVISIBLE
            ivChevron1.visibility = View.INVISIBLE
            ivChevron2.visibility = View.INVISIBLE
            ivChevron3.visibility = View.INVISIBLE
            ivChevron4.visibility = View.INVISIBLE
            ivChevron5.visibility = View.INVISIBLE
            ivChevron6.visibility = View.INVISIBLE
        }

        // The update hint is removed entirely with GONE for users without permission. Otherwise it
        // shows the localized text, colored and underlined.
        if (Business.mHome?.owner != 1 && Business.mHome?.rightCode != 1) {
            tvUpdateHint.visibility = View.GONE
        } else {
            val tip = TextManager.TextLookup.getText(StringKey.ABOUT_CHECK_UPDATES)
            val ssb = SpannableStringBuilder(tip)
            ssb.setSpan(
                object : RelativeSizeSpan(1f) {
                    override fun updateDrawState(ds: TextPaint) {
                        super.updateDrawState(ds)
                        ds.color = ThemeColors.getColor(mContext, 1)
                        ds.isUnderlineText = true
                    }
                },
                0,
                ssb.length,
                0
            )
            tvUpdateHint.text = ssb
            tvUpdateHint.visibility = View.VISIBLE
        }

        mainDevice?.let { device ->
            tvName.text = device.name
            tvDeviceId.text = device.DID
            // 自定义型号为空串时显示原型号
            tvDeviceModel.text = device.customerModel?.ifEmpty { device.model } ?: device.model
            tvMAC.text = device.mac
            tvReciCH.text = TextManager.TextLookup.getText(StringKey.DEVICE_CHANNEL) + " " + device.recich
            tvFirmwareVer.text = device.softVer
        }

        // The RSSI comes from the device's panel entry in Business.deviceList, for example -60
        // shows as "-60dBm". If there is no entry, the label keeps its previous text.
        Business.getMainDevicePanel(Business.deviceList, deviceId)?.let {
            tvRssi.text = "${it.rssi}dBm"
        }

        // Port 1's parameter is read as a hex string. It defaults to "00" when the sub device or
        // the parameter is missing.
        val powerOnStateWith4Channels = subDevice?.getPortParamByPort(1) ?: "00"
        try {
            // Base 16 parsing turns "00" into 0, which shows off. "01" (1) and "FF" (255) show on,
            // since any nonzero value counts as on.
            val socketState9 = Integer.parseInt(powerOnStateWith4Channels, 16)
            if (socketState9 == 0) {
                tvPowerOnState.text = TextManager.TextLookup.getText(StringKey.STATE_OFF)
            } else {
                tvPowerOnState.text = TextManager.TextLookup.getText(StringKey.STATE_ON)
            }
        } catch (e: NumberFormatException) {
            // Text that is not valid hex, such as "", throws NumberFormatException and falls back
            // to showing off.
            e.printStackTrace()
            tvPowerOnState.text = TextManager.TextLookup.getText(StringKey.STATE_OFF)
        }

        // If there is no main device or no timingSwitch value, the checkbox shows unchecked.
        cbTimingSwitch.isChecked = mainDevice?.timingSwitch ?: false
    }
}
