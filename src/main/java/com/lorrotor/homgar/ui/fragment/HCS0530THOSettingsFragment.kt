/*
 * Shows and edits the settings of one sub-device, found by the "MID" and "addr" fragment
 * arguments. onCreate reads the main device, the sub-device and its panel from Business. initViews
 * binds the views, creates the presenter and fills the fixed fields. onResume, which needs the
 * lateinit views bound by initViews, sets the labels and calls updateDeviceInfo, which the event
 * bus can also call again. Rename, displacement and customization need an owner or role flag of 1
 * and an enabled gateway. Delete and rename results come back through the presenter's finishPage
 * and setDeviceName callbacks.
 */
package com.lorrotor.homgar.ui.fragment

import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import ui.onSingleClick
import com.lorrotor.homgar.HomgarApp
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.DevicePanel
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.ui.widget.dialog.EditDialog
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import com.lorrotor.homgar.utils.GlobalModelUtils
import common.FragmentHelpers
import common.ToastHolder
import contract.SettingsView2
import helpers.MemberHelpers
import helpers.MsgHelpers
import helpers.OwnerHelpers
import app.text.TextManager
import text.StringKey
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import presenter.SettingsPresenter2
import theme.ThemeColors

class HCS0530THOSettingsFragment : BaseMvpFragment<SettingsPresenter2>(),
    SettingsView2 {
    /**
     * Set from the "addr" argument. Together with deviceId it finds the sub-device and panel, and
     * it is passed on to the style screen.
     */
    var deviceAddr = 0
    var subDevice: SubDevice? = null
    /**
     * Read only once, in onCreate. updateDeviceInfo reads it but never reassigns it, so RSSI and
     * battery show the values from when the fragment was created.
     */
    var devicePanel: DevicePanel? = null
    /**
     * Fetched again on each updateDeviceInfo. Its enabled flag must be 1 before any editing row
     * opens a dialog or screen.
     */
    var mainDevice: MainDevice? = null
    lateinit var titleText: TextView
    lateinit var nameText: TextView
    lateinit var rssiText: TextView
    lateinit var firmwareVerText: TextView
    lateinit var nameTitleText: TextView
    lateinit var deviceModelText: TextView
    lateinit var deviceIdText: TextView
    lateinit var displacementText: TextView
    lateinit var customizationText: TextView
    lateinit var firmwareVerTitleText: TextView
    lateinit var rssiTitleText: TextView
    lateinit var deviceModelTitleText: TextView
    lateinit var deviceIdTitleText: TextView
    lateinit var batText: TextView
    lateinit var batTitleText: TextView
    lateinit var deviceAddressText: TextView
    lateinit var deviceAddressTitleText: TextView
    lateinit var nameLayout: RelativeLayout
    lateinit var displacementLayout: RelativeLayout
    lateinit var customizationLayout: RelativeLayout
    lateinit var deleteButton: ImageButton
    lateinit var chevron3: ImageView
    lateinit var chevron2: ImageView
    lateinit var chevron1: ImageView
    lateinit var backButton: ImageButton

    /**
     * Holds the "MID" argument, or "" when the key is missing.
     */
    var deviceId = ""

    /**
     * Runs on the main thread for messages that MsgHelpers.isTarget accepts with "msg" and
     * "multi". Only UPDATE_HOME_FRAGMENT does anything, and it puts off the refresh until
     * runAfterAnimation calls it back. Other actions are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun dealEventMsg(msg: EventMsg) {
        if (MsgHelpers.isTarget(msg, "msg", "multi")) {
            when (msg.action) {
                Action.UPDATE_HOME_FRAGMENT -> {
                    runAfterAnimation( {
                        updateDeviceInfo()
                    })
                }
                else -> {}
            }
        }
    }

    override fun bindListeners() {
        backButton.onSingleClick {
            popBackStack()
        }
        nameLayout.onSingleClick {
            // The user needs the home-owner flag or the home role to equal 1. Otherwise the tap is
            // dropped with no feedback.
            if (OwnerHelpers.homeOwner(Business) != 1 && MemberHelpers.homeRole(
                    Business
                ) != 1
            ) {
                return@onSingleClick
            }
            // When the gateway is not enabled, a hint toast is shown instead of the edit dialog.
            if (mainDevice!!.enabled != 1) {
                val hint: String = TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT)

                // The toast appears only while the app counts at least one activity and the hint
                // text is not empty. The shared ToastHolder toast is cancelled first, so repeated
                // taps replace the toast instead of queuing more.
                if (HomgarApp.getInstance().activityCount > 0 && hint.isNotEmpty()) {
                    ToastHolder.toast?.cancel()
                    ToastHolder.toast = Toast.makeText(HomgarApp.getAppContext(), hint, Toast.LENGTH_SHORT)
                    ToastHolder.toast?.setGravity(Gravity.CENTER, 0, 0)
                    ToastHolder.toast?.show()
                }
            } else {
                // The dialog is filled with the current name, or "" when the name is null.
                // NameConfirmListener gets this fragment to handle the confirmed text.
                val builder = EditDialog.DialogBuilder(getSafeContext())
                builder.dialog.titleText.text = TextManager.TextLookup.getText(StringKey.DEVICE_NAME)
                builder.setHint(TextManager.TextLookup.getText(StringKey.DEVICE_NAME_INPUT_HINT))
                builder.configureInput()
                builder.setEditText(subDevice!!.name ?: "")
                builder.setPositiveButton(
                    TextManager.TextLookup.getText(StringKey.BUTTON_CONFIRM_TEXT),
                    NameConfirmListener(this)
                )
                builder.dialog.show()
            }
        }
        displacementLayout.onSingleClick {
            if (OwnerHelpers.homeOwner(Business) != 1 && MemberHelpers.homeRole(Business) != 1) return@onSingleClick
            if (mainDevice!!.enabled != 1) {
                val hint: String = TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT)
                if (HomgarApp.getInstance().activityCount > 0 && hint.isNotEmpty()) {
                    ToastHolder.toast?.cancel()
                    ToastHolder.toast = Toast.makeText(HomgarApp.getAppContext(), hint, Toast.LENGTH_SHORT)
                    ToastHolder.toast?.setGravity(Gravity.CENTER, 0, 0)
                    ToastHolder.toast?.show()
                }
            } else {
                // The model entry is looked up from the sub-device's modelCode and passed as the
                // "data" parcelable. It goes with the ids and type 2 to the guide fragment.
                val model = GlobalModelUtils.findModelByModelCode(
                    subDevice!!.modelCode
                )
                startFragment(Bundle().apply {
                    putString("MID", deviceId)

                    putString("iot_id", mainDevice?.iotId)
                    putParcelable("data", model)
                    putString("device_id", subDevice?.DID)
                    putInt("type", 2)
                }.let {
                    AddChildDeviceGuideFragment().apply {
                        arguments = it
                    }
                })
            }
        }
        // Same permission and gateway checks as the rows above, written as a takeIf chain. Blank
        // text or no activity means no toast.
        customizationLayout.onSingleClick {
            if (OwnerHelpers.homeOwner(Business) != 1 && MemberHelpers.homeRole(Business) != 1) return@onSingleClick
            if (mainDevice!!.enabled != 1) {
                TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT)
                    .takeIf { HomgarApp.getInstance().activityCount > 0 && it.isNotEmpty() }
                    ?.let {
                        ToastHolder.toast?.cancel()
                        ToastHolder.toast = Toast.makeText(HomgarApp.getAppContext(), it, Toast.LENGTH_SHORT)
                        ToastHolder.toast?.setGravity(Gravity.CENTER, 0, 0)
                        ToastHolder.toast?.show()
                    }
            } else {
                // The style screen gets the same "MID" and "addr" pair that this fragment was
                // opened with.
                startFragment(Bundle().apply {
                    putString("MID", deviceId)
                    putInt("addr", deviceAddr)
                }.let {
                    HCS0530THOStyleFragment().apply {
                        arguments = it
                    }
                })
            }
        }
        // There is no permission check in this handler. updateDeviceInfo makes the button
        // INVISIBLE for other users, and an invisible view takes no taps. The confirm action goes
        // to DeleteConfirmListener.
        deleteButton.onSingleClick {
            HintDialog.DialogBuilder(getSafeContext()).apply {
                MemberHelpers.setHintContent(TextManager.TextLookup, StringKey.DEL_DEVICE_HINT, this)
                val string: String = TextManager.TextLookup.getText(StringKey.BUTTON_CONFIRM_TEXT)
                setPositiveButton(string, DeleteConfirmListener(this@HCS0530THOSettingsFragment))
            }.create().show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requireArguments throws if the fragment was created without arguments. A missing "addr"
        // key reads as 0.
        deviceId = requireArguments().getString("MID", "")
        deviceAddr = requireArguments().getInt("addr")
        mainDevice = Business.getMainDevice(deviceId)
        subDevice = Business.getSubDevice(deviceId, deviceAddr)
        // Finds the panel for this main-device id and address in the full device list. The two
        // trailing constants are passed as they are.
        devicePanel = Business.getSubDevicePanel(
            Business.getDeviceList(),
            deviceId,
            deviceAddr,
            1,
            0
        )
    }

    override fun onResume() {
        super.onResume()
        // Re-attaches this fragment as the presenter's view on every resume, after initViews has
        // already created the presenter.
        requirePresenter().mView = this
        // Every label is read again from TextManager on each resume, so the texts follow its
        // current lookup.
        titleText.text = TextManager.TextLookup.getText(StringKey.SENSOR_SETTINGS_TITLE)
        nameTitleText.text = TextManager.TextLookup.getText(StringKey.DEVICE_NAME)
        customizationText.text =
            TextManager.TextLookup.getText(StringKey.DEVICE_INTERFACE_CUSTOMIZATION)
        deviceIdTitleText.text = TextManager.TextLookup.getText(StringKey.DEVICE_ID)
        deviceModelTitleText.text = TextManager.TextLookup.getText(StringKey.DEVICE_MODEL)
        deviceAddressTitleText.text = TextManager.TextLookup.getText(StringKey.DEVICE_ADDRESS)
        batTitleText.text = TextManager.TextLookup.getText(StringKey.DEVICE_BAT)
        rssiTitleText.text = TextManager.TextLookup.getText(StringKey.DEVICE_RF_RSSI)
        firmwareVerTitleText.text = TextManager.TextLookup.getText(StringKey.DEVICE_FIRMWARE_VERSION)
        displacementText.text = TextManager.TextLookup.getText(StringKey.DEVICE_DISPLACEMENT)
        updateDeviceInfo()
    }

    override fun initViews() {
        // The presenter is created here, so calls to requirePresenter before initViews have
        // nothing to return.
        mPresenter = SettingsPresenter2()
        requirePresenter().mView = this
        titleText = requireView().findViewById(R.id.tvTitle)
        nameText = requireView().findViewById(R.id.tvName)
        rssiText = requireView().findViewById(R.id.tvRssi)
        firmwareVerText = requireView().findViewById(R.id.tvFirmwareVer)
        nameTitleText = requireView().findViewById(R.id.tvNameTitle)
        deviceModelText = requireView().findViewById(R.id.tvDeviceModel)
        deviceIdText = requireView().findViewById(R.id.tvDeviceId)
        displacementText = requireView().findViewById(R.id.tvDisplacement)
        customizationText = requireView().findViewById(R.id.tvCustomization)
        firmwareVerTitleText = requireView().findViewById(R.id.tvFirmwareVerTitle)
        rssiTitleText = requireView().findViewById(R.id.tvRssiTitle)
        deviceModelTitleText = requireView().findViewById(R.id.tvDeviceModelTitle)
        deviceIdTitleText = requireView().findViewById(R.id.tvDeviceIdTitle)
        batText = requireView().findViewById(R.id.tvBat)
        batTitleText = requireView().findViewById(R.id.tvBatTitle)
        deviceAddressText = requireView().findViewById(R.id.tvDeviceAddress)
        deviceAddressTitleText = requireView().findViewById(R.id.tvDeviceAddressTitle)
        nameLayout = requireView().findViewById(R.id.rlName)
        displacementLayout = requireView().findViewById(R.id.rlDisplacement)
        customizationLayout =
            requireView().findViewById(R.id.rlCustomization)
        deleteButton = requireView().findViewById(R.id.btnDelete)
        chevron3 = requireView().findViewById(R.id.ivChevron3)
        chevron2 = requireView().findViewById(R.id.ivChevron2)
        chevron1 = requireView().findViewById(R.id.ivChevron1)
        backButton = requireView().findViewById(R.id.btnBack)
        // SRC_IN tints only the icon's non-transparent pixels, using theme colour index 1.
        deleteButton.setColorFilter(
            PorterDuffColorFilter(
                ThemeColors.colorOf(getSafeContext(), 1),
                PorterDuff.Mode.SRC_IN
        ))
        nameText.text = subDevice?.displayName
        deviceIdText.text = subDevice?.DID
        // A customerModel of "" falls back to model. A null customerModel makes the check false,
        // so the null customerModel is shown. Any other value, such as "X1", is shown as it is.
        deviceModelText.text = if (subDevice?.customerModel?.isEmpty() == true) {
            subDevice?.model
        } else {
            subDevice?.customerModel
        }
        // When subDevice is null, Kotlin's nullable toString produces the text "null".
        deviceAddressText.text = subDevice?.addr.toString()
    }

    /**
     * Refreshes the status fields and permission-dependent controls. If the main device is no
     * longer in Business, it closes the host activity and returns before touching any view.
     */
    fun updateDeviceInfo() {
        Business.getMainDevice(deviceId).also {
            mainDevice = it
            if (it == null) {
                FragmentHelpers.activityOf(this)?.finish()
                return
            }
        }
        // Shows the panel's RSSI only when a panel exists and isTakeOn is true. In every other
        // case it shows "0".
        rssiText.text =
            if (devicePanel != null && devicePanel!!.isTakeOn) devicePanel?.rssi.toString() else "0"
        // Battery codes 1, 2 and 3 map to normal, low and lack. Code 0, null and any other value,
        // for example 5, show the "none" text.
        batText.text = when (devicePanel?.bat) {
            0, null -> TextManager.TextLookup.getText(StringKey.DEVICE_BAT_NONE)
            1 -> TextManager.TextLookup.getText(StringKey.DEVICE_BAT_NORMAL)
            2 -> TextManager.TextLookup.getText(StringKey.DEVICE_BAT_LOW)
            3 -> TextManager.TextLookup.getText(StringKey.DEVICE_BAT_LACK)
            else -> TextManager.TextLookup.getText(StringKey.DEVICE_BAT_NONE)
        }
        // The firmware text is cleared when subDevice or its softVer is null.
        firmwareVerText.text = subDevice?.softVer
        // Reads the owner flag straight from mHome, which must be non-null here. INVISIBLE rather
        // than GONE keeps the layout spacing the same for both cases.
        if (Business.mHome!!.owner == 1 || MemberHelpers.homeRole(Business) == 1) {
           deleteButton.visibility = View.VISIBLE
            chevron1.visibility = View.VISIBLE
            chevron2.visibility = View.VISIBLE
            chevron3.visibility = View.VISIBLE
        } else {
            deleteButton.visibility = View.INVISIBLE
            chevron1.visibility = View.INVISIBLE
            chevron2.visibility = View.INVISIBLE
            chevron3.visibility = View.INVISIBLE
        }
    }

    /**
     * Called by the presenter and closes the whole host activity, not just this fragment.
     */
    override fun finishPage() {
        FragmentHelpers.activityOf(this)?.finish()
    }

    /**
     * An empty name falls back the same way as the model field. With customerModel "" and model
     * "M", an empty name shows "M". A name of "Garden" is shown as it is.
     */
    override fun setDeviceName(name: String) {
        nameText.text = name.takeIf { it.isNotEmpty() } ?: run {
            if (subDevice?.customerModel?.isEmpty() == true) {
                subDevice?.model
            } else {
                subDevice?.customerModel
            }
        }
    }

    override fun getLayoutId(): Int {
        // Inflated layout whose ids initViews looks up; every lateinit view field must exist in
        // it.
        return R.layout.fragment_hcs0530tho_settings
    }
}
