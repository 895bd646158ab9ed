/*
 * Shows and edits the settings of one sub-device, picked by the "MID" and "addr" fragment
 * arguments. onCreate reads those arguments and looks up the main device, the sub-device and its
 * panel. initViews creates the presenter, binds every view and fills in the name, id, model and
 * address. It calls requireView(), so it runs after onCreate has set subDevice. onResume sets the
 * localized titles and calls refreshDeviceInfo, which the event bus also triggers. Clicks open
 * child fragments with argument bundles, or pass name edits and deletion to the presenter, which
 * calls back through setDeviceName and finishActivity.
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
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import theme.ThemeColors
import common.ToastHolder
import contract.SettingsView2
import extensions.isAdmin
import extensions.isManager
import text.StringKey
import app.text.TextManager
import presenter.SettingsPresenter2
import ui.clicks

/**
 * Implements SettingsView2, so the presenter can call setDeviceName and finishActivity on this
 * fragment.
 */
class HCS999FRFSettingsFragment : BaseMvpFragment<SettingsPresenter2>(), SettingsView2 {

    companion object {
        const val initialFlag = 0
    }

    /**
     * The main device key from the "MID" argument, empty when the argument is absent. Every
     * Business lookup and every child fragment bundle uses it as given.
     */
    var deviceMid = ""
    /**
     * The sub-device address from the "addr" argument, 0 when absent. It is shown in decimal in
     * initViews but written in hex into the VD201 parameter.
     */
    var deviceAddr: Int = 0
    lateinit var titleView: TextView
    lateinit var nameView: TextView
    lateinit var rssiView: TextView
    lateinit var firmwareVerView: TextView
    lateinit var deviceIdView: TextView
    lateinit var deviceModelView: TextView
    lateinit var deviceAddressView: TextView
    lateinit var batView: TextView
    lateinit var customizationTextView: TextView
    lateinit var deviceAddressTitleView: TextView
    lateinit var batTitleView: TextView
    lateinit var nameTitleView: TextView
    lateinit var deviceIdTitleView: TextView
    lateinit var deviceModelTitleView: TextView
    lateinit var displacementView: TextView
    lateinit var createVd201View: TextView
    lateinit var rssiTitleView: TextView
    lateinit var firmwareVerTitleView: TextView
    lateinit var nameLayout: RelativeLayout
    lateinit var customizationLayout: RelativeLayout
    lateinit var displacementLayout: RelativeLayout
    lateinit var createVd201Layout: RelativeLayout
    lateinit var backButton: ImageButton
    lateinit var deleteButton: ImageButton
    lateinit var chevron1View: ImageView
    lateinit var chevron2View: ImageView
    lateinit var chevron3View: ImageView
    lateinit var chevron4View: ImageView
    lateinit var chevron5View: ImageView
    lateinit var chevron6View: ImageView
    lateinit var warningLayout: RelativeLayout
    lateinit var warningView: TextView
    lateinit var correctionLayout: RelativeLayout
    lateinit var correctionView: TextView
    /**
     * Loaded once in onCreate and not reloaded afterwards. The click handlers use !! on it, so a
     * failed lookup throws on the first tap that needs it.
     */
    var subDevice: SubDevice? = null
    /**
     * Loaded once in onCreate. refreshDeviceInfo reads it but never fetches it again.
     */
    var devicePanel: DevicePanel? = null
    /**
     * Re-read from Business on each refreshDeviceInfo, so its enabled flag can change between
     * taps.
     */
    var mainDevice: MainDevice? = null

    /**
     * Runs on the main thread because it updates views. Only a "multi" message with
     * UPDATE_HOME_FRAGMENT triggers a refresh; any other type or action is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun dealEventMsg(msg: EventMsg) {
        if (msg.type == "multi") {
            when (msg.action) {
                Action.UPDATE_HOME_FRAGMENT -> {
                    refreshDeviceInfo()
                }
            }
        }
    }

    /**
     * Every editable row follows one pattern. The role flags must equal 1, or the tap does nothing
     * at all. The main device must have enabled == 1, or a hint toast is shown instead.
     */
    override fun bindListeners() {
        //返回
        backButton.clicks {
            popBackStack()
        }
        //名称
        nameLayout.clicks {
            //管理员或可管理用户才能编辑
            if (Business.isAdmin() == 1 || Business.isManager() == 1) {
                // Throws if the main device lookup returned null.
                if (mainDevice!!.enabled == 1) {
                    val builder = EditDialog.DialogBuilder(getAttachedContext())
                    builder.dialog.tvTitle.text = TextManager.TextLookup.getText(StringKey.DEVICE_NAME)
                    builder.setInputHint(TextManager.TextLookup.getText(StringKey.DEVICE_NAME_INPUT_HINT))
                    builder.create()
                    // A null sub-device name opens the dialog with an empty input.
                    builder.setInputValue(subDevice!!.name ?: "")
                    builder.setRightButton(
                        TextManager.TextLookup.getText(StringKey.BUTTON_CONFIRM_TEXT)
                    ) { dialog, input ->
                        dialog.dismiss()
                        // The raw input goes to the presenter unchanged, even when it is empty.
                        // setDeviceName is what turns an empty name into the model text.
                        requirePresenter().setName(subDevice!!, input)
                    }
                    builder.dialog.show()
                } else { //联网模块未激活则报错
                    // The toast is skipped when no activity is counted as running or when the
                    // lookup returns an empty hint.
                    val hint = TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT)
                    if (HomgarApp.getInstance().activityCount > 0 && hint.isNotEmpty()) {
                        // Cancels the previous toast in the shared holder before making a new one,
                        // so repeated taps replace the toast instead of queueing more.
                        ToastHolder.toast?.cancel()
                        ToastHolder.toast = Toast.makeText(HomgarApp.getContext(), hint, Toast.LENGTH_SHORT)
                        ToastHolder.toast?.setGravity(Gravity.CENTER, 0, 0)
                        ToastHolder.toast?.show()
                    }
                }
            }
        }
        //设备类型，添加附属设备
        displacementLayout.clicks {
            //管理员或可管理用户才能编辑
            if (Business.isAdmin() == 1 || Business.isManager() == 1) {
                //联网模块未激活则不可配置
                if (mainDevice!!.enabled == 1) {
                    val subDeviceModel = subDevice!!.modelCode
                    // Looks up the model info for the sub-device's model code. It is passed on as
                    // the parcelable "data" argument.
                    val modelInfo = GlobalModelUtils.findModelByModelCode(subDeviceModel)
                    val bundle = Bundle().apply {
                        putString("MID", deviceMid)
                        // Safe calls are used here even though mainDevice was already dereferenced
                        // with !! above.
                        putString("iot_id", mainDevice?.iotId)
                        putParcelable("data", modelInfo)
                        putString("device_id", subDevice?.did)
                        putInt("type", 2)
                    }

                    val fragment = AddChildDeviceGuideFragment().apply {
                        arguments = bundle
                    }
                    startFragment(fragment)
                } else { //联网模块未激活则报错
                    val hint = TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT)
                    if (HomgarApp.getInstance().activityCount > 0 && hint.isNotEmpty()) {
                        ToastHolder.toast?.cancel()
                        ToastHolder.toast = Toast.makeText(HomgarApp.getContext(), hint, Toast.LENGTH_SHORT)
                        ToastHolder.toast?.setGravity(Gravity.CENTER, 0, 0)
                        ToastHolder.toast?.show()
                    }
                }
            }
        }
        //设备信息自定义
        customizationLayout.clicks {
            //管理员或可管理用户才能编辑
            if (Business.isAdmin() == 1 || Business.isManager() == 1) {
                //联网模块未激活则不可配置
                if (mainDevice!!.enabled == 1) {
                    // The customization, warning and correction rows all pass the same two
                    // arguments, "MID" and "addr", to their target fragments.
                    val bundle = Bundle().apply {
                        putString("MID", deviceMid)
                        putInt("addr", deviceAddr)
                    }
                    val fragment = HCS999FRFStyleFragment().apply {
                        arguments = bundle
                    }
                    startFragment(fragment)
                } else { //联网模块未激活则报错
                    val hint = TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT)
                    if (HomgarApp.getInstance().activityCount > 0 && hint.isNotEmpty()) {
                        ToastHolder.toast?.cancel()
                        ToastHolder.toast = Toast.makeText(HomgarApp.getContext(), hint, Toast.LENGTH_SHORT)
                        ToastHolder.toast?.setGravity(Gravity.CENTER, 0, 0)
                        ToastHolder.toast?.show()
                    }
                }
            }
        }
        //触发告警设定
        warningLayout.clicks {
            //管理员或可管理用户才能编辑
            if (Business.isAdmin() == 1 || Business.isManager() == 1) {
                //联网模块未激活则不可配置
                if (mainDevice!!.enabled == 1) {
                    val bundle = Bundle().apply {
                        putString("MID", deviceMid)
                        putInt("addr", deviceAddr)
                    }
                    val fragment = WarningSettingsFragment().apply {
                        arguments = bundle
                    }
                    startFragment(fragment)
                } else { //联网模块未激活则报错
                    val hint = TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT)
                    if (HomgarApp.getInstance().activityCount > 0 && hint.isNotEmpty()) {
                        ToastHolder.toast?.cancel()
                        ToastHolder.toast = Toast.makeText(HomgarApp.getContext(), hint, Toast.LENGTH_SHORT)
                        ToastHolder.toast?.setGravity(Gravity.CENTER, 0, 0)
                        ToastHolder.toast?.show()
                    }
                }
            }
        }
        //設備校正
        correctionLayout.clicks {
            //管理员或可管理用户才能编辑
            if (Business.isAdmin() == 1 || Business.isManager() == 1) {
                //联网模块未激活则不可配置
                if (mainDevice!!.enabled == 1) {
                    val bundle = Bundle().apply {
                        putString("MID", deviceMid)
                        putInt("addr", deviceAddr)
                    }
                    val fragment = DeviceCorrectionFragment().apply {
                        arguments = bundle
                    }
                    startFragment(fragment)
                } else { //联网模块未激活则报错
                    val hint = TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT)
                    if (HomgarApp.getInstance().activityCount > 0 && hint.isNotEmpty()) {
                        ToastHolder.toast?.cancel()
                        ToastHolder.toast = Toast.makeText(HomgarApp.getContext(), hint, Toast.LENGTH_SHORT)
                        ToastHolder.toast?.setGravity(Gravity.CENTER, 0, 0)
                        ToastHolder.toast?.show()
                    }
                }
            }
        }
        //創建VD201
        createVd201Layout.clicks {
            // This row has no role check and no enabled check, so any user can open it.
            val bundle = Bundle().apply {
                putString("MID", deviceMid)
                // hex address, hex product code, then fixed values
                val subMeasure = StringBuilder().apply {
                    // The address and product code are written in lowercase hex with no padding,
                    // and the string ends with a comma. For example, addr 26 and pCode 300 give
                    // "1a,12c,2,0,333333,32,".
                    append(deviceAddr.toString(16))
                    append(',')
                    append(subDevice!!.pCode.toString(16))
                    append(',')
                    append("2")
                    append(',')
                    append("0")
                    append(',')
                    append("333333")
                    append(',')
                    append("32")
                    append(',')
                }.toString()
                putString("param", subMeasure)
            }
            val fragment = VD201CreateFragment().apply {
                arguments = bundle
            }
            startFragment(fragment)
        }
        //删除
        deleteButton.clicks {
            // The handler does not check roles itself. refreshDeviceInfo hides the button for
            // users who may not delete.
            val builder = HintDialog.DialogBuilder(getAttachedContext())
            builder.setHint(TextManager.TextLookup.getText(StringKey.DEL_DEVICE_HINT))
            builder.setRightButton(
                TextManager.TextLookup.getText(StringKey.BUTTON_CONFIRM_TEXT)
            ) { dialog, _ ->
                dialog.dismiss()
                // Both !! calls throw if either lookup failed in onCreate or refreshDeviceInfo.
                requirePresenter().deleteDevice(mainDevice!!, subDevice!!)
            }
            builder.create().show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // getString with a default returns "" when the key is missing. requireArguments throws if
        // the fragment has no arguments at all.
        deviceMid = requireArguments().getString("MID", "")
        // getInt returns 0 when "addr" is missing.
        deviceAddr = requireArguments().getInt("addr")
        mainDevice = Business.getMainDevice(deviceMid)
        subDevice = Business.getSubDevice(deviceMid, deviceAddr)
        // panel holding the sub-device's rssi and battery
        devicePanel = Business.getSubDevicePanel(Business.deviceList, deviceMid, deviceAddr, 1, 0)
    }

    override fun onResume() {
        super.onResume()
        // Points the presenter back at this instance on every resume, not only once in initViews.
        requirePresenter().mView = this
        // The titles are read from TextLookup again on each resume, so text changes made while
        // paused appear on return.
        titleView.text = TextManager.TextLookup.getText(StringKey.SENSOR_SETTINGS_TITLE)
        nameTitleView.text = TextManager.TextLookup.getText(StringKey.DEVICE_NAME)
        customizationTextView.text = TextManager.TextLookup.getText(StringKey.DEVICE_INTERFACE_CUSTOMIZATION)
        deviceIdTitleView.text = TextManager.TextLookup.getText(StringKey.DEVICE_ID)
        deviceModelTitleView.text = TextManager.TextLookup.getText(StringKey.DEVICE_MODEL)
        deviceAddressTitleView.text = TextManager.TextLookup.getText(StringKey.DEVICE_ADDRESS)
        batTitleView.text = TextManager.TextLookup.getText(StringKey.DEVICE_BAT)
        rssiTitleView.text = TextManager.TextLookup.getText(StringKey.DEVICE_RF_RSSI)
        firmwareVerTitleView.text = TextManager.TextLookup.getText(StringKey.DEVICE_FIRMWARE_VERSION)
        displacementView.text = TextManager.TextLookup.getText(StringKey.DEVICE_DISPLACEMENT)
        createVd201View.text = TextManager.TextLookup.getText(StringKey.DEVICE_CREATE_VIRTUAL_DEVICE)
        warningView.text = TextManager.TextLookup.getText(StringKey.SENSOR_WARNING_SETTINGS)
        correctionView.text = TextManager.TextLookup.getText(StringKey.DEVICE_CORRECTION)
        // Runs after the titles are set. It may finish the activity if the main device has
        // disappeared.
        refreshDeviceInfo()
    }

    override fun initViews() {
        // onResume and the click handlers reach the presenter through requirePresenter(), which
        // depends on this assignment.
        mPresenter = SettingsPresenter2()
        requirePresenter().mView = this
        titleView = requireView().findViewById(R.id.tvTitle)
        nameView = requireView().findViewById(R.id.tvName)
        rssiView = requireView().findViewById(R.id.tvRssi)
        firmwareVerView = requireView().findViewById(R.id.tvFirmwareVer)
        nameTitleView = requireView().findViewById(R.id.tvNameTitle)
        customizationTextView = requireView().findViewById(R.id.tvCustomization)
        deviceModelView = requireView().findViewById(R.id.tvDeviceModel)
        deviceIdView = requireView().findViewById(R.id.tvDeviceId)
        displacementView = requireView().findViewById(R.id.tvDisplacement)
        createVd201View = requireView().findViewById(R.id.tvCreateVD201)
        customizationLayout = requireView().findViewById(R.id.rlCustomization)
        firmwareVerTitleView = requireView().findViewById(R.id.tvFirmwareVerTitle)
        rssiTitleView = requireView().findViewById(R.id.tvRssiTitle)
        deviceModelTitleView = requireView().findViewById(R.id.tvDeviceModelTitle)
        deviceIdTitleView = requireView().findViewById(R.id.tvDeviceIdTitle)
        batView = requireView().findViewById(R.id.tvBat)
        batTitleView = requireView().findViewById(R.id.tvBatTitle)
        deviceAddressView = requireView().findViewById(R.id.tvDeviceAddress)
        deviceAddressTitleView = requireView().findViewById(R.id.tvDeviceAddressTitle)
        nameLayout = requireView().findViewById(R.id.rlName)
        displacementLayout = requireView().findViewById(R.id.rlDisplacement)
        createVd201Layout = requireView().findViewById(R.id.rlCreateVD201)
        deleteButton = requireView().findViewById(R.id.btnDelete)
        chevron4View = requireView().findViewById(R.id.ivChevron4)
        chevron3View = requireView().findViewById(R.id.ivChevron3)
        chevron2View = requireView().findViewById(R.id.ivChevron2)
        chevron1View = requireView().findViewById(R.id.ivChevron1)
        backButton = requireView().findViewById(R.id.btnBack)
        warningView = requireView().findViewById(R.id.tvWarning)
        warningLayout = requireView().findViewById(R.id.rlWarning)
        chevron5View = requireView().findViewById(R.id.ivChevron5)
        correctionLayout = requireView().findViewById(R.id.rlCorrection)
        correctionView = requireView().findViewById(R.id.tvCorrection)
        chevron6View = requireView().findViewById(R.id.ivChevron6)
        val colorFilter =
            PorterDuffColorFilter(ThemeColors.getColor(getAttachedContext(), 1), PorterDuff.Mode.SRC_IN)
        deleteButton.colorFilter = colorFilter

        // The name is set once here. After that, only setDeviceName changes nameView.
        nameView.text = subDevice?.displayName
        deviceIdView.text = subDevice?.did
        // When customerModel is empty or null, the model is shown instead.
        deviceModelView.text = subDevice?.customerModel?.let {
            if (it.isEmpty()) subDevice?.model else it
        } ?: subDevice?.model
        // Shown in decimal. If subDevice is null, Kotlin's nullable toString shows the text
        // "null".
        deviceAddressView.text = subDevice?.addr.toString()
    }

    /**
     * Updates the RSSI, battery, firmware and permission-dependent views. Only mainDevice is
     * fetched again; subDevice and devicePanel keep the values from onCreate.
     */
    fun refreshDeviceInfo() {
        mainDevice = Business.getMainDevice(deviceMid)
        if (mainDevice == null) {
            // The return stops any view updates after the host activity has been asked to finish.
            activity?.finish()
            return
        }

        //子设备锁线时，不显示射频信号和电池状态
        if (devicePanel != null && devicePanel!!.isTakeOn) {
            // devicePanel is known to be non-null here, so this shows its rssi number.
            rssiView.text = devicePanel?.rssi.toString()
            val batText = when (devicePanel?.bat) {
                1 -> StringKey.DEVICE_BAT_NORMAL
                2 -> StringKey.DEVICE_BAT_LOW
                3 -> StringKey.DEVICE_BAT_LACK
                else -> StringKey.DEVICE_BAT_NONE
            }
            batView.text = TextManager.TextLookup.getText(batText)
        } else {
            // Otherwise the RSSI shows "0". The battery shows only the lack state (bat 3); every
            // other value, including a null panel, shows none.
            rssiView.text = "0"
            if (devicePanel?.bat == 3) {
                batView.text = TextManager.TextLookup.getText(StringKey.DEVICE_BAT_LACK)
            } else {
                batView.text = TextManager.TextLookup.getText(StringKey.DEVICE_BAT_NONE)
            }
        }
        // A null softVer clears the TextView.
        firmwareVerView.text = subDevice?.softVer

        val home = Business.mHome
        //有任意身份权限才能删除设备
        if (home!!.owner == 1 || Business.isManager() == 1) {
            deleteButton.visibility = View.VISIBLE
            chevron1View.visibility = View.VISIBLE
            chevron2View.visibility = View.VISIBLE
            chevron3View.visibility = View.VISIBLE
            chevron4View.visibility = View.VISIBLE
            chevron5View.visibility = View.VISIBLE
            chevron6View.visibility = View.VISIBLE
        } else {
            deleteButton.visibility = View.INVISIBLE
            chevron1View.visibility = View.INVISIBLE
            chevron2View.visibility = View.INVISIBLE
            chevron3View.visibility = View.INVISIBLE
            chevron4View.visibility = View.INVISIBLE
            chevron5View.visibility = View.INVISIBLE
            chevron6View.visibility = View.INVISIBLE
        }
    }

    /**
     * Finishes the host activity, not just this fragment. It does nothing if the fragment is
     * detached.
     */
    override fun finishActivity() {
        activity?.finish()
    }

    /**
     * Called with the name to display. An empty name falls back to customerModel, then to model,
     * using the same rule as initViews. For example, "" with customerModel "Tank A" shows "Tank
     * A".
     */
    override fun setDeviceName(name: String) {
        //设备名为空时，设备名显示为设备型号
        var subName: String? = name
        if (name.isEmpty()) {
            subName = subDevice?.customerModel?.let {
                if (it.isEmpty()) subDevice?.model else it
            } ?: subDevice?.model
        }
        nameView.text = subName
    }

    override fun getLayoutId(): Int {
        // The layout must contain every view ID that initViews looks up, or findViewById returns
        // null and the lateinit assignments fail.
        return R.layout.fragment_hcs999frf_settings
    }
}
