/*
 * Shows and edits the settings of one sub device, identified by the gateway id and address passed
 * in the fragment arguments. onCreate reads those arguments and resolves the gateway, the sub
 * device and its panel through Business; bindViews finds the widgets and creates the presenter.
 * onResume sets the localized labels and then calls refreshViews, which reloads all three objects
 * before filling in the values. Each editable row first checks home rights and whether the gateway
 * is enabled, then opens a dialog or pushes a child fragment. An event bus message that updates
 * the home schedules a refresh task after the current animation.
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
import app.device.mvp.DeviceSettingsView
import dialog.OptionsDialog
import extension.clickListener
import app.dialog.MiscUtils
import helper.UiHelper
import app.text.TextManager
import text.StringKey
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import app.device.DeviceSettingsPresenter
import task.RefreshHomeTask
import theme.ThemeColors
import common.ActivityUtils
import common.ToastHolder

/**
 * Implements DeviceSettingsView, so the presenter reaches this page through onDeviceUpdated and
 * closePage.
 */
class HCS003FRFSettingsFragment : BaseMvpFragment<DeviceSettingsPresenter>(), DeviceSettingsView {
    lateinit var tvTitle: TextView
    lateinit var tvName: TextView
    lateinit var tvRssi: TextView
    lateinit var tvFirmwareVer: TextView
    lateinit var tvNameTitle: TextView
    lateinit var tvCustomization: TextView
    lateinit var tvDeviceModel: TextView
    lateinit var tvDeviceId: TextView
    lateinit var tvDisplacement: TextView
    lateinit var tvFirmwareVerTitle: TextView
    lateinit var tvRssiTitle: TextView
    lateinit var tvDeviceModelTitle: TextView
    lateinit var tvDeviceIdTitle: TextView
    lateinit var tvPowerOnStateTitle: TextView
    lateinit var tvPowerOnState: TextView
    lateinit var tvDeviceAddress: TextView
    lateinit var tvDeviceAddressTitle: TextView
    lateinit var rlName: RelativeLayout
    lateinit var rlCustomization: RelativeLayout
    lateinit var rlDisplacement: RelativeLayout
    lateinit var rlPowerOnState: RelativeLayout
    lateinit var btnDelete: ImageButton
    lateinit var ivChevron4: ImageView
    lateinit var ivChevron3: ImageView
    lateinit var ivChevron2: ImageView
    lateinit var ivChevron1: ImageView
    lateinit var btnBack: ImageButton
    /**
     * Gateway id from the "MID" argument, or an empty string if the argument is absent.
     */
    var mid: String = ""
    /**
     * Sub device address from the "addr" argument; getInt yields 0 when the key is missing.
     */
    var addr: Int = 0
    var mainDevice: MainDevice? = null
    var subDevice: SubDevice? = null
    var devicePanel: DevicePanel? = null
    /**
     * Emptied by clearViewCache, which onDestroyView calls.
     */
    val viewCache = linkedMapOf<Any, View>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requireArguments throws if the fragment was created without a bundle, so callers must
        // always supply MID and addr.
        mid = requireArguments().getString("MID", "")
        addr = requireArguments().getInt("addr")
        // Must run after both arguments are read, because every Business lookup is keyed by mid
        // and addr.
        loadDevices()
    }

    // Closes the page when the gateway, the sub device or its panel is gone
    fun loadDevices() {
        mainDevice = Business.getMainDevice(mid)
        subDevice = Business.getSubDevice(mid, addr)
        devicePanel = Business.getSubDevicePanel(Business.deviceList, mid, addr, 1, 0)

        // Finishing the activity does not stop this fragment's code, so each check returns early
        // and the fields stay null; later code reaches them only through safe calls.
        mainDevice ?: run {
            val activity = ActivityUtils.getActivity(this@HCS003FRFSettingsFragment)
            activity?.finish()
            return
        }

        subDevice ?: run {
            val activity = ActivityUtils.getActivity(this@HCS003FRFSettingsFragment)
            activity?.finish()
            return
        }

        // As the last check, it needs no return after finishing.
        devicePanel ?: run {
            val activity = ActivityUtils.getActivity(this@HCS003FRFSettingsFragment)
            activity?.finish()
        }
    }

    override fun onResume() {
        super.onResume()
        // Re-attaches the view on every resume, so the presenter's callbacks target this instance
        // again after a pause.
        presenter.view = this
        UiHelper.showText(TextManager.TextLookup, StringKey.DEVICE_SETTINGS_TITLE, tvTitle)
        tvNameTitle.text = TextManager.TextLookup.getText(StringKey.DEVICE_NAME)
        tvCustomization.text = TextManager.TextLookup.getText(StringKey.DEVICE_INTERFACE_CUSTOMIZATION)
        tvDeviceIdTitle.text = TextManager.TextLookup.getText(StringKey.DEVICE_ID)
        tvDeviceModelTitle.text = TextManager.TextLookup.getText(StringKey.DEVICE_MODEL)
        tvDeviceAddressTitle.text = TextManager.TextLookup.getText(StringKey.DEVICE_ADDRESS)
        tvPowerOnStateTitle.text = TextManager.TextLookup.getText(StringKey.WIFI_SOCKET_POWER_ON_STATE)
        tvRssiTitle.text = TextManager.TextLookup.getText(StringKey.DEVICE_RF_RSSI)
        tvFirmwareVerTitle.text = TextManager.TextLookup.getText(StringKey.DEVICE_FIRMWARE_VERSION)
        tvDisplacement.text = TextManager.TextLookup.getText(StringKey.DEVICE_DISPLACEMENT)
        // Runs after the titles are set and reloads the devices, so values changed while paused
        // show up on return.
        refreshViews()
    }

    override fun bindViews() {
        // The presenter is created here rather than in onCreate, which makes bindViews a
        // precondition for onResume and every click handler.
        presenter = DeviceSettingsPresenter()
        presenter.view = this
        tvTitle = requireView().findViewById(R.id.tvTitle)
        tvName = requireView().findViewById(R.id.tvName)
        tvRssi = requireView().findViewById(R.id.tvRssi)
        tvFirmwareVer = requireView().findViewById(R.id.tvFirmwareVer)
        tvNameTitle = requireView().findViewById(R.id.tvNameTitle)
        tvDeviceModel = requireView().findViewById(R.id.tvDeviceModel)
        tvDeviceId = requireView().findViewById(R.id.tvDeviceId)
        tvDisplacement = requireView().findViewById(R.id.tvDisplacement)
        tvFirmwareVerTitle = requireView().findViewById(R.id.tvFirmwareVerTitle)
        tvRssiTitle = requireView().findViewById(R.id.tvRssiTitle)
        tvDeviceModelTitle = requireView().findViewById(R.id.tvDeviceModelTitle)
        tvDeviceIdTitle = requireView().findViewById(R.id.tvDeviceIdTitle)
        tvPowerOnStateTitle = requireView().findViewById(R.id.tvPowerOnStateTitle)
        tvPowerOnState = requireView().findViewById(R.id.tvPowerOnState)
        tvDeviceAddress = requireView().findViewById(R.id.tvDeviceAddress)
        tvDeviceAddressTitle = requireView().findViewById(R.id.tvDeviceAddressTitle)
        val viewLine: View = requireView().findViewById(R.id.viewLine)
        rlName = requireView().findViewById(R.id.rlName)
        rlDisplacement = requireView().findViewById(R.id.rlDisplacement)
        tvCustomization = requireView().findViewById(R.id.tvCustomization)
        rlCustomization = requireView().findViewById(R.id.rlCustomization)
        rlPowerOnState = requireView().findViewById(R.id.rlPowerOnState)
        btnDelete = requireView().findViewById(R.id.btnDelete)
        ivChevron4 = requireView().findViewById(R.id.ivChevron4)
        ivChevron3 = requireView().findViewById(R.id.ivChevron3)
        ivChevron2 = requireView().findViewById(R.id.ivChevron2)
        ivChevron1 = requireView().findViewById(R.id.ivChevron1)
        btnBack = requireView().findViewById<ImageButton>(R.id.btnBack)
        // SRC_IN keeps the delete icon's shape from its alpha and replaces its colors with the
        // theme color.
        val color = ThemeColors.getColor(obtainContext(), 1)
        val colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
        btnDelete.colorFilter = colorFilter
    }

    override fun bindClickListeners() {
        btnBack.clickListener {
            popBackStack()
        }
        // Only the rename action opens a dialog here; customization and displacement push child
        // fragments instead.
        rlName.clickListener {
            // Only the home owner or a member with right code 1 may change settings
            if (Business.mHome?.owner != 1 && Business.mHome?.rightCode != 1) {
                return@clickListener
            }
            // A null gateway fails this test and gets the disabled hint, the same as a disabled
            // gateway.
            if (mainDevice?.enabled == 1) {
                subDevice?.let { showEditDialog(it) }
            } else {
                showHintToast(TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT))
            }
        }

        rlCustomization.clickListener {
            if (Business.mHome?.owner != 1 && Business.mHome?.rightCode != 1) {
                return@clickListener
            }
            if (mainDevice?.enabled == 1) {
                // The style page receives the same MID and addr keys that this fragment reads in
                // onCreate.
                val fragment = HCS003FRFStyleFragment()
                val bundle = Bundle()
                bundle.putString("MID", mid)
                bundle.putInt("addr", addr)
                fragment.arguments = bundle
                startFragment(fragment)
            } else {
                showHintToast(TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT))
            }
        }

        rlPowerOnState.clickListener {
            if (Business.mHome?.owner != 1 && Business.mHome?.rightCode != 1) {
                return@clickListener
            }
            if (mainDevice?.enabled == 1) {

                // A null sub device makes the tap do nothing, even though the gateway is enabled.
                subDevice?.let { createPowerOnStateDialog(it) }
            } else {
                showHintToast(TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT))
            }
        }

        rlDisplacement.clickListener {
            if (Business.mHome?.owner != 1 && Business.mHome?.rightCode != 1) {
                return@clickListener
            }
            if (mainDevice?.enabled == 1) {
                // With no sub device, model code 0 is looked up.
                val modelCode = subDevice?.modelCode ?: 0
                val data = GlobalModelUtils.findModelInfo(modelCode)
                val bundle = Bundle()
                bundle.putString("MID", mid)
                bundle.putString("iot_id", mainDevice?.iotId)
                // The model info for the sub device's code is passed on as a Parcelable under
                // "data".
                bundle.putParcelable("data", data)
                bundle.putString("device_id", subDevice?.DID)
                bundle.putInt("type", 2)
                val fragment = AddChildDeviceGuideFragment()
                fragment.arguments = bundle
                startFragment(fragment)
            } else {
                showHintToast(TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT))
            }
        }

        // Unlike the rows, this handler has no rights check; it depends on refreshViews hiding the
        // button from users without rights.
        btnDelete.clickListener {
            val builder = HintDialog.DialogBuilder(obtainContext())
            MiscUtils.showHintDialog(TextManager.TextLookup, StringKey.DEL_DEVICE_HINT, builder)
            builder.setConfirmButton(
                TextManager.TextLookup.getText(StringKey.BUTTON_CONFIRM_TEXT),
                DeleteDeviceListener(this)
            )
            val dialog = builder.create()
            dialog.show()
        }
    }

    // Shows a centered short toast while the app has live activities, replacing the previous one
    private fun showHintToast(text: String) {
        // Nothing is shown when the text is empty or the app has no live activities; the toast
        // uses the application context, so it does not depend on this fragment's lifecycle.
        if (HomgarApp.instance().activityCount > 0 && text.length > 0) {
            // Cancelling the shared toast first stops repeated taps from queueing several
            // messages.
            ToastHolder.toast?.cancel()
            ToastHolder.toast = Toast.makeText(HomgarApp.appContext(), text, Toast.LENGTH_SHORT)
            ToastHolder.toast?.setGravity(Gravity.CENTER, 0, 0)
            ToastHolder.toast?.show()
        }
    }

    private fun createPowerOnStateDialog(subDevice: SubDevice) {
        // The chosen option goes to PowerOnStateChosenListener, which also receives this fragment.
        val dialog = OptionsDialog(obtainContext(), 1, PowerOnStateChosenListener(subDevice, this))
        dialog.show()
    }

    private fun showEditDialog(subDevice: SubDevice) {
        val builder = EditDialog.DialogBuilder(obtainContext())
        builder.dialog.tvTitle.text = TextManager.TextLookup.getText(StringKey.DEVICE_NAME)
        builder.setHint(TextManager.TextLookup.getText(StringKey.DEVICE_NAME_INPUT_HINT))
        builder.initInput()
        // A null name becomes an empty input rather than failing.
        builder.setInputText(subDevice.name ?: "")
        builder.setConfirmButton(
            TextManager.TextLookup.getText(StringKey.BUTTON_CONFIRM_TEXT),
            RenameDeviceListener(subDevice, this)
        )
        val dialog = builder.dialog
        dialog.show()
    }

    /**
     * The presenter callback reuses refreshViews, so every field, including the power-on state, is
     * read again from Business.
     */
    override fun onDeviceUpdated() {
        refreshViews()
    }

    /**
     * Finishes the hosting activity rather than popping only this fragment.
     */
    override fun closePage() {
        val activity = ActivityUtils.getActivity(this)
        activity?.finish()
    }

    fun refreshViews() {
        // Reloading first means a device removed elsewhere closes the page here as well.
        loadDevices()
        tvName.text = subDevice?.name
        tvDeviceId.text = subDevice?.DID
        // An empty customer model falls back to the model; a missing one shows nothing
        tvDeviceModel.text = subDevice?.customerModel?.let {
            // Example: customerModel "" shows model, customerModel "X1" shows "X1", and a null
            // customerModel leaves the field empty.
            if (it.isEmpty()) subDevice?.model else it
        }
        tvDeviceAddress.text = "${subDevice?.addr}"
        // A null panel or one that is not taken on shows "0"; otherwise the panel's rssi is shown
        // as text.
        val rssi = if (devicePanel?.isTakeOn == true) "${devicePanel?.rssi}" else "0"
        tvRssi.text = rssi
        tvFirmwareVer.text = subDevice?.softVer
        // Uses the same rights rule as the click handlers; INVISIBLE keeps the layout space so the
        // rows do not shift.
        if (Business.mHome?.owner != 1 && Business.mHome?.rightCode != 1) {
            ivChevron1.visibility = View.INVISIBLE
            ivChevron2.visibility = View.INVISIBLE
            ivChevron3.visibility = View.INVISIBLE
            ivChevron4.visibility = View.INVISIBLE
            btnDelete.visibility = View.INVISIBLE
        } else {
            ivChevron1.visibility = View.VISIBLE
            ivChevron2.visibility = View.VISIBLE
            ivChevron3.visibility = View.VISIBLE
            ivChevron4.visibility = View.VISIBLE
            btnDelete.visibility = View.VISIBLE
        }
        // Port 1 parameter holds the power-on state as a hex value
        val powerOnState = subDevice?.getPortParamByPort(1) ?: "00"
        try {
            // Parsed as base 16: "00" becomes 0 and shows off, while "01" or "FF" is nonzero and
            // shows on.
            if (powerOnState.toInt(16) == 0) {
                tvPowerOnState.text = TextManager.TextLookup.getText(StringKey.STATE_OFF)
            } else {
                tvPowerOnState.text = TextManager.TextLookup.getText(StringKey.STATE_ON)
            }
        } catch (e: NumberFormatException) {
            e.printStackTrace()
            UiHelper.showText(TextManager.TextLookup, StringKey.STATE_OFF, tvPowerOnState)
        }
    }

    override fun clearViewCache() {
        viewCache.clear()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun dealEventMsg(msg: EventMsg) {
        // The message is handled only when checkEvent accepts it and its action is the same object
        // as UPDATE_HOME_FRAGMENT, compared by identity.
        val tag = UiHelper.checkEvent(msg, "msg", "multi")
        if (!tag || msg.action !== Action.UPDATE_HOME_FRAGMENT) {
            return
        }
        // The refresh task is deferred until the running animation ends and receives this
        // fragment.
        runAfterAnimation(RefreshHomeTask(this, 3))
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_hcs003frf_settings
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Runs after the superclass tears down the view, so cached views are not kept past the
        // view's lifetime.
        clearViewCache()
    }

    companion object {
        const val initialFlag = 0
    }
}
