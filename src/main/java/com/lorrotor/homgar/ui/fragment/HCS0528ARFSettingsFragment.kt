/*
 * Shows and edits the settings of one sub-device, found by the MID and addr arguments. onCreate
 * looks up the gateway, sub-device and panel in Business, and initViews binds the views and fills
 * the fixed fields. onResume sets the title labels and calls refreshDeviceInfo. That method reads
 * the devices again, parses the warning settings, fills RSSI, battery and firmware, and shows or
 * hides the edit controls by permission. An UPDATE_HOME_FRAGMENT event starts the same refresh.
 * Each row opens a dialog or another fragment, but only after the permission and gateway-enabled
 * checks pass.
 */
package com.lorrotor.homgar.ui.fragment

import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.StateListDrawable
import android.os.Bundle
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
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.DevicePanel
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.bean.WarningBean
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.ui.widget.dialog.EditDialog
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import com.lorrotor.homgar.utils.GlobalModelUtils
import common.ActivityUtils
import common.ToastHolder
import theme.ThemeColors
import helper.CommonHelper
import helper.HomeHelper
import app.ui.listeners.ViewHelper
import contract.SettingsView2
import presenter.SettingsPresenter2
import listener.ButtonTouchListener
import app.ui.ClickBinder
import app.text.Logger
import text.StringKey
import app.text.TextManager
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import app.dialog.MiscUtils

class HCS0528ARFSettingsFragment : BaseMvpFragment<SettingsPresenter2>(), SettingsView2 {

    private var mid: String = ""
    private var addr: Int = 0
    /**
     * Set in onCreate and replaced on each refreshDeviceInfo, which finishes the host activity
     * when the gateway or sub-device lookup returns null.
     */
    private var subDevice: SubDevice? = null
    private var devicePanel: DevicePanel? = null
    private var mainDevice: MainDevice? = null
    /**
     * Parsed warning settings. The temperature checkbox reads the copy, and refreshDeviceInfo
     * always replaces both together.
     */
    private var warningBean = WarningBean()
    private var warningBeanCopy = warningBean.copy()

    /**
     * Emptied by clearCache, which onDestroyView calls.
     */
    private val cache = mutableMapOf<Any, Any>()

    /**
     * Bound in initViews. Reading any of these earlier throws
     * UninitializedPropertyAccessException, so initListeners and refreshDeviceInfo depend on
     * initViews having run first.
     */
    lateinit var tvTitle: TextView
    lateinit var tvName: TextView
    lateinit var tvRssi: TextView
    lateinit var tvFirmwareVer: TextView
    lateinit var tvNameTitle: TextView
    lateinit var tvDeviceModel: TextView
    lateinit var tvDeviceId: TextView
    lateinit var tvDisplacement: TextView
    lateinit var tvCreateVD201: TextView
    lateinit var tvCustomization: TextView
    lateinit var tvFirmwareVerTitle: TextView
    lateinit var tvRssiTitle: TextView
    lateinit var tvDeviceModelTitle: TextView
    lateinit var tvDeviceIdTitle: TextView
    lateinit var tvBat: TextView
    lateinit var tvBatTitle: TextView
    lateinit var tvDeviceAddress: TextView
    lateinit var tvDeviceAddressTitle: TextView
    lateinit var rlName: RelativeLayout
    lateinit var rlDisplacement: RelativeLayout
    lateinit var rlCustomization: RelativeLayout
    lateinit var btnDelete: ImageButton
    lateinit var ivChevron3: ImageView
    lateinit var ivChevron2: ImageView
    lateinit var ivChevron1: ImageView
    lateinit var btnBack: ImageButton
    lateinit var rlTemperature: RelativeLayout
    lateinit var tvTemperatureTitle: TextView
    lateinit var cbTemperature: CheckBox

    override fun getLayoutId(): Int {
        return R.layout.fragment_hcs0528arf_settings
    }

    /**
     * Runs on the main thread because the refresh writes to views. A refresh starts only for
     * messages that ViewHelper.matchesEvent accepts for these keys and that carry
     * UPDATE_HOME_FRAGMENT, and it is deferred through runAfterAnimation.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun dealEventMsg(msg: EventMsg) {
        if (ViewHelper.matchesEvent(msg, "msg", "multi") && msg.action == Action.UPDATE_HOME_FRAGMENT) {
            runAfterAnimation { refreshDeviceInfo() }
        }
    }

    override fun initListeners() {
        ClickBinder.bind(btnBack) {
            popBackStack()
        }

        // The tap does nothing unless getOwner or getRightCode returns 1. When the gateway's
        // enabled flag is not 1, a hint toast replaces the rename dialog.
        ClickBinder.bind(rlName) {
            if (HomeHelper.getOwner(Business) != 1 && CommonHelper.getRightCode(Business) != 1) {
                return@bind Unit
            } else {
                if (mainDevice!!.enabled != 1) {
                    val hintString = TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT)
                    val appState = HomgarApp.AppState.current()
                    // The toast shows only when AppState.count is above zero and the hint text is
                    // not empty. Any toast already held in ToastHolder is cancelled first, so
                    // repeated taps replace it instead of stacking.
                    if (appState.count > 0) {
                        if (hintString.isNotEmpty()) {
                            if (ToastHolder.toast != null) {
                                ToastHolder.toast!!.cancel()
                            }
                            ToastHolder.toast = Toast.makeText(
                                HomgarApp.AppContextHolder.context(),
                                hintString,
                                Toast.LENGTH_SHORT
                            )
                            ToastHolder.toast?.setGravity(17, 0, 0)
                            ToastHolder.toast?.show()
                        }
                    }
                } else {
                    // The input is first filled with the DEVICE_NAME label. The setText after
                    // build then replaces it with the current name, or with an empty field when
                    // the name is null. DeviceNameConfirmListener receives this fragment to act on
                    // confirm.
                    val dialogBuilder = EditDialog.DialogBuilder(getFragmentContext())
                    dialogBuilder.dialog.input.setText(TextManager.TextLookup.getText(StringKey.DEVICE_NAME))
                    dialogBuilder.setHint(TextManager.TextLookup.getText(StringKey.DEVICE_NAME_INPUT_HINT))
                    dialogBuilder.build()
                    dialogBuilder.setText(subDevice!!.name ?: "")
                    dialogBuilder.setPositiveButton(
                        TextManager.TextLookup.getText(StringKey.BUTTON_CONFIRM_TEXT),
                        DeviceNameConfirmListener(this)
                    )
                    dialogBuilder.dialog.show()
                }
                return@bind Unit
            }
        }

        // Same permission and gateway checks as the name row. On success it opens
        // AddChildDeviceGuideFragment with the gateway MID and iotId, the model matched by the
        // sub-device's modelCode, its DID and type 2.
        ClickBinder.bind(rlDisplacement) {
            if (HomeHelper.getOwner(Business) != 1 && CommonHelper.getRightCode(Business) != 1) {
                return@bind Unit
            } else {
                if (mainDevice!!.enabled != 1) {
                    val hintString = TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT)
                    val appState = HomgarApp.AppState.current()
                    if (appState.count > 0) {
                        if (hintString.isNotEmpty()) {
                            if (ToastHolder.toast != null) {
                                ToastHolder.toast!!.cancel()
                            }
                            ToastHolder.toast = Toast.makeText(
                                HomgarApp.AppContextHolder.context(),
                                hintString,
                                Toast.LENGTH_SHORT
                            )
                            ToastHolder.toast?.setGravity(17, 0, 0)
                            ToastHolder.toast?.show()
                        }
                    }
                    return@bind Unit
                } else {
                    val productModelInfo = GlobalModelUtils.findModelByModelCode(subDevice!!.modelCode)
                    val bundle = Bundle()
                    bundle.putString("MID", mid)
                    bundle.putString("iot_id", mainDevice?.iotId)
                    bundle.putParcelable("data", productModelInfo)
                    bundle.putString("device_id", subDevice?.DID)
                    bundle.putInt("type", 2)
                    val fragment = AddChildDeviceGuideFragment()
                    fragment.arguments = bundle
                    startFragment(fragment)
                    return@bind Unit
                }
            }
        }

        // Same checks again. HCS0528ARFStyleFragment receives only MID and addr.
        ClickBinder.bind(rlCustomization) {
            if (HomeHelper.getOwner(Business) != 1 && CommonHelper.getRightCode(Business) != 1) {
                return@bind Unit
            } else {
                if (mainDevice!!.enabled != 1) {
                    val hintString = TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT)
                    val appState = HomgarApp.AppState.current()
                    if (appState.count > 0) {
                        if (hintString.isNotEmpty()) {
                            if (ToastHolder.toast != null) {
                                ToastHolder.toast!!.cancel()
                            }
                            ToastHolder.toast = Toast.makeText(
                                HomgarApp.AppContextHolder.context(),
                                hintString,
                                Toast.LENGTH_SHORT
                            )
                            ToastHolder.toast?.setGravity(17, 0, 0)
                            ToastHolder.toast?.show()
                        }
                    }
                    return@bind Unit
                } else {
                    val bundle = Bundle()
                    bundle.putString("MID", mid)
                    bundle.putInt("addr", addr)
                    val fragment = HCS0528ARFStyleFragment()
                    fragment.arguments = bundle
                    startFragment(fragment)
                    return@bind Unit
                }
            }
        }

        // Unlike the other rows, this handler checks mainDevice for null before reading enabled.
        // It reads permission from Business.mHome directly instead of through the helpers.
        ClickBinder.bind(rlTemperature) {
            val isGatewayEnabled = mainDevice != null && mainDevice!!.enabled == 1
            if (!isGatewayEnabled) {
                val hintString = TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT)
                val appState = HomgarApp.AppState.current()
                if (appState.count > 0) {
                    if (hintString.isNotEmpty()) {
                        if (ToastHolder.toast != null) {
                            ToastHolder.toast!!.cancel()
                        }
                        ToastHolder.toast = Toast.makeText(
                            HomgarApp.AppContextHolder.context(),
                            hintString,
                            Toast.LENGTH_SHORT
                        )
                        ToastHolder.toast?.setGravity(17, 0, 0)
                        ToastHolder.toast?.show()
                    }
                }
            } else {
                // Users whose mHome owner or rightCode is 1 always open the warning screen.
                // Everyone else opens it only while the checkbox is checked. If mHome is null, the
                // negated condition is true, so the checkbox decides.
                var canModify = false
                if (!(Business.mHome != null && Business.mHome!!.owner == 1 || Business.mHome != null && Business.mHome!!.rightCode == 1)) {
                    canModify = cbTemperature.isChecked
                } else {
                    canModify = true
                }

                if (canModify) {
                    val bundle = Bundle()
                    bundle.putString("MID", mid)
                    bundle.putInt("addr", addr)
                    bundle.putInt("type", 0)
                    val fragment = WarningValueSettingsFragment()
                    fragment.arguments = bundle
                    startFragment(fragment)
                }
            }
            return@bind Unit
        }

        // Touches on the checkbox go to ButtonTouchListener, built with this fragment, rather than
        // to a click binding.
        cbTemperature.setOnTouchListener(ButtonTouchListener(this, 1))

        // This handler only shows the DEL_DEVICE_HINT dialog. The confirm action belongs to
        // DeleteConfirmListener, which receives this fragment.
        ClickBinder.bind(btnDelete) {
            val builder = HintDialog.DialogBuilder(getFragmentContext())
            MiscUtils.showHintDialog(TextManager.TextLookup, StringKey.DEL_DEVICE_HINT, builder)
            val confirmText = TextManager.TextLookup.getText(StringKey.BUTTON_CONFIRM_TEXT)
            builder.setPositiveButton(confirmText, DeleteConfirmListener(this))
            builder.build().show()
            return@bind Unit
        }
    }

    /**
     * requireArguments throws if the fragment was created without arguments. These lookups run
     * before the view exists, so initViews can fill the name, ID, model and address from
     * subDevice.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mid = requireArguments().getString("MID", "")
        addr = requireArguments().getInt("addr")
        mainDevice = Business.getMainDevice(mid)
        subDevice = Business.getSubDevice(mid, addr)
        // devicePanel is read here and read again in refreshDeviceInfo, so RSSI and battery
        // follow the current device state.
        devicePanel = Business.getSubDevicePanel(Business.getDeviceList(), mid, addr, 1, 0)
    }

    /**
     * Every time the fragment returns to the foreground, this reattaches the view to the presenter
     * and resets every title label from TextManager. It then rereads the device state through
     * refreshDeviceInfo.
     */
    override fun onResume() {
        super.onResume()
        requirePresenter().view = this
        ViewHelper.setLocalizedText(TextManager.TextLookup, StringKey.SENSOR_SETTINGS_TITLE, tvTitle)
        tvNameTitle.text = TextManager.TextLookup.getText(StringKey.DEVICE_NAME)
        tvCustomization.text = TextManager.TextLookup.getText(StringKey.DEVICE_INTERFACE_CUSTOMIZATION)
        tvDeviceIdTitle.text = TextManager.TextLookup.getText(StringKey.DEVICE_ID)
        tvDeviceModelTitle.text = TextManager.TextLookup.getText(StringKey.DEVICE_MODEL)
        tvDeviceAddressTitle.text = TextManager.TextLookup.getText(StringKey.DEVICE_ADDRESS)
        tvBatTitle.text = TextManager.TextLookup.getText(StringKey.DEVICE_BAT)
        tvRssiTitle.text = TextManager.TextLookup.getText(StringKey.DEVICE_RF_RSSI)
        tvFirmwareVerTitle.text = TextManager.TextLookup.getText(StringKey.DEVICE_FIRMWARE_VERSION)
        tvDisplacement.text = TextManager.TextLookup.getText(StringKey.DEVICE_DISPLACEMENT)
        tvCreateVD201.text = TextManager.TextLookup.getText(StringKey.DEVICE_CREATE_VIRTUAL_DEVICE)
        tvTemperatureTitle.text = TextManager.TextLookup.getText(StringKey.SENSOR_TEMPERATURE_WARNING)
        refreshDeviceInfo()
    }

    override fun initViews() {
        // The presenter is created here, and onResume assigns its view again.
        presenter = SettingsPresenter2()
        requirePresenter().view = this
        tvTitle = requireView().findViewById(R.id.tvTitle)
        tvName = requireView().findViewById(R.id.tvName)
        tvRssi = requireView().findViewById(R.id.tvRssi)
        tvFirmwareVer = requireView().findViewById(R.id.tvFirmwareVer)
        tvNameTitle = requireView().findViewById(R.id.tvNameTitle)
        tvDeviceModel = requireView().findViewById(R.id.tvDeviceModel)
        tvDeviceId = requireView().findViewById(R.id.tvDeviceId)
        tvDisplacement = requireView().findViewById(R.id.tvDisplacement)
        tvCreateVD201 = requireView().findViewById(R.id.tvCreateVD201)
        tvCustomization = requireView().findViewById(R.id.tvCustomization)
        tvFirmwareVerTitle = requireView().findViewById(R.id.tvFirmwareVerTitle)
        tvRssiTitle = requireView().findViewById(R.id.tvRssiTitle)
        tvDeviceModelTitle = requireView().findViewById(R.id.tvDeviceModelTitle)
        tvDeviceIdTitle = requireView().findViewById(R.id.tvDeviceIdTitle)
        tvBat = requireView().findViewById(R.id.tvBat)
        tvBatTitle = requireView().findViewById(R.id.tvBatTitle)
        tvDeviceAddress = requireView().findViewById(R.id.tvDeviceAddress)
        tvDeviceAddressTitle = requireView().findViewById(R.id.tvDeviceAddressTitle)
        rlName = requireView().findViewById(R.id.rlName)
        rlDisplacement = requireView().findViewById(R.id.rlDisplacement)
        rlCustomization = requireView().findViewById(R.id.rlCustomization)
        val createVirtualDeviceLayout = requireView().findViewById<RelativeLayout>(R.id.rlCreateVD201)
        btnDelete = requireView().findViewById(R.id.btnDelete)
        ivChevron3 = requireView().findViewById(R.id.ivChevron3)
        ivChevron2 = requireView().findViewById(R.id.ivChevron2)
        ivChevron1 = requireView().findViewById(R.id.ivChevron1)
        btnBack = requireView().findViewById(R.id.btnBack)
        rlTemperature = requireView().findViewById(R.id.rlTemperature)
        tvTemperatureTitle = requireView().findViewById(R.id.tvTemperatureTitle)
        cbTemperature = requireView().findViewById(R.id.cbTemperature)

        // A StateListDrawable uses the first state set that matches, so each of the four covers
        // exactly one checked/enabled pair. A negative id means that state is absent. Checked
        // images come through ThemeColors, unchecked ones from plain resources.
        val drawable = StateListDrawable()
        drawable.addState(intArrayOf(-android.R.attr.state_checked, android.R.attr.state_enabled), getFragmentContext().getDrawable(R.mipmap.img_plan_check_off))
        drawable.addState(intArrayOf(android.R.attr.state_checked, android.R.attr.state_enabled), ThemeColors.getDrawable(getFragmentContext(), R.mipmap.img_plan_check_on))
        drawable.addState(intArrayOf(-android.R.attr.state_checked, -android.R.attr.state_enabled), getFragmentContext().getDrawable(R.mipmap.img_plan_check_off_disable))
        drawable.addState(intArrayOf(android.R.attr.state_checked, -android.R.attr.state_enabled), ThemeColors.getDrawable(getFragmentContext(), R.mipmap.img_plan_check_on_disable))
        cbTemperature.background = drawable

        // SRC_IN keeps the icon's shape and replaces its colours with the theme colour.
        val color = ThemeColors.getColor(getFragmentContext(), 1)
        val colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
        btnDelete.setColorFilter(colorFilter)

        // These fields are set only here. refreshDeviceInfo never rewrites them, while
        // setDeviceName can change the name later.
        tvName.text = subDevice?.displayName
        tvDeviceId.text = subDevice?.DID
        // Example: customerModel "X1" shows X1, and an empty customerModel falls back to model. A
        // null customerModel or a null subDevice leaves the text null.
        tvDeviceModel.text = subDevice?.let {
            it.customerModel?.let { model -> if (model.isEmpty()) subDevice?.model else model }
        }
        tvDeviceAddress.text = subDevice?.addr.toString()
    }

    /**
     * Rereads the gateway, sub-device and panel from Business. If either device lookup returns
     * null, it finishes the host activity and returns before touching any view.
     */
    fun refreshDeviceInfo() {
        mainDevice = Business.getMainDevice(mid)
        if (mainDevice == null) {
            ActivityUtils.findActivity(this)?.finish()
            return
        }
        subDevice = Business.getSubDevice(mid, addr)
        if (subDevice == null) {
            ActivityUtils.findActivity(this)?.finish()
            return
        }
        devicePanel = Business.getSubDevicePanel(Business.getDeviceList(), mid, addr, 1, 0)

        // When param is null or empty, both warning beans keep the values from the previous
        // refresh. Example: param "a,b,c,d" parses params[3] = "d". A param with only three fields
        // resets both to a fresh WarningBean.
        subDevice?.let {
            val param = it.param
            if (!param.isNullOrEmpty()) {
                val params = param.split(",")
                // The fourth comma-separated field holds the warning settings.
                if (params.size > 3) {
                    warningBean = WarningBean.getWarningBeanByParam(params[3])
                    Logger.logError(tag, "${warningBean}")
                    warningBeanCopy = warningBean.copy()
                } else {
                    warningBean = WarningBean()
                    warningBeanCopy = warningBean.copy()
                }
            }
        }

        // The checkbox is on when either the high or the low temperature warning is on in the
        // copy.
        cbTemperature.isChecked = warningBeanCopy.isHighTempOn || warningBeanCopy.isLowTempOn

        // Shows 0 when there is no panel or isTakeOn is false. Otherwise it shows the panel's
        // rssi.
        val rssi = if (devicePanel != null && devicePanel!!.isTakeOn) {
            devicePanel!!.rssi.toString()
        } else {
            "0"
        }
        tvRssi.text = rssi

        // Codes 0 to 3 each map to their own text. A null panel or any other code shows the same
        // text as 0.
        val batText = when (devicePanel?.bat) {
            0 -> TextManager.TextLookup.getText(StringKey.DEVICE_BAT_NONE)
            1 -> TextManager.TextLookup.getText(StringKey.DEVICE_BAT_NORMAL)
            2 -> TextManager.TextLookup.getText(StringKey.DEVICE_BAT_LOW)
            3 -> TextManager.TextLookup.getText(StringKey.DEVICE_BAT_LACK)
            else -> TextManager.TextLookup.getText(StringKey.DEVICE_BAT_NONE)
        }
        tvBat.text = batText
        tvFirmwareVer.text = subDevice?.softVer

        // Permitted users see the delete button and chevrons and get an enabled checkbox. Others
        // get INVISIBLE views, which keep their layout space, and a disabled checkbox drawn with
        // the disable images set in initViews.
        if (Business.mHome!!.owner == 1 || CommonHelper.getRightCode(Business) == 1) {
            btnDelete.visibility = View.VISIBLE
            ivChevron1.visibility = View.VISIBLE
            ivChevron2.visibility = View.VISIBLE
            ivChevron3.visibility = View.VISIBLE
            cbTemperature.isEnabled = true
        } else {
            btnDelete.visibility = View.INVISIBLE
            ivChevron1.visibility = View.INVISIBLE
            ivChevron2.visibility = View.INVISIBLE
            ivChevron3.visibility = View.INVISIBLE
            cbTemperature.isEnabled = false
        }
    }

    /**
     * SettingsView2 callback that closes the host activity, the same result as a failed device
     * lookup.
     */
    override fun finishPage() {
        ActivityUtils.findActivity(this)?.finish()
    }

    /**
     * An empty name falls back to customerModel, or to model when customerModel is empty. A null
     * customerModel leaves the name text null.
     */
    override fun setDeviceName(name: String) {
        val nameText = if (name.isEmpty()) {
            subDevice?.customerModel?.let { model -> if (model.isEmpty()) subDevice?.model else model }
        } else {
            name
        }
        tvName.text = nameText
    }

    override fun clearCache() {
        cache.clear()
    }

    /**
     * Clears the cache when the view is destroyed, so its entries do not carry over to a later
     * view of the same fragment.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        clearCache()
    }
}
