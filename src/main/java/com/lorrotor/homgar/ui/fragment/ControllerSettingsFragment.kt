/*
 * A settings screen for one sub-device with up to four ports, identified by the "MID" and "addr"
 * arguments. onCreate loads the sub-device as originalDevice and starts currentDevice from its
 * copy(). Click handlers open dialogs or child fragments for name, description, duration, mist
 * mode, soil sensor, humidity and water correction. Their results come back either through dialog
 * listeners or as EventBus messages in dealEventMsg, which rewrite the port's parameter string in
 * currentDevice and then call refreshUi or set needsRefresh. Save sends both devices to the
 * presenter. Back and discard compare name, desc and param of the two devices to decide whether to
 * warn about unsaved edits.
 */
package com.lorrotor.homgar.ui.fragment

import android.app.Activity
import android.view.KeyEvent
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import callbacks.UiRunnable
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.ControllerPortParam
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import app.device.mvp.ControllerSettingsView
import common.ActivityUtils
import text.StringKey
import app.ui.adapter.ViewUtilsKt
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import presenter.ControllerSettingsPresenter
import app.dialog.MiscUtils
import app.util.ViewUtils
import android.os.Bundle
import android.view.Gravity
import android.widget.Toast
import com.lorrotor.homgar.HomgarApp
import com.lorrotor.homgar.ui.widget.dialog.EditDialog
import com.lorrotor.homgar.utils.GlobalModelUtils
import common.ToastHolder
import app.dialog.DurationPickerDialog
import ext.skinClick
import product.ProductCodes
import common.applyText
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.view.View
import com.lorrotor.homgar.R
import app.util.ColorUtils
import app.text.Logger
import app.util.DensityUtils
import views.showText
import app.text.TextManager
import theme.ThemeColors

/**
 * Acts as the presenter's view. onResume attaches it as presenter.view, and the presenter can call
 * back into reload, finishHostActivity and clearCache. Many views have two fields that point at
 * the same object, for example titleText and tvTitle, or port1View and portView1. initViews
 * assigns both, so either name can be used once it has run.
 */
class ControllerSettingsFragment : BaseMvpFragment<ControllerSettingsPresenter>(), ControllerSettingsView {
    lateinit var iconLeft: ImageView

    /**
     * Page title view, bound to R.id.tvTitle in initViews. It is the same object as tvTitle, which
     * onResume fills.
     */
    lateinit var titleText: TextView

    /**
     * Top-left button. Its click handler finishes the screen directly when nothing was edited;
     * otherwise it shows the discard dialog.
     */
    lateinit var backButton: ImageButton

    /**
     * Same object as btnDelete. It is hidden for users who are neither owner nor rightCode 1, and
     * its click handler checks those rights again.
     */
    lateinit var deleteButton: ImageButton

    /**
     * Same object as btnSave, with the same visibility rule as deleteButton.
     */
    lateinit var saveButton: ImageButton

    /**
     * Device-information row. It is the only editable-looking row whose handler runs without the
     * owner/right and gateway-enabled checks.
     */
    lateinit var infoLayout: RelativeLayout

    lateinit var infoText: TextView

    lateinit var iconRight: ImageView

    lateinit var nameLayout: RelativeLayout

    lateinit var nameTitleText: TextView

    /**
     * Shows currentDevice.name. refreshUi sets it, so a rename stored on currentDevice appears on
     * the next refresh.
     */
    lateinit var nameText: TextView

    lateinit var displacementText: TextView

    lateinit var customizationText: TextView

  /**
   * Container for port 1. refreshUi shows it for portNum 1 through 4. All port containers use the
   * same child ids, so their rows are looked up inside each container.
   */
  lateinit var port1View: LinearLayout
    /**
     * Sub-device address from the "addr" argument, or -1 when absent. It is used with deviceId in
     * Business.getSubDevice and forwarded as "addr" to the child screens.
     */
    var address: Int = -1

    /**
     * Port 1 description. refreshUi falls back to customerModel and then model when
     * getDescByPort(1) yields null.
     */
    lateinit var port1DescText: TextView

    /**
     * Label above port 1. refreshUi blanks it for a single-port device and sets the left-valve
     * text for a two-port device.
     */
    lateinit var port1StationText: TextView

    lateinit var port1DescTitle: TextView

    /**
     * Name of the soil sensor bound to port 1, or the "none" text when its parameter has
     * soilDevice 0.
     */
    lateinit var port1SoilHygrText: TextView

    lateinit var port1DurationText: TextView

    lateinit var port1DurationTitle: TextView

    lateinit var port1MistModeText: TextView

    lateinit var port1MistModeTitle: TextView

    lateinit var port1StartIrrHumText: TextView

    lateinit var port1StartIrrHumTitle: TextView

    /**
     * Port 1 stop-irrigation humidity, shown as "<value>%" when breakHumidityValue is above 0 and
     * as the disabled text otherwise.
     */
    lateinit var port1StopIrrHumText: TextView

    lateinit var port1StopIrrHumTitle: TextView

    lateinit var port1WaterCorrectionTitle: TextView

    lateinit var port1SoilHygrTitle: TextView

    lateinit var descRow1: RelativeLayout

    lateinit var durationRow1: RelativeLayout

    lateinit var mistModeRow1: RelativeLayout

    lateinit var port1StartIrrHumLayout: RelativeLayout

    lateinit var port1StopIrrHumLayout: RelativeLayout

  /**
   * Container for port 2. It is visible only when portNum is 2, 3 or 4.
   */
  lateinit var port2View: LinearLayout

    lateinit var port2DescText: TextView

    lateinit var port2StationText: TextView

    lateinit var port2DescTitle: TextView

    lateinit var port2SoilHygrText: TextView

    lateinit var port2DurationText: TextView

    lateinit var port2DurationTitle: TextView

    lateinit var port2MistModeText: TextView

    lateinit var port2MistModeTitle: TextView

    lateinit var port2StartIrrHumText: TextView

    lateinit var port2StartIrrHumTitle: TextView

    lateinit var port2StopIrrHumText: TextView

    lateinit var port2StopIrrHumTitle: TextView

    lateinit var port2WaterCorrectionTitle: TextView

    lateinit var port2SoilHygrTitle: TextView

    lateinit var descRow2: RelativeLayout

    lateinit var durationRow2: RelativeLayout

    lateinit var mistModeRow2: RelativeLayout

    lateinit var port2StartIrrHumLayout: RelativeLayout

    lateinit var port2StopIrrHumLayout: RelativeLayout

  /**
   * Container for port 3. It is visible only when portNum is 3 or 4.
   */
  lateinit var port3View: LinearLayout

    lateinit var port3DescText: TextView

    lateinit var port3StationText: TextView

    lateinit var port3DescTitle: TextView

    lateinit var port3SoilHygrText: TextView

    lateinit var port3DurationText: TextView

    lateinit var port3DurationTitle: TextView

    lateinit var port3MistModeText: TextView

    lateinit var port3MistModeTitle: TextView

    lateinit var port3StartIrrHumText: TextView

    lateinit var port3StartIrrHumTitle: TextView

    lateinit var port3StopIrrHumText: TextView

    lateinit var port3StopIrrHumTitle: TextView

    lateinit var port3WaterCorrectionTitle: TextView

    lateinit var port3SoilHygrTitle: TextView

    var port3DescLayout: RelativeLayout? = null

    var port3DurationLayout: RelativeLayout? = null

    var port3MistModeLayout: RelativeLayout? = null

    /**
     * Stop-humidity row of port 3. refreshUi hides it when port 3 has no soil sensor bound.
     */
    lateinit var port3StartIrrHumLayout: RelativeLayout

    lateinit var port3StopIrrHumLayout: RelativeLayout

  /**
   * Container for port 4. It is visible only when portNum is 4.
   */
  lateinit var port4View: LinearLayout

    lateinit var port4DescText: TextView

    lateinit var port4StationText: TextView

    lateinit var port4DescTitle: TextView

    lateinit var port4SoilHygrText: TextView

    lateinit var port4DurationText: TextView

    lateinit var port4DurationTitle: TextView

    lateinit var port4MistModeText: TextView

    lateinit var port4MistModeTitle: TextView

    lateinit var port4StartIrrHumText: TextView

    lateinit var port4StartIrrHumTitle: TextView

    lateinit var port4StopIrrHumText: TextView

    lateinit var port4StopIrrHumTitle: TextView

    lateinit var port4WaterCorrectionTitle: TextView

    lateinit var port4SoilHygrTitle: TextView

    var port4DescLayout: RelativeLayout? = null

    var port4DurationLayout: RelativeLayout? = null

    var port4MistModeLayout: RelativeLayout? = null

    /**
     * Start-humidity row of port 4. It is shown only when a soil sensor is bound and
     * currentDevice.newPortParam is true.
     */
    lateinit var port4StartIrrHumLayout: RelativeLayout

    lateinit var port4StopIrrHumLayout: RelativeLayout

    var mainChevron1: ImageView? = null

    var mainChevron2: ImageView? = null

    var mainChevron3: ImageView? = null

    var port1Chevron1: ImageView? = null

    var port1Chevron2: ImageView? = null

    var port1Chevron3: ImageView? = null

    var port1Chevron4: ImageView? = null

    var port1Chevron5: ImageView? = null

    var port1Chevron6: ImageView? = null

    var port1Chevron7: ImageView? = null

    var port2Chevron3: ImageView? = null

    var port2Chevron4: ImageView? = null

    var port2Chevron5: ImageView? = null

    var port2Chevron6: ImageView? = null

    var port2Chevron7: ImageView? = null

    var port3Chevron1: ImageView? = null

    var port3Chevron2: ImageView? = null

    var port3Chevron3: ImageView? = null

    var port3Chevron4: ImageView? = null

    var port3Chevron5: ImageView? = null

    var port3Chevron6: ImageView? = null

    lateinit var port3Chevron7: ImageView

    var port4Chevron1: ImageView? = null

    var port4Chevron2: ImageView? = null

    var port4Chevron3: ImageView? = null

    var port4Chevron4: ImageView? = null

    var port4Chevron5: ImageView? = null

    var port4Chevron6: ImageView? = null

    var port4Chevron7: ImageView? = null

    /**
     * Snapshot of the sub-device as loaded in onCreate. Save sends it to the presenter as the
     * baseline, and back/save compare it with currentDevice. Among the event handlers, only
     * SET_MIST_PARAM writes to it.
     */
    var originalDevice: SubDevice? = null
    /**
     * Working copy that every edit handler writes to and refreshUi reads from. It is null when
     * Business.getSubDevice found nothing. In that case every safe call on it is skipped and the
     * screen shows blank values.
     */
    var currentDevice: SubDevice? = null
    /**
     * Gateway identifier from the "MID" argument, or "" when absent. It is used to look up the
     * main device and the sub-devices bound as soil sensors, and it is forwarded as "MID" to child
     * screens.
     */
    var deviceId: String = ""
    /**
     * Gateway record. It is reloaded in onCreate, on every onResume and on UPDATE_HOME_FRAGMENT.
     * Most edit handlers require its enabled field to be 1; with any other value, or when it is
     * null, they show the gateway-disabled toast instead.
     */
    var mainDevice: MainDevice? = null
    /**
     * Cache emptied by clearCache, which the presenter can call and onDestroyView calls. Its map
     * keys and values are untyped.
     */
    var itemCache: LinkedHashMap<Any?, Any?> = LinkedHashMap<Any?, Any?>()

    /**
     * Set to true when an edit event arrives while the fragment is not resumed, so the UI is known
     * to be stale. refreshUi resets it to false at its start.
     */
    var needsRefresh: Boolean = true

    /**
     * Handles the hardware back key for this fragment. Returning true consumes the key, both when
     * it pops directly and when it shows the dialog. Returning false for other keys lets the
     * caller handle them.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // 检查当前设备和原始设备是否有变化
            val hasChanged = currentDevice?.name != originalDevice?.name ||
                    currentDevice?.desc != originalDevice?.desc ||
                    currentDevice?.param != originalDevice?.param

            // With null-safe access, two null devices count as unchanged. A null currentDevice
            // against a non-null originalDevice counts as changed if any of the three fields
            // differ.
            if (!hasChanged) {
                // 没有变化，直接退出
                popBackStack()
                // Consumes the key after popping, so the back press is not handled a second time.
                return true
            }

            // 有变化，显示提示对话框
            val builder = HintDialog.DialogBuilder(requireContext())

            // 设置提示文本
            MiscUtils.showHintDialog(TextManager.TextLookup, StringKey.DISCARD_HINT, builder)

            // 只添加丢弃按钮
            builder.setPositiveButton(TextManager.TextLookup.getText(StringKey.BUTTON_DISCARD_TEXT)) { dialog ->
                dialog.dismiss()
                // Dismisses first so the dialog does not outlive the popped fragment's window.
                popBackStack()
            }

            builder.build().show()
            // Consumed even though the screen stays open; only the discard button leaves it.
            return true
        }
        // Keys other than back are not handled here.
        return false
    }

    /**
     * EventBus delivers on the main thread, so the handlers below can touch views and call
     * refreshUi directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun dealEventMsg(msg: EventMsg) {
        // Targeted edit actions are processed only when ViewUtils.isValid accepts the message.
        // Otherwise the home-update and soil-sensor actions are checked in the outer else-if
        // chain.
        if (ViewUtils.isValid(msg, "msg", "single")) {
            // Only messages whose target is exactly "ControllerSettingsFragment" are handled in
            // this branch. Other screens' messages return early.
            if ("ControllerSettingsFragment" != msg.target) {
                return
            }
            // Mist values for one port, sent as data1 and data2, with the port number in data3.
            // Each cast throws if the payload is null or not an Int. Example: delay 10, run 30,
            // port 2 with no stored string. The empty param gives a default ControllerPortParam,
            // its mist fields become 10 and 30, and the serialized result is stored as port 2's
            // parameter of currentDevice.
            if (Action.UPDATE_MIST_PARAM == msg.action) {
                val delayTime = msg.data1 as Int
                val runTime = msg.data2 as Int
                val port = msg.data3 as Int // 端口号

                // 获取当前端口参数
                val param: String = currentDevice?.getPortParamByPort(port) ?: ""
                // Parses the port's parameter string. A null result, such as for the "" fallback,
                // is replaced by a default object so the update still produces a full parameter
                // string.
                var portParam: ControllerPortParam? = ControllerPortParam.Companion.getPortParam(param)

                // 如果参数为空，创建一个新的
                if (portParam == null) {
                    portParam = ControllerPortParam()
                }

                // 更新参数
                portParam.mistTime = delayTime
                // mistInterval takes data2 (runTime), and mistTime takes data1 (delayTime).
                portParam.mistInterval = runTime

                // 设置回设备
                currentDevice?.setPortParam(portParam.getParamByPort(), port)

                // 检查是否可见
                if (isResumed()) {
                    // Redraws now if the fragment is visible. Otherwise needsRefresh records that
                    // the display is stale.
                    refreshUi()
                } else {
                    needsRefresh = true
                }
            } else if (Action.SET_MIST_PARAM == msg.action) {
                val delayTime = msg.data1 as Int
                val runTime = msg.data2 as Int
                val port = msg.data3 as Int // 端口号


                // 更新当前端口的参数 (currentDevice)
                var param: String = currentDevice?.getPortParamByPort(port) ?: ""
                var portParam: ControllerPortParam? = ControllerPortParam.Companion.getPortParam(param)
                if (portParam == null) {
                    portParam = ControllerPortParam()
                }
                portParam.mistTime = delayTime
                portParam.mistInterval = runTime
                currentDevice?.setPortParam(portParam.getParamByPort(), port)

                // 更新 originalDevice 的参数
                param = originalDevice?.getPortParamByPort(port) ?: ""
                portParam = ControllerPortParam.Companion.getPortParam(param)
                if (portParam == null) {
                    portParam = ControllerPortParam()
                }
                portParam.mistTime = delayTime
                portParam.mistInterval = runTime
                // A null originalDevice skips this write silently.
                originalDevice?.setPortParam(portParam.getParamByPort(), port)

                if(isResumed()){
                    refreshUi()
                }else{
                    needsRefresh = true
                }
            } else if (Action.UPDATE_STOP_HUM == msg.action) {
                val param: String
                val stopTemp = msg.data1 as Int // 整数
                val subPort = msg.data2 as Int // 整数

                // 获取当前端口的参数
                param = currentDevice?.getPortParamByPort(subPort) ?: ""
                var portParam: ControllerPortParam? = ControllerPortParam.Companion.getPortParam(param)
                if (portParam == null) {
                    portParam = ControllerPortParam()
                }

                // 只有值变化了才更新设备参数
                if (portParam.breakHumidityValue != stopTemp) {
                    portParam.breakHumidityValue = stopTemp
                    currentDevice?.setPortParam(portParam.getParamByPort(), subPort)

                    // 检查是否可见
                    if (isResumed()) {
                        refreshUi()
                    } else {
                        needsRefresh = true
                    }
                }
            } else if (Action.UPDATE_START_HUM == msg.action) {
                val param: String = msg.data1 as String
                val subPort: Int = msg.data2 as Int

                // 只有值变化才更新设备
                if (param != currentDevice?.getLowHumidityIrrByPort(subPort)) {
                    currentDevice?.setLowHumidityIrrParamByPort(param, subPort)

                    // 检查是否可见
                    if (isResumed()) {
                        refreshUi()
                    } else {
                        needsRefresh = true
                    }
                }
            } else if (Action.UPDATE_WATER_CORRECTION == msg.action) {
                val correctionFactor = msg.data1 as Int // 校正系数
                val pressureFactor = msg.data2 as Int // 压力系数
                val port = msg.data3 as Int // 端口号
                val param: String = currentDevice?.getPortParamByPort(port) ?: ""
                var portParam: ControllerPortParam? = ControllerPortParam.Companion.getPortParam(param)

                // 如果参数为空，创建一个新的
                if (portParam == null) {
                    portParam = ControllerPortParam()
                }

                // 更新参数
                portParam.correctionFactor = correctionFactor
                portParam.pressureFactor = pressureFactor

                // 设置回设备
                currentDevice?.setPortParam(portParam.getParamByPort(), port)

                // 检查是否可见
                if (isResumed()) {
                    refreshUi()
                } else {
                    needsRefresh = true
                }
            }
        } else if (Action.UPDATE_HOME_FRAGMENT == msg.action) {
            mainDevice = Business.getMainDevice(deviceId)
            if (mainDevice == null) {
                val activity: Activity? = ActivityUtils.getActivity(this)
                // A null activity, such as when the fragment is detached, skips the post.
                activity?.runOnUiThread(UiRunnable(this, 5))
            }
        } else if (Action.UPDATE_SOIL_SENSOR == msg.action) {
            // 检查是否是当前设备
            if (msg.data1 != originalDevice?.getDID()) {
                return
            }

            val soilDeviceIndex = msg.data2 as Int
            val portIndex = msg.data3 as Int

            // 获取当前端口参数
            val param: String = currentDevice?.getPortParamByPort(portIndex) ?: ""
            var portParam: ControllerPortParam? = ControllerPortParam.Companion.getPortParam(param)

            if (portParam == null) {
                portParam = ControllerPortParam()
            }

            // 只有值变化才更新设备
            if (portParam.soilDevice != soilDeviceIndex) {
                portParam.soilDevice = soilDeviceIndex
                currentDevice?.setPortParam(portParam.getParamByPort(), portIndex)

                // 检查是否可见
                if (isResumed()) {
                    refreshUi()
                } else {
                    needsRefresh = true
                }
            }
        }
    }

    /**
     * Interface-customization row, which opens ControllerStyleFragment.
     */
    lateinit var customizationLayout: RelativeLayout

    /**
     * Row opening AddChildDeviceGuideFragment with this device's model and ids.
     */
    lateinit var displacementLayout: RelativeLayout

    /**
     * Soil-sensor row of port 1, which opens BindingSoilSensorFragment.
     */
    lateinit var port1SoilHygrLayout: RelativeLayout

    /**
     * Water-correction row of port 1, which opens WaterCorrectionFragment with the current
     * factors.
     */
    lateinit var port1WaterCorrectionLayout: RelativeLayout

    lateinit var port2SoilHygrLayout: RelativeLayout

    lateinit var port2WaterCorrectionLayout: RelativeLayout

    /**
     * Wires every click handler. Handlers exist only for top-level rows and the port 1 and port 2
     * rows. Most handlers follow one gate: the home's owner or rightCode must be 1, and then the
     * gateway's enabled must be 1, or a centered short toast with the gateway-disabled hint
     * appears. A failed rights check does nothing at all.
     */
    override fun initListeners() {
        // Unlike the hardware back key, this path calls finish() when there are no edits, and the
        // discard dialog uses DiscardChangesListener instead of popping inline.
        backButton.skinClick {
            if (currentDevice?.name == originalDevice?.name
                && currentDevice?.desc == originalDevice?.desc
                && currentDevice?.param == originalDevice?.param
            ) finish()
            else {
                HintDialog.DialogBuilder(mContext).also {
                    MiscUtils.showHintDialog(TextManager.TextLookup, StringKey.DISCARD_HINT, it)
                    it.setPositiveButton(
                        TextManager.TextLookup.getText(StringKey.BUTTON_DISCARD_TEXT),
                        DiscardChangesListener(this@ControllerSettingsFragment)
                    )
                }.create().show()
            }
        }
        // Nothing to save when name, desc and param all match, so the screen just closes.
        // Otherwise the update goes through the presenter.
        saveButton.skinClick {
            if (currentDevice?.name == originalDevice?.name
                && currentDevice?.desc == originalDevice?.desc
                && currentDevice?.param == originalDevice?.param
            ) finish()
            else {
                val current = currentDevice
                val original = originalDevice
                if (current != null && original != null) {
                    // The home id falls back to "" without a home, and the gateway iotId to ""
                    // without a main device. Both device objects are passed so the presenter
                    // receives the edited state and the baseline. The returned request is kept in
                    // lastRequest.
                    lastRequest = presenter().updateSubDevice(
                        Business.mHome?.HID ?: "",
                        mainDevice?.iotId ?: "",
                        current,
                        original
                    )
                }
            }
        }

        nameLayout.skinClick {
            // only the owner or a member with rightCode 1 may edit; a disabled gateway shows a hint
            if (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1)
                if (mainDevice?.enabled == 1) {
                    // The rename dialog starts with the current name, or "" when there is no
                    // device, and limitInput restricts what can be typed. The new name is applied
                    // by NameConfirmListener.
                    EditDialog.DialogBuilder(mContext).also {
                        it.dialog.titleView.text =
                            TextManager.TextLookup.getText(StringKey.DEVICE_NAME)
                        it.setInputHint(TextManager.TextLookup.getText(StringKey.DEVICE_NAME_INPUT_HINT))
                        it.limitInput()
                        it.setInputText(currentDevice?.name ?: "")
                        it.setPositiveButton(
                            TextManager.TextLookup.getText(StringKey.BUTTON_CONFIRM_TEXT),
                            NameConfirmListener(this@ControllerSettingsFragment)
                        )
                    }.dialog.show()
                } else {
                    // The toast appears only while the application's activityCount is above 0 and
                    // the hint text is not empty.
                    val hint = TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT)
                    if (HomgarApp.getInstance().activityCount > 0 && hint.isNotEmpty()) {
                        // Cancels the toast kept in ToastHolder before replacing it, so repeated
                        // taps show one toast instead of a queue. The same sequence repeats in
                        // every gated handler below.
                        ToastHolder.toast?.cancel()
                        val toast = Toast.makeText(HomgarApp.getAppContext(), hint, Toast.LENGTH_SHORT)
                        ToastHolder.toast = toast
                        toast?.setGravity(Gravity.CENTER, 0, 0)
                        ToastHolder.toast?.show()
                    }
                }
        }

        // Passes this device's "MID" and "addr" so ControllerStyleFragment can look up the same
        // sub-device.
        customizationLayout.skinClick {
            if (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1)
                if (mainDevice?.enabled == 1) {
                    Bundle().also {
                        it.putString("MID", deviceId)
                        it.putInt("addr", address)
                        ControllerStyleFragment().let { controllerStyleFragment ->
                            controllerStyleFragment.arguments = it
                            startFragment(
                                controllerStyleFragment
                            )
                        }
                    }
                } else {
                    val hint = TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT)
                    if (HomgarApp.getInstance().activityCount > 0 && hint.isNotEmpty()) {
                        ToastHolder.toast?.cancel()
                        val toast = Toast.makeText(HomgarApp.getAppContext(), hint, Toast.LENGTH_SHORT)
                        ToastHolder.toast = toast
                        toast?.setGravity(Gravity.CENTER, 0, 0)
                        ToastHolder.toast?.show()
                    }
                }
        }

        // No rights or gateway check here, so every user can open the information screen.
        infoLayout.skinClick {
            Bundle().also { bundle ->
                bundle.putString("MID", deviceId)
                bundle.putInt("addr", address)
                ControllerInformationFragment().let {
                    it.arguments = bundle
                    startFragment(it)
                }
            }
        }

        // Looks up the model by originalDevice's modelCode, or 0 when there is no device, and
        // passes it as the "data" parcelable together with the gateway iotId, the DID and "type"
        // 2.
        displacementLayout.skinClick {
            if (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1)
                if (mainDevice?.enabled == 1) {
                    val search = GlobalModelUtils.findModelByModelCode(originalDevice?.modelCode ?: 0)
                    Bundle().also {
                        it.putString("MID", deviceId)
                        it.putString("iot_id", mainDevice?.iotId)
                        it.putParcelable("data", search)
                        it.putString("device_id", originalDevice?.DID)
                        it.putInt("type", 2)
                        AddChildDeviceGuideFragment().let { addChildDeviceGuideFragment ->
                            addChildDeviceGuideFragment.arguments = it
                            startFragment(
                                addChildDeviceGuideFragment
                            )
                        }
                    }
                } else {
                    val hint = TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT)
                    if (HomgarApp.getInstance().activityCount > 0 && hint.isNotEmpty()) {
                        ToastHolder.toast?.cancel()
                        val toast = Toast.makeText(HomgarApp.getAppContext(), hint, Toast.LENGTH_SHORT)
                        ToastHolder.toast = toast
                        toast?.setGravity(Gravity.CENTER, 0, 0)
                        ToastHolder.toast?.show()
                    }
                }
        }

        // Edits port 1's description through an EditDialog preset with getDescByPort(1).
        // excludeChar('|') keeps '|' out of the entered text. The dialog opens only when
        // currentDevice exists.
        descRow1.skinClick {
            if (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1)
                if (mainDevice?.enabled == 1) {
                    currentDevice?.let {
                        EditDialog.DialogBuilder(mContext).also { m ->
                            m.dialog.titleView.text =
                                TextManager.TextLookup.getText(StringKey.DEVICE_DESCRIPTION)
                            m.setInputHint(TextManager.TextLookup.getText(StringKey.DEVICE_DESCRIPTION_INPUT_HINT))
                            m.setInputText(it.getDescByPort(1))
                            m.excludeChar('|')
                            // The port 1 listener receives the device instance captured here,
                            // while the port 2 listener below receives only the fragment.
                            m.setPositiveButton(
                                TextManager.TextLookup.getText(StringKey.BUTTON_CONFIRM_TEXT),
                                Port1DescConfirmListener(it, this@ControllerSettingsFragment)
                            )
                        }.dialog.show()
                    }
                } else {
                    val hint = TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT)
                    if (HomgarApp.getInstance().activityCount > 0 && hint.isNotEmpty()) {
                        ToastHolder.toast?.cancel()
                        val toast = Toast.makeText(HomgarApp.getAppContext(), hint, Toast.LENGTH_SHORT)
                        ToastHolder.toast = toast
                        toast?.setGravity(Gravity.CENTER, 0, 0)
                        ToastHolder.toast?.show()
                    }
                }
        }

        // Passes port 1's raw parameter string as "data" and the port as "port". dealEventMsg
        // applies mist results by the port number found in data3.
        mistModeRow1.skinClick {
            if (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1)
                if (mainDevice?.enabled == 1) {
                    currentDevice?.let {
                        Bundle().also { bundle ->
                            bundle.putString("data", it.getPortParamByPort(1))
                            bundle.putInt("port", 1)
                            MistModeSettingsFragment().let { mistModeSettingsFragment ->
                                mistModeSettingsFragment.arguments = bundle
                                startFragment(
                                    mistModeSettingsFragment
                                )
                            }
                        }
                    }
                } else {
                    val hint = TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT)
                    if (HomgarApp.getInstance().activityCount > 0 && hint.isNotEmpty()) {
                        ToastHolder.toast?.cancel()
                        val toast = Toast.makeText(HomgarApp.getAppContext(), hint, Toast.LENGTH_SHORT)
                        ToastHolder.toast = toast
                        toast?.setGravity(Gravity.CENTER, 0, 0)
                        ToastHolder.toast?.show()
                    }
                }
        }

        // The picker starts from the parsed duration, or 600 when the string does not parse. The
        // listener gets the parsed parameter, which may be null, and the device it belongs to.
        durationRow1.skinClick {
            if (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1)
                if (mainDevice?.enabled == 1) {
                    currentDevice?.let {
                        ControllerPortParam.getPortParam(it.getPortParamByPort(1)).let { param ->
                            DurationPickerDialog(mContext, param?.duration ?: 600)
                                .showWithCallback(DurationConfirmListener(param, it, this@ControllerSettingsFragment))
                        }
                    }
                } else {
                    val hint = TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT)
                    if (HomgarApp.getInstance().activityCount > 0 && hint.isNotEmpty()) {
                        ToastHolder.toast?.cancel()
                        val toast = Toast.makeText(HomgarApp.getAppContext(), hint, Toast.LENGTH_SHORT)
                        ToastHolder.toast = toast
                        toast?.setGravity(Gravity.CENTER, 0, 0)
                        ToastHolder.toast?.show()
                    }
                }
        }

        // Opens sensor binding for port 1 with "type" 0. "data" is added only when port 1 already
        // has a soilDevice and Business.getSubDevice finds it; it then holds that sensor's addr.
        port1SoilHygrLayout.skinClick {
            if (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1)
                if (mainDevice?.enabled == 1) {
                    currentDevice?.let { origin ->
                        Bundle().also { bundle ->
                            bundle.putString("MID", deviceId)
                            bundle.putInt("addr", address)
                            bundle.putInt("port", 1)
                            bundle.putInt("type", 0)
                            bundle.putString("device_id", origin.DID)
                            var param = ControllerPortParam.getPortParam(origin.getPortParamByPort(1))
                            if (param == null) param = ControllerPortParam()
                            if (param.soilDevice != 0)
                                Business.getSubDevice(deviceId, param.soilDevice)?.let { device -> bundle.putInt("data", device.addr) }
                            // On a DUAL_PORT device the sensor bound to port 2 is also sent as a
                            // string under "temp_bound_sensors". Example: port 2 has soilDevice 7
                            // and the sub-device at 7 exists with addr 7, so the bundle carries
                            // "7". If port 2 has none, the key is omitted.
                            if (origin.pCode == ProductCodes.DUAL_PORT.code) {
                                var param1 =
                                    ControllerPortParam.getPortParam(origin.getPortParamByPort(2))
                                if (param1 == null) param1 = ControllerPortParam()
                                if (param1.soilDevice != 0) {
                                    Business.getSubDevice(deviceId, param1.soilDevice)?.let { device ->
                                        bundle.putString(
                                            "temp_bound_sensors",
                                            device.addr.toString()
                                        )
                                    }
                                }
                            }
                            BindingSoilSensorFragment().let { bindingSoilSensorFragment ->
                                bindingSoilSensorFragment.arguments = bundle
                                startFragment(
                                    bindingSoilSensorFragment
                                )
                            }
                        }
                    }
                } else {
                    val hint = TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT)
                    if (HomgarApp.getInstance().activityCount > 0 && hint.isNotEmpty()) {
                        ToastHolder.toast?.cancel()
                        val toast = Toast.makeText(HomgarApp.getAppContext(), hint, Toast.LENGTH_SHORT)
                        ToastHolder.toast = toast
                        toast?.setGravity(Gravity.CENTER, 0, 0)
                        ToastHolder.toast?.show()
                    }
                }
        }

        // Sends this fragment's tag as "target" and the port. "data" is added only when
        // breakHumidityValue is non-zero, so the child screen can tell an unset value from an
        // existing one. This handler still opens with default values when currentDevice is null.
        port1StopIrrHumLayout.skinClick {
            if (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1)
                if (mainDevice?.enabled == 1) {
                    Bundle().also { bundle ->
                        bundle.putString("target", fragmentTag)
                        bundle.putInt("port", 1)
                        (currentDevice?.getPortParamByPort(1) ?: "").let { portParam ->
                            var param =
                                ControllerPortParam.getPortParam(portParam)
                            if (param == null) param = ControllerPortParam()
                            if (param.breakHumidityValue != 0) bundle.putInt("data", param.breakHumidityValue)
                        }
                        StopWateringHumidityFragment().let {
                            it.arguments = bundle
                            startFragment(it)
                        }
                    }
                } else {
                    val hint = TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT)
                    if (HomgarApp.getInstance().activityCount > 0 && hint.isNotEmpty()) {
                        ToastHolder.toast?.cancel()
                        val toast = Toast.makeText(HomgarApp.getAppContext(), hint, Toast.LENGTH_SHORT)
                        ToastHolder.toast = toast
                        toast?.setGravity(Gravity.CENTER, 0, 0)
                        ToastHolder.toast?.show()
                    }
                }
        }

        // Passes port 1's low-humidity string, or "" when there is none, together with "MID" and
        // "addr".
        port1StartIrrHumLayout.skinClick {
            if (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1)
                if (mainDevice?.enabled == 1) {
                    (currentDevice?.getLowHumidityIrrByPort(1) ?: "").let { param ->
                        Bundle().also { bundle ->
                            bundle.putInt("port", 1)
                            bundle.putString("data", param)
                            bundle.putString("MID", deviceId)
                            bundle.putInt("addr", address)
                            StartWateringHumidityFragment().let {
                                it.arguments = bundle
                                startFragment(it)
                            }
                        }
                    }
                } else {
                    val hint = TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT)
                    if (HomgarApp.getInstance().activityCount > 0 && hint.isNotEmpty()) {
                        ToastHolder.toast?.cancel()
                        val toast = Toast.makeText(HomgarApp.getAppContext(), hint, Toast.LENGTH_SHORT)
                        ToastHolder.toast = toast
                        toast?.setGravity(Gravity.CENTER, 0, 0)
                        ToastHolder.toast?.show()
                    }
                }
        }

        // Passes the current correction and pressure factors for port 1. An unparsable string
        // falls back to the defaults of a new ControllerPortParam. The result is applied by the
        // UPDATE_WATER_CORRECTION branch of dealEventMsg.
        port1WaterCorrectionLayout.skinClick {
            if (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1)
                if (mainDevice?.enabled == 1) {
                    Bundle().also { bundle ->
                        bundle.putInt("port", 1)
                        (currentDevice?.getPortParamByPort(1) ?: "").let { portParam ->
                            var param =
                                ControllerPortParam.getPortParam(portParam)
                            if (param == null) param = ControllerPortParam()
                            bundle.putInt("waterCorrection", param.correctionFactor)
                            bundle.putInt("waterPressure", param.pressureFactor)
                        }
                        WaterCorrectionFragment().let {
                            it.arguments = bundle
                            startFragment(it)
                        }
                    }
                } else {
                    val hint = TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT)
                    if (HomgarApp.getInstance().activityCount > 0 && hint.isNotEmpty()) {
                        ToastHolder.toast?.cancel()
                        val toast = Toast.makeText(HomgarApp.getAppContext(), hint, Toast.LENGTH_SHORT)
                        ToastHolder.toast = toast
                        toast?.setGravity(Gravity.CENTER, 0, 0)
                        ToastHolder.toast?.show()
                    }
                }
        }

        // Port 2 counterpart of descRow1. It is preset with getDescByPort(2), '|' is excluded, and
        // the result goes to Port2DescConfirmListener.
        descRow2.skinClick {
            if (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1)
                if (mainDevice?.enabled == 1) {
                    currentDevice?.let {
                        EditDialog.DialogBuilder(mContext).also { m ->
                            m.dialog.titleView.text =
                                TextManager.TextLookup.getText(StringKey.DEVICE_DESCRIPTION)
                            m.setInputHint(TextManager.TextLookup.getText(StringKey.DEVICE_DESCRIPTION_INPUT_HINT))
                            m.setInputText(it.getDescByPort(2))
                            m.excludeChar('|')
                            m.setPositiveButton(
                                TextManager.TextLookup.getText(StringKey.BUTTON_CONFIRM_TEXT),
                                Port2DescConfirmListener(this@ControllerSettingsFragment)
                            )
                        }.dialog.show()
                    }
                } else {
                    val hint = TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT)
                    if (HomgarApp.getInstance().activityCount > 0 && hint.isNotEmpty()) {
                        ToastHolder.toast?.cancel()
                        val toast = Toast.makeText(HomgarApp.getAppContext(), hint, Toast.LENGTH_SHORT)
                        ToastHolder.toast = toast
                        toast?.setGravity(Gravity.CENTER, 0, 0)
                        ToastHolder.toast?.show()
                    }
                }
        }

        // Opens the mist settings for port 2 with its raw parameter string, only when
        // currentDevice exists.
        mistModeRow2.skinClick {
            if (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1)
                if (mainDevice?.enabled == 1) {
                    currentDevice?.let { device ->
                        Bundle().also { bundle ->
                            bundle.putString("data", device.getPortParamByPort(2))
                            bundle.putInt("port", 2)
                            MistModeSettingsFragment().let {
                                it.arguments = bundle
                                startFragment(it)
                            }
                        }
                    }
                } else {
                    val hint = TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT)
                    if (HomgarApp.getInstance().activityCount > 0 && hint.isNotEmpty()) {
                        ToastHolder.toast?.cancel()
                        val toast = Toast.makeText(HomgarApp.getAppContext(), hint, Toast.LENGTH_SHORT)
                        ToastHolder.toast = toast
                        toast?.setGravity(Gravity.CENTER, 0, 0)
                        ToastHolder.toast?.show()
                    }
                }
        }

        // Port 2 duration picker. It starts at the parsed duration or 600, and applies the result
        // through DurationConfirmListener2.
        durationRow2.skinClick {
            if (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1)
                if (mainDevice?.enabled == 1) {
                    currentDevice?.let {
                        ControllerPortParam.getPortParam(it.getPortParamByPort(2)).let { param ->
                            DurationPickerDialog(mContext, param?.duration ?: 600)
                                .showWithCallback(DurationConfirmListener2(param, it, this@ControllerSettingsFragment))
                        }
                    }
                } else {
                    val hint = TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT)
                    if (HomgarApp.getInstance().activityCount > 0 && hint.isNotEmpty()) {
                        ToastHolder.toast?.cancel()
                        val toast = Toast.makeText(HomgarApp.getAppContext(), hint, Toast.LENGTH_SHORT)
                        ToastHolder.toast = toast
                        toast?.setGravity(Gravity.CENTER, 0, 0)
                        ToastHolder.toast?.show()
                    }
                }
        }

        // Mirror of the port 1 soil handler with the ports swapped. Port 2's own sensor goes into
        // "data", and on a DUAL_PORT device port 1's sensor goes into "temp_bound_sensors".
        port2SoilHygrLayout.skinClick {
            if (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1)
                if (mainDevice?.enabled == 1) {
                    currentDevice?.let { origin ->
                        Bundle().also { bundle ->
                            bundle.putString("MID", deviceId)
                            bundle.putInt("addr", address)
                            bundle.putInt("port", 2)
                            bundle.putInt("type", 0)
                            bundle.putString("device_id", origin.DID)
                            var param = ControllerPortParam.getPortParam(origin.getPortParamByPort(2))
                            if (param == null) param = ControllerPortParam()
                            if (param.soilDevice != 0)
                                Business.getSubDevice(deviceId, param.soilDevice)?.let { device ->
                                    bundle.putInt(
                                        "data",
                                        device.addr
                                    )
                                }
                            if (origin.pCode == ProductCodes.DUAL_PORT.code) {
                                var param1 =
                                    ControllerPortParam.getPortParam(origin.getPortParamByPort(1))
                                if (param1 == null) param1 = ControllerPortParam()
                                if (param1.soilDevice != 0) {
                                    Business.getSubDevice(deviceId, param1.soilDevice)?.let { device ->
                                        bundle.putString(
                                            "temp_bound_sensors",
                                            device.addr.toString()
                                        )
                                    }
                                }
                            }
                            BindingSoilSensorFragment().let {
                                it.arguments = bundle
                                startFragment(it)
                            }
                        }
                    }
                } else {
                    val hint = TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT)
                    if (HomgarApp.getInstance().activityCount > 0 && hint.isNotEmpty()) {
                        ToastHolder.toast?.cancel()
                        val toast = Toast.makeText(HomgarApp.getAppContext(), hint, Toast.LENGTH_SHORT)
                        ToastHolder.toast = toast
                        toast?.setGravity(Gravity.CENTER, 0, 0)
                        ToastHolder.toast?.show()
                    }
                }
        }

        // Port 2 stop-humidity screen. Unlike the port 1 handler, it opens only when currentDevice
        // is not null.
        port2StopIrrHumLayout.skinClick {
            if (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1)
                if (mainDevice?.enabled == 1) {
                    currentDevice?.let { origin ->
                        Bundle().also { bundle ->
                            bundle.putString("target", fragmentTag)
                            bundle.putInt("port", 2)
                            origin.getPortParamByPort(2).let { portParam ->
                                var param =
                                    ControllerPortParam.getPortParam(portParam)
                                if (param == null) param = ControllerPortParam()
                                if (param.breakHumidityValue != 0) bundle.putInt("data", param.breakHumidityValue)
                            }
                            StopWateringHumidityFragment().let {
                                it.arguments = bundle
                                startFragment(it)
                            }
                        }
                    }
                } else {
                    val hint = TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT)
                    if (HomgarApp.getInstance().activityCount > 0 && hint.isNotEmpty()) {
                        ToastHolder.toast?.cancel()
                        val toast = Toast.makeText(HomgarApp.getAppContext(), hint, Toast.LENGTH_SHORT)
                        ToastHolder.toast = toast
                        toast?.setGravity(Gravity.CENTER, 0, 0)
                        ToastHolder.toast?.show()
                    }
                }
        }

        // Port 2 start-humidity screen, given port 2's low-humidity string or "".
        port2StartIrrHumLayout.skinClick {
            if (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1)
                if (mainDevice?.enabled == 1) {
                    (currentDevice?.getLowHumidityIrrByPort(2) ?: "").let { param ->
                        Bundle().also { bundle ->
                            bundle.putInt("port", 2)
                            bundle.putString("data", param)
                            bundle.putString("MID", deviceId)
                            bundle.putInt("addr", address)
                            StartWateringHumidityFragment().let {
                                it.arguments = bundle
                                startFragment(it)
                            }
                        }
                    }
                } else {
                    val hint = TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT)
                    if (HomgarApp.getInstance().activityCount > 0 && hint.isNotEmpty()) {
                        ToastHolder.toast?.cancel()
                        val toast = Toast.makeText(HomgarApp.getAppContext(), hint, Toast.LENGTH_SHORT)
                        ToastHolder.toast = toast
                        toast?.setGravity(Gravity.CENTER, 0, 0)
                        ToastHolder.toast?.show()
                    }
                }
        }

        // Port 2 water-correction screen. It requires currentDevice and falls back to default
        // factors when the string does not parse.
        port2WaterCorrectionLayout.skinClick {
            if (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1)
                if (mainDevice?.enabled == 1) {
                    currentDevice?.let { device ->
                        Bundle().also { bundle ->
                            bundle.putInt("port", 2)
                            device.getPortParamByPort(2).let { portParam ->
                                var param =
                                    ControllerPortParam.getPortParam(portParam)
                                if (param == null) param = ControllerPortParam()
                                bundle.putInt("waterCorrection", param.correctionFactor)
                                bundle.putInt("waterPressure", param.pressureFactor)
                            }
                            WaterCorrectionFragment().let {
                                it.arguments = bundle
                                startFragment(it)
                            }
                        }
                    }
                } else {
                    val hint = TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT)
                    if (HomgarApp.getInstance().activityCount > 0 && hint.isNotEmpty()) {
                        ToastHolder.toast?.cancel()
                        val toast = Toast.makeText(HomgarApp.getAppContext(), hint, Toast.LENGTH_SHORT)
                        ToastHolder.toast = toast
                        toast?.setGravity(Gravity.CENTER, 0, 0)
                        ToastHolder.toast?.show()
                    }
                }
        }

        // Delete checks only the rights, not whether the gateway is enabled. The actual deletion
        // happens in DeleteConfirmListener after confirmation.
        deleteButton.skinClick {
            if (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1)
                HintDialog.DialogBuilder(mContext).also {
                    MiscUtils.showHintDialog(TextManager.TextLookup, StringKey.DEL_DEVICE_HINT, it)
                    it.setPositiveButton(
                        TextManager.TextLookup.getText(StringKey.BUTTON_CONFIRM_TEXT),
                        DeleteConfirmListener(this@ControllerSettingsFragment)
                    )
                }.create().show()
        }
    }
    /**
     * onResume calls refreshUi only while this is true. Redraws after edits come from the event
     * handlers.
     */
    var isFirstResume: Boolean = true
    /**
     * Each tv* title field is assigned in initViews to the same view as a matching field above.
     * onResume writes localized titles into them.
     */
    lateinit var tvTitle: TextView
    lateinit var tvNameTitle: TextView
    lateinit var tvCustomization: TextView
    lateinit var tvInfo: TextView
    lateinit var tvDisplacement: TextView
    lateinit var tvDesc1Title: TextView
    lateinit var tvDesc2Title: TextView
    lateinit var tvDesc3Title: TextView
    lateinit var tvDesc4Title: TextView
    lateinit var tvMistMode1Title: TextView
    lateinit var tvMistMode2Title: TextView
    lateinit var tvMistMode3Title: TextView
    lateinit var tvMistMode4Title: TextView
    lateinit var tvDuration1Title: TextView
    lateinit var tvDuration2Title: TextView
    lateinit var tvDuration3Title: TextView
    lateinit var tvDuration4Title: TextView
    lateinit var tvSoilHygr1Title: TextView
    lateinit var tvSoilHygr2Title: TextView
    lateinit var tvSoilHygr3Title: TextView
    lateinit var tvSoilHygr4Title: TextView
    lateinit var tvStopIrrHum1Title: TextView
    lateinit var tvStopIrrHum2Title: TextView
    lateinit var tvStopIrrHum3Title: TextView
    lateinit var tvStopIrrHum4Title: TextView
    lateinit var tvStartIrrHum1Title: TextView
    lateinit var tvStartIrrHum2Title: TextView
    lateinit var tvStartIrrHum3Title: TextView
    lateinit var tvStartIrrHum4Title: TextView
    lateinit var tvWaterCorrection1Title: TextView
    lateinit var tvWaterCorrection2Title: TextView
    lateinit var tvWaterCorrection3Title: TextView
    lateinit var tvWaterCorrection4Title: TextView

    /**
     * Reads the arguments that identify the device. requireArguments throws if the fragment was
     * created without a bundle.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = requireArguments()
        deviceId = args.getString("MID", "")
        address = args.getInt("addr", -1)
        // Returns null when no sub-device with this address exists under deviceId; every later use
        // is null-safe.
        originalDevice = Business.getSubDevice(deviceId, address)
        // Edits go to currentDevice. Comparing it with originalDevice is how back and save detect
        // changes.
        currentDevice = originalDevice?.copy()
        mainDevice = Business.getMainDevice(deviceId)
    }

    override fun onResume() {
        super.onResume()
        // Re-attaches this fragment as the presenter's view on every resume.
        this.presenter.view = this
        mainDevice = Business.getMainDevice(deviceId)
        // If the gateway has disappeared, the hosting activity is finished and the method returns
        // before any view is touched.
        if (mainDevice == null) {
            ActivityUtils.findActivity(this@ControllerSettingsFragment)?.finish()
            return
        }

        // All titles are looked up again on every resume. Each text is read once and assigned to
        // the four port copies.
        ViewUtilsKt.setTextFromResult(TextManager.TextLookup, StringKey.DEVICE_SETTINGS_TITLE, tvTitle)
        tvNameTitle.text = TextManager.TextLookup.getText(StringKey.DEVICE_NAME)
        tvCustomization.text =
            TextManager.TextLookup.getText(StringKey.DEVICE_INTERFACE_CUSTOMIZATION)
        tvInfo.text = TextManager.TextLookup.getText(StringKey.DEVICE_INFORMATION)
        tvDisplacement.text = TextManager.TextLookup.getText(StringKey.DEVICE_DISPLACEMENT)

        val description = TextManager.TextLookup.getText(StringKey.DEVICE_DESCRIPTION)
        val mistMode =
            TextManager.TextLookup.getText(StringKey.CONTROLLER_SETTINGS_STATION_MIST_MODE)
        val duration =
            TextManager.TextLookup.getText(StringKey.CONTROLLER_SETTINGS_STATION_WORK_DURATION)
        val soilHygrometer =
            TextManager.TextLookup.getText(StringKey.CONTROLLER_SETTINGS_STATION_SOIL_HYGROMETER)
        val stopIrrigation =
            TextManager.TextLookup.getText(StringKey.CONTROLLER_SETTINGS_STATION_STOP_IRRIGATION_HUMIDITY)
        val waterCorrection =
            TextManager.TextLookup.getText(StringKey.CONTROLLER_SETTINGS_STATION_WATER_CORRECTION)
        val startIrrigation =
            TextManager.TextLookup.getText(StringKey.CONTROLLER_SETTINGS_SOIL_MOISTURE_IRRIGATION)

        tvDesc1Title.text = description
        tvDesc2Title.text = description
        tvDesc3Title.text = description
        tvDesc4Title.text = description

        tvMistMode1Title.text = mistMode
        tvMistMode2Title.text = mistMode
        tvMistMode3Title.text = mistMode
        tvMistMode4Title.text = mistMode

        tvDuration1Title.text = duration
        tvDuration2Title.text = duration
        tvDuration3Title.text = duration
        tvDuration4Title.text = duration

        tvSoilHygr1Title.text = soilHygrometer
        tvSoilHygr2Title.text = soilHygrometer
        tvSoilHygr3Title.text = soilHygrometer
        tvSoilHygr4Title.text = soilHygrometer

        tvStopIrrHum1Title.text = stopIrrigation
        tvStopIrrHum2Title.text = stopIrrigation
        tvStopIrrHum3Title.text = stopIrrigation
        tvStopIrrHum4Title.text = stopIrrigation

        tvStartIrrHum1Title.text = startIrrigation
        tvStartIrrHum2Title.text = startIrrigation
        tvStartIrrHum3Title.text = startIrrigation
        tvStartIrrHum4Title.text = startIrrigation

        tvWaterCorrection1Title.text = waterCorrection
        tvWaterCorrection2Title.text = waterCorrection
        tvWaterCorrection3Title.text = waterCorrection
        tvWaterCorrection4Title.text = waterCorrection

        // The first resume draws the device state. Later resumes keep what the event handlers
        // already drew.
        if (isFirstResume) {
            refreshUi()
        }
    }

    lateinit var btnDelete: ImageButton
    lateinit var btnSave: ImageButton

    lateinit var ivChevron1: ImageView
    lateinit var ivChevron2: ImageView
    lateinit var ivChevron3: ImageView

    lateinit var portView1: LinearLayout

    lateinit var portView2: LinearLayout

    lateinit var portView3: LinearLayout

    lateinit var portView4: LinearLayout

    lateinit var iv1Chevron1: ImageView
    lateinit var iv1Chevron2: ImageView
    lateinit var iv1Chevron3: ImageView
    lateinit var iv1Chevron4: ImageView
    lateinit var iv1Chevron5: ImageView
    lateinit var iv1Chevron6: ImageView
    lateinit var iv1Chevron7: ImageView

    lateinit var iv2Chevron1: ImageView
    lateinit var iv2Chevron2: ImageView
    lateinit var iv2Chevron3: ImageView
    lateinit var iv2Chevron4: ImageView
    lateinit var iv2Chevron5: ImageView
    lateinit var iv2Chevron6: ImageView
    lateinit var iv2Chevron7: ImageView

    lateinit var iv3Chevron1: ImageView
    lateinit var iv3Chevron2: ImageView
    lateinit var iv3Chevron3: ImageView
    lateinit var iv3Chevron4: ImageView
    lateinit var iv3Chevron5: ImageView
    lateinit var iv3Chevron6: ImageView
    lateinit var iv3Chevron7: ImageView

    lateinit var iv4Chevron1: ImageView
    lateinit var iv4Chevron2: ImageView
    lateinit var iv4Chevron3: ImageView
    lateinit var iv4Chevron4: ImageView
    lateinit var iv4Chevron5: ImageView
    lateinit var iv4Chevron6: ImageView
    lateinit var iv4Chevron7: ImageView

    /**
     * Binds every view and sets the rights-dependent visibility. setPresenter comes first so that
     * presenter() is available to the save handler wired later in initListeners.
     */
    override fun initViews() {
        setPresenter(ControllerSettingsPresenter())

        // btnDelete and btnSave are then aliased as deleteButton and saveButton, so both names
        // reach the same buttons.
        btnDelete = requireView().findViewById(R.id.btnDelete)
        btnSave = requireView().findViewById(R.id.btnSave)
        deleteButton = btnDelete
        saveButton = btnSave
        backButton = requireView().findViewById(R.id.btnBack)

        ivChevron1 = requireView().findViewById(R.id.imgChevron1)
        ivChevron2 = requireView().findViewById(R.id.imgChevron2)
        ivChevron3 = requireView().findViewById(R.id.imgChevron3)
        titleText = requireView().findViewById(R.id.tvTitle)
        nameTitleText = requireView().findViewById(R.id.tvNameTitle)
        infoText = requireView().findViewById(R.id.tvInfo)
        displacementText = requireView().findViewById(R.id.tvDisplacement)
        nameText = requireView().findViewById(R.id.tvName)
        customizationText = requireView().findViewById(R.id.tvCustomization)

        nameLayout = requireView().findViewById(R.id.rlName)
        customizationLayout = requireView().findViewById(R.id.rlCustomization)
        infoLayout = requireView().findViewById(R.id.rlInfo)
        displacementLayout = requireView().findViewById(R.id.rlDisplacement)

        // The four port containers reuse the same child ids, such as rlDesc and tvDesc. Searching
        // inside each container is what picks the right port's view; a search from requireView()
        // would find the same first match each time.
        portView1 = requireView().findViewById(R.id.portView1)
        descRow1 = portView1.findViewById (R.id.rlDesc)
        mistModeRow1 = portView1.findViewById (R.id.rlMistMode)
        durationRow1 = portView1.findViewById (R.id.rlDuration)
        port1SoilHygrLayout = portView1.findViewById(R.id.rlSoilHygr)
        port1StopIrrHumLayout = portView1.findViewById(R.id.rlStopIrrHum)
        port1StartIrrHumLayout = portView1.findViewById(R.id.rlStartIrrHum)
        port1WaterCorrectionLayout = portView1.findViewById(R.id.rlWaterCorrection)
        port1DescText = portView1.findViewById (R.id.tvDesc)
        port1DurationText = portView1.findViewById (R.id.tvDuration)
        port1StationText = portView1.findViewById (R.id.tvStation)
        port1MistModeText = portView1.findViewById(R.id.tvMistMode)
        port1SoilHygrText = portView1.findViewById(R.id.tvSoilHygr)
        port1WaterCorrectionTitle = portView1.findViewById(R.id.tvWaterCorrectionTitle)
        port1StopIrrHumText = portView1.findViewById(R.id.tvStopIrrHum)
        port1StartIrrHumText = portView1.findViewById(R.id.tvStartIrrHum)
        port1DescTitle = portView1.findViewById(R.id.tvDescTitle)
        port1MistModeTitle = portView1.findViewById(R.id.tvMistModeTitle)
        port1DurationTitle = portView1.findViewById(R.id.tvDurationTitle)
        port1SoilHygrTitle = portView1.findViewById(R.id.tvSoilHygrTitle)
        port1StopIrrHumTitle = portView1.findViewById(R.id.tvStopIrrHumTitle)
        port1StartIrrHumTitle = portView1.findViewById(R.id.tvStartIrrHumTitle)

        portView2 = requireView().findViewById(R.id.portView2)
        descRow2 = portView2.findViewById (R.id.rlDesc)
        mistModeRow2 = portView2.findViewById (R.id.rlMistMode)
        durationRow2 = portView2.findViewById (R.id.rlDuration)
        port2SoilHygrLayout = portView2.findViewById(R.id.rlSoilHygr)
        port2StopIrrHumLayout = portView2.findViewById(R.id.rlStopIrrHum)
        port2StartIrrHumLayout = portView2.findViewById(R.id.rlStartIrrHum)
        port2WaterCorrectionLayout = portView2.findViewById(R.id.rlWaterCorrection)
        port2DescText = portView2.findViewById (R.id.tvDesc)
        port2DurationText = portView2.findViewById (R.id.tvDuration)
        port2StationText = portView2.findViewById (R.id.tvStation)
        port2MistModeText = portView2.findViewById(R.id.tvMistMode)
        port2SoilHygrText = portView2.findViewById(R.id.tvSoilHygr)
        port2WaterCorrectionTitle = portView2.findViewById(R.id.tvWaterCorrectionTitle)
        port2StopIrrHumText = portView2.findViewById(R.id.tvStopIrrHum)
        port2StartIrrHumText = portView2.findViewById(R.id.tvStartIrrHum)
        port2DescTitle = portView2.findViewById(R.id.tvDescTitle)
        port2MistModeTitle = portView2.findViewById(R.id.tvMistModeTitle)
        port2DurationTitle = portView2.findViewById(R.id.tvDurationTitle)
        port2SoilHygrTitle = portView2.findViewById(R.id.tvSoilHygrTitle)
        port2StopIrrHumTitle = portView2.findViewById(R.id.tvStopIrrHumTitle)
        port2StartIrrHumTitle = portView2.findViewById(R.id.tvStartIrrHumTitle)

        portView3 = requireView().findViewById(R.id.portView3)
        // Port 3 rows are kept only as locals, so no field and no click handler refer to them.
        val descRow3 = portView3.findViewById<RelativeLayout>(R.id.rlDesc)
        val mistModeRow3 = portView3.findViewById<RelativeLayout>(R.id.rlMistMode)
        val durationRow3 = portView3.findViewById<RelativeLayout>(R.id.rlDuration)
        val port3SoilHygrLayout = portView3.findViewById<RelativeLayout>(R.id.rlSoilHygr)
        port3StopIrrHumLayout = portView3.findViewById(R.id.rlStopIrrHum)
        port3StartIrrHumLayout = portView3.findViewById(R.id.rlStartIrrHum)
        val port3WaterCorrectionLayout = portView3.findViewById<RelativeLayout>(R.id.rlWaterCorrection)
        port3DescText = portView3.findViewById (R.id.tvDesc)
        port3DurationText = portView3.findViewById (R.id.tvDuration)
        port3StationText = portView3.findViewById (R.id.tvStation)
        port3MistModeText = portView3.findViewById(R.id.tvMistMode)
        port3SoilHygrText = portView3.findViewById(R.id.tvSoilHygr)
        port3WaterCorrectionTitle = portView3.findViewById(R.id.tvWaterCorrectionTitle)
        port3StopIrrHumText = portView3.findViewById(R.id.tvStopIrrHum)
        port3StartIrrHumText = portView3.findViewById(R.id.tvStartIrrHum)
        port3DescTitle = portView3.findViewById(R.id.tvDescTitle)
        port3MistModeTitle = portView3.findViewById(R.id.tvMistModeTitle)
        port3DurationTitle = portView3.findViewById(R.id.tvDurationTitle)
        port3SoilHygrTitle = portView3.findViewById(R.id.tvSoilHygrTitle)
        port3StopIrrHumTitle = portView3.findViewById(R.id.tvStopIrrHumTitle)
        port3StartIrrHumTitle = portView3.findViewById(R.id.tvStartIrrHumTitle)

        portView4 = requireView().findViewById(R.id.portView4)
        val descRow4 = portView4.findViewById<RelativeLayout>(R.id.rlDesc)
        val mistModeRow4 = portView4.findViewById<RelativeLayout>(R.id.rlMistMode)
        val durationRow4 = portView4.findViewById<RelativeLayout>(R.id.rlDuration)
        val port4SoilHygrLayout = portView4.findViewById<RelativeLayout>(R.id.rlSoilHygr)
        port4StopIrrHumLayout = portView4.findViewById(R.id.rlStopIrrHum)
        port4StartIrrHumLayout = portView4.findViewById(R.id.rlStartIrrHum)
        val port4WaterCorrectionLayout = portView4.findViewById<RelativeLayout>(R.id.rlWaterCorrection)
        port4DescText = portView4.findViewById (R.id.tvDesc)
        port4DurationText = portView4.findViewById (R.id.tvDuration)
        port4StationText = portView4.findViewById (R.id.tvStation)
        port4MistModeText = portView4.findViewById(R.id.tvMistMode)
        port4SoilHygrText = portView4.findViewById(R.id.tvSoilHygr)
        port4WaterCorrectionTitle = portView4.findViewById(R.id.tvWaterCorrectionTitle)
        port4StopIrrHumText = portView4.findViewById(R.id.tvStopIrrHum)
        port4StartIrrHumText = portView4.findViewById(R.id.tvStartIrrHum)
        port4DescTitle = portView4.findViewById(R.id.tvDescTitle)
        port4MistModeTitle = portView4.findViewById(R.id.tvMistModeTitle)
        port4DurationTitle = portView4.findViewById(R.id.tvDurationTitle)
        port4SoilHygrTitle = portView4.findViewById(R.id.tvSoilHygrTitle)
        port4StopIrrHumTitle = portView4.findViewById(R.id.tvStopIrrHumTitle)
        port4StartIrrHumTitle = portView4.findViewById(R.id.tvStartIrrHumTitle)

        iv1Chevron1 = portView1.findViewById (R.id.ivChevron1)
        iv1Chevron2 = portView1.findViewById (R.id.ivChevron2)
        iv1Chevron3 = portView1.findViewById (R.id.ivChevron3)
        iv1Chevron4 = portView1.findViewById (R.id.ivChevron4)
        iv1Chevron5 = portView1.findViewById (R.id.ivChevron5)
        iv1Chevron6 = portView1.findViewById (R.id.ivChevron6)
        iv1Chevron7 = portView1.findViewById (R.id.ivChevron7)

        iv2Chevron1 = portView2.findViewById (R.id.ivChevron1)
        iv2Chevron2 = portView2.findViewById (R.id.ivChevron2)
        iv2Chevron3 = portView2.findViewById (R.id.ivChevron3)
        iv2Chevron4 = portView2.findViewById (R.id.ivChevron4)
        iv2Chevron5 = portView2.findViewById (R.id.ivChevron5)
        iv2Chevron6 = portView2.findViewById (R.id.ivChevron6)
        iv2Chevron7 = portView2.findViewById (R.id.ivChevron7)

        iv3Chevron1 = portView3.findViewById (R.id.ivChevron1)
        iv3Chevron2 = portView3.findViewById (R.id.ivChevron2)
        iv3Chevron3 = portView3.findViewById (R.id.ivChevron3)
        iv3Chevron4 = portView3.findViewById (R.id.ivChevron4)
        iv3Chevron5 = portView3.findViewById (R.id.ivChevron5)
        iv3Chevron6 = portView3.findViewById (R.id.ivChevron6)
        iv3Chevron7 = portView3.findViewById (R.id.ivChevron7)

        iv4Chevron1 = portView4.findViewById (R.id.ivChevron1)
        iv4Chevron2 = portView4.findViewById (R.id.ivChevron2)
        iv4Chevron3 = portView4.findViewById (R.id.ivChevron3)
        iv4Chevron4 = portView4.findViewById (R.id.ivChevron4)
        iv4Chevron5 = portView4.findViewById (R.id.ivChevron5)
        iv4Chevron6 = portView4.findViewById (R.id.ivChevron6)
        iv4Chevron7 = portView4.findViewById (R.id.ivChevron7)

        // Fills the port*View fields that refreshUi uses for visibility.
        port1View = portView1
        port2View = portView2
        port3View = portView3
        port4View = portView4

        // Points the tv* fields at the views just found, so onResume writes titles into the same
        // objects.
        tvTitle = titleText
        tvNameTitle = nameTitleText
        tvCustomization = customizationText
        tvInfo = infoText
        tvDisplacement = displacementText
        tvDesc1Title = port1DescTitle
        tvDesc2Title = port2DescTitle
        tvDesc3Title = port3DescTitle
        tvDesc4Title = port4DescTitle
        tvMistMode1Title = port1MistModeTitle
        tvMistMode2Title = port2MistModeTitle
        tvMistMode3Title = port3MistModeTitle
        tvMistMode4Title = port4MistModeTitle
        tvDuration1Title = port1DurationTitle
        tvDuration2Title = port2DurationTitle
        tvDuration3Title = port3DurationTitle
        tvDuration4Title = port4DurationTitle
        tvSoilHygr1Title = port1SoilHygrTitle
        tvSoilHygr2Title = port2SoilHygrTitle
        tvSoilHygr3Title = port3SoilHygrTitle
        tvSoilHygr4Title = port4SoilHygrTitle
        tvStopIrrHum1Title = port1StopIrrHumTitle
        tvStopIrrHum2Title = port2StopIrrHumTitle
        tvStopIrrHum3Title = port3StopIrrHumTitle
        tvStopIrrHum4Title = port4StopIrrHumTitle
        tvStartIrrHum1Title = port1StartIrrHumTitle
        tvStartIrrHum2Title = port2StartIrrHumTitle
        tvStartIrrHum3Title = port3StartIrrHumTitle
        tvStartIrrHum4Title = port4StartIrrHumTitle
        tvWaterCorrection1Title = port1WaterCorrectionTitle
        tvWaterCorrection2Title = port2WaterCorrectionTitle
        tvWaterCorrection3Title = port3WaterCorrectionTitle
        tvWaterCorrection4Title = port4WaterCorrectionTitle

        // Tints the delete icon with theme color 1. SRC_IN keeps the icon's shape and replaces its
        // color.
        val color = ThemeColors.getColor(fragmentContext(), 1)
        btnDelete.colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)

        // Editing controls are shown only to the home owner or a member with right code 1
        val isOwner = Business.mHome?.owner==1
        val isRight =  Business.mHome?.rightCode == 1
        if(!(isOwner || isRight)) {
            // INVISIBLE rather than GONE keeps each hidden button or chevron's space, so the rows
            // keep the same layout for both kinds of user.
            btnDelete.visibility = View.INVISIBLE
            btnSave.visibility = View.INVISIBLE
            ivChevron1.visibility = View.INVISIBLE
            ivChevron2.visibility = View.INVISIBLE
            ivChevron3.visibility = View.INVISIBLE
            iv1Chevron1.visibility = View.INVISIBLE
            iv1Chevron2.visibility = View.INVISIBLE
            iv1Chevron3.visibility = View.INVISIBLE
            iv1Chevron4.visibility = View.INVISIBLE
            iv1Chevron5.visibility = View.INVISIBLE
            iv1Chevron6.visibility = View.INVISIBLE
            iv1Chevron7.visibility = View.INVISIBLE
            iv2Chevron1.visibility = View.INVISIBLE
            iv2Chevron2.visibility = View.INVISIBLE
            iv2Chevron2.visibility = View.INVISIBLE
            iv2Chevron3.visibility = View.INVISIBLE
            iv2Chevron4.visibility = View.INVISIBLE
            iv2Chevron5.visibility = View.INVISIBLE
            iv2Chevron6.visibility = View.INVISIBLE
            iv2Chevron7.visibility = View.INVISIBLE
            iv3Chevron1.visibility = View.INVISIBLE
            iv3Chevron2.visibility = View.INVISIBLE
            iv3Chevron3.visibility = View.INVISIBLE
            iv3Chevron4.visibility = View.INVISIBLE
            iv3Chevron5.visibility = View.INVISIBLE
            iv3Chevron6.visibility = View.INVISIBLE
            iv3Chevron7.visibility = View.INVISIBLE
            iv4Chevron1.visibility = View.INVISIBLE
            iv4Chevron2.visibility = View.INVISIBLE
            iv4Chevron3.visibility = View.INVISIBLE
            iv4Chevron4.visibility = View.INVISIBLE
            iv4Chevron5.visibility = View.INVISIBLE
            iv4Chevron6.visibility = View.INVISIBLE
            iv4Chevron7.visibility = View.INVISIBLE
        } else {
            // Users with rights see the delete and save buttons and every chevron, including those
            // of port views that refreshUi hides.
            btnDelete.visibility = View.VISIBLE
            btnSave.visibility = View.VISIBLE
            ivChevron1.visibility = View.VISIBLE
            ivChevron2.visibility = View.VISIBLE
            ivChevron3.visibility = View.VISIBLE
            iv1Chevron1.visibility = View.VISIBLE
            iv1Chevron2.visibility = View.VISIBLE
            iv1Chevron3.visibility = View.VISIBLE
            iv1Chevron4.visibility = View.VISIBLE
            iv1Chevron5.visibility = View.VISIBLE
            iv1Chevron6.visibility = View.VISIBLE
            iv1Chevron7.visibility = View.VISIBLE
            iv2Chevron1.visibility = View.VISIBLE
            iv2Chevron2.visibility = View.VISIBLE
            iv2Chevron2.visibility = View.VISIBLE
            iv2Chevron3.visibility = View.VISIBLE
            iv2Chevron4.visibility = View.VISIBLE
            iv2Chevron5.visibility = View.VISIBLE
            iv2Chevron6.visibility = View.VISIBLE
            iv2Chevron7.visibility = View.VISIBLE
            iv3Chevron1.visibility = View.VISIBLE
            iv3Chevron2.visibility = View.VISIBLE
            iv3Chevron3.visibility = View.VISIBLE
            iv3Chevron4.visibility = View.VISIBLE
            iv3Chevron5.visibility = View.VISIBLE
            iv3Chevron6.visibility = View.VISIBLE
            iv3Chevron7.visibility = View.VISIBLE
            iv4Chevron1.visibility = View.VISIBLE
            iv4Chevron2.visibility = View.VISIBLE
            iv4Chevron3.visibility = View.VISIBLE
            iv4Chevron4.visibility = View.VISIBLE
            iv4Chevron5.visibility = View.VISIBLE
            iv4Chevron6.visibility = View.VISIBLE
            iv4Chevron7.visibility = View.VISIBLE
        }

    }

    companion object {
        /**
         * Request code constant kept in the companion; the shown code never reads it.
         */
        const val REQUEST_CODE = 0
    }

  // Shows one row per port of the current device and fills each row with that port's parameters.
  fun refreshUi() {
    // Cleared first, so a redraw marks the screen as current even if it returns early for devices
    // with fewer ports.
    needsRefresh = false
    nameText.text = currentDevice?.name ?: ""
    // Chooses which port containers are shown. A portNum of null, 0 or above 4 matches no branch,
    // so the visibility set in the layout stays.
    when (currentDevice?.portNum) {
      1 -> {
        port1View.visibility = View.VISIBLE
        port2View.visibility = View.GONE
        port3View.visibility = View.GONE
        port4View.visibility = View.GONE
        // A single-port device shows no station label.
        port1StationText.text = ""
      }
      
      2 -> {
        port1View.visibility = View.VISIBLE
        port2View.visibility = View.VISIBLE
        port3View.visibility = View.GONE
        port4View.visibility = View.GONE
        // A two-port device labels its ports left and right, and both labels get a fixed height of
        // 30 dp.
        ViewUtilsKt.setTextFromResult(TextManager.TextLookup, StringKey.CONTROLLER_VALVE_LEFT, port1StationText)
        port2StationText.text = TextManager.TextLookup.getText(StringKey.CONTROLLER_VALVE_RIGHT)
        port1StationText.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            DensityUtils.dpToPx(requireContext(), 30)
        )
        port2StationText.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            DensityUtils.dpToPx(requireContext(), 30)
        )
      }
      
      // For three or four ports only the label heights are set here; their texts are not assigned.
      3 -> {
        port1View.visibility = View.VISIBLE
        port2View.visibility = View.VISIBLE
        port3View.visibility = View.VISIBLE
        port4View.visibility = View.GONE
        port1StationText.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            DensityUtils.dpToPx(requireContext(), 30)
        )
        port2StationText.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            DensityUtils.dpToPx(requireContext(), 30)
        )
        port3StationText.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            DensityUtils.dpToPx(requireContext(), 30)
        )
      }
      
      4 -> {
        port1View.visibility = View.VISIBLE
        port2View.visibility = View.VISIBLE
        port3View.visibility = View.VISIBLE
        port4View.visibility = View.VISIBLE
        port1StationText.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            DensityUtils.dpToPx(requireContext(), 30)
        )
        port2StationText.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            DensityUtils.dpToPx(requireContext(), 30)
        )
        port3StationText.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            DensityUtils.dpToPx(requireContext(), 30)
        )
        port4StationText.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            DensityUtils.dpToPx(requireContext(), 30)
        )
      }
    }

    // A missing or unparsable string becomes a default ControllerPortParam, so the fields below
    // always have values.
    val portParam = ControllerPortParam.getPortParam(currentDevice?.getPortParamByPort(1) ?: "")?: ControllerPortParam()
    Logger.debug(logTag, "portParam1:$portParam")
    // getDescByPort(1) is used when non-null; otherwise customerModel, then model.
    port1DescText.text =
        currentDevice?.getDescByPort(1) ?: (currentDevice?.customerModel
            ?: (currentDevice?.model))
    port1MistModeText.text = portParam.mistModeParam
    port1DurationText.text = portParam.durationParam
    // soilDevice 0 means no sensor is bound to this port.
    val isSoilDeviceEmptyPort1 = portParam.soilDevice == 0
    
    // Without a sensor, both humidity rows are hidden and the sensor text shows "none".
    if (isSoilDeviceEmptyPort1) {
      port1StopIrrHumLayout.visibility = View.GONE
      port1StartIrrHumLayout.visibility = View.GONE
      port1SoilHygrText.text = TextManager.TextLookup.getText(StringKey.CONTROLLER_SETTINGS_NONE)
    } else {
      port1StopIrrHumLayout.visibility = View.VISIBLE
      // The start-humidity row appears only on devices whose newPortParam is true. The
      // stop-humidity row only needs a bound sensor.
      if (currentDevice?.newPortParam == true) {
        port1StartIrrHumLayout.visibility = View.VISIBLE
      } else {
        port1StartIrrHumLayout.visibility = View.GONE
      }
      // Shows the bound sensor's displayName, which is null and leaves the text empty if the
      // sub-device is no longer found.
      port1SoilHygrText.text =
          Business.getSubDevice(deviceId, portParam.soilDevice)?.displayName
    }

    // Example: breakHumidityValue 35 shows "35%", while 0 or a negative value shows the disabled
    // text.
    port1StopIrrHumText.text =
        if (portParam.breakHumidityValue > 0) "${portParam.breakHumidityValue}%" else TextManager.TextLookup.getText(
            StringKey.DEVICE_DISABLE
        )
    // The status text comes from the device object, not from the parsed port parameter.
    port1StartIrrHumText.text =
        currentDevice?.getLowHumidityIrrStatusByPort(1)

    // Stops after port 1 for one-port devices, or when portNum is null (treated as 0).
    if ((currentDevice?.portNum ?: 0) <= 1) {
      return
    }
    
    // Port 2 is filled with the same rules as port 1.
    val portParam2 = ControllerPortParam.getPortParam(currentDevice?.getPortParamByPort(2) ?: "")?: ControllerPortParam()
    Logger.debug(logTag, "portParam2:$portParam2")
    port2DescText.text =
        currentDevice?.getDescByPort(2) ?: (currentDevice?.customerModel
            ?: (currentDevice?.model))
    port2MistModeText.text = portParam2.mistModeParam
    port2DurationText.text = portParam2.durationParam
    val isSoilDeviceEmptyPort2 = portParam2.soilDevice == 0
    
    if (isSoilDeviceEmptyPort2) {
      port2StopIrrHumLayout.visibility = View.GONE
      port2StartIrrHumLayout.visibility = View.GONE
      port2SoilHygrText.text = TextManager.TextLookup.getText(StringKey.CONTROLLER_SETTINGS_NONE)
    } else {
      port2StopIrrHumLayout.visibility = View.VISIBLE
      if (currentDevice?.newPortParam == true) {
        port2StartIrrHumLayout.visibility = View.VISIBLE
      } else {
        port2StartIrrHumLayout.visibility = View.GONE
      }
      port2SoilHygrText.text = Business.getSubDevice(deviceId, portParam2.soilDevice)?.displayName
    }

    port2StopIrrHumText.text =
        if (portParam2.breakHumidityValue > 0) "${portParam2.breakHumidityValue}%" else TextManager.TextLookup.getText(
            StringKey.DEVICE_DISABLE
        )
    port2StartIrrHumText.text =
        currentDevice?.getLowHumidityIrrStatusByPort(2)

    // Stops after port 2 unless the device has at least three ports.
    if ((currentDevice?.portNum ?: 0) <= 2) {
      return
    }
    
    // Port 3 uses the same rules but writes no debug log.
    val portParam3 = ControllerPortParam.getPortParam(currentDevice?.getPortParamByPort(3) ?: "")?: ControllerPortParam()
    port3DescText.text =
        currentDevice?.getDescByPort(3) ?: (currentDevice?.customerModel
            ?: (currentDevice?.model))
    port3MistModeText.text = portParam3.mistModeParam
    port3DurationText.text = portParam3.durationParam
    val isSoilDeviceEmptyPort3 = portParam3.soilDevice == 0
    
    if (isSoilDeviceEmptyPort3) {
      port3StopIrrHumLayout.visibility = View.GONE
      port3StartIrrHumLayout.visibility = View.GONE
      port3SoilHygrText.text = TextManager.TextLookup.getText(StringKey.CONTROLLER_SETTINGS_NONE)
    } else {
      port3StopIrrHumLayout.visibility = View.VISIBLE
      if (currentDevice?.newPortParam == true) {
        port3StartIrrHumLayout.visibility = View.VISIBLE
      } else {
        port3StartIrrHumLayout.visibility = View.GONE
      }
      port3SoilHygrText.text = Business.getSubDevice(deviceId, portParam3.soilDevice)?.displayName
    }

    port3StopIrrHumText.text =
        if (portParam3.breakHumidityValue > 0) "${portParam3.breakHumidityValue}%" else TextManager.TextLookup.getText(
            StringKey.DEVICE_DISABLE
        )
    port3StartIrrHumText.text =
        currentDevice?.getLowHumidityIrrStatusByPort(3)

    // Stops after port 3 unless the device has four or more ports.
    if ((currentDevice?.portNum ?: 0) <= 3) {
      return
    }
    
    // Port 4 is filled with the same rules, but its container is shown only when portNum is
    // exactly 4.
    val portParam4 = ControllerPortParam.getPortParam(currentDevice?.getPortParamByPort(4) ?: "")?: ControllerPortParam()
    port4DescText.text =
        currentDevice?.getDescByPort(4) ?: (currentDevice?.customerModel
            ?: (currentDevice?.model))
    port4MistModeText.text = portParam4.mistModeParam
    port4DurationText.text = portParam4.durationParam
    val isSoilDeviceEmptyPort4 = portParam4.soilDevice == 0
    
    if (isSoilDeviceEmptyPort4) {
      port4StopIrrHumLayout.visibility = View.GONE
      port4StartIrrHumLayout.visibility = View.GONE
      port4SoilHygrText.text = TextManager.TextLookup.getText(StringKey.CONTROLLER_SETTINGS_NONE)
    } else {
      port4StopIrrHumLayout.visibility = View.VISIBLE
      if (currentDevice?.newPortParam == true) {
        port4StartIrrHumLayout.visibility = View.VISIBLE
      } else {
        port4StartIrrHumLayout.visibility = View.GONE
      }
      port4SoilHygrText.text = Business.getSubDevice(deviceId, portParam4.soilDevice)?.displayName
    }

    port4StopIrrHumText.text =
        if (portParam4.breakHumidityValue > 0) "${portParam4.breakHumidityValue}%" else TextManager.TextLookup.getText(
            StringKey.DEVICE_DISABLE
        )
    port4StartIrrHumText.text =
        currentDevice?.getLowHumidityIrrStatusByPort(4)
  }

    override fun onViewReady() {
    }

    /**
     * Presenter callback that simply delegates to loadData.
     */
    override fun reload() {
        loadData()
    }

    // Closes the activity hosting this fragment, if it is still attached
    override fun finishHostActivity() {
        ActivityUtils.findActivity(this)?.finish()
    }

    /**
     * Presenter callback that empties itemCache; it is also run when the view is destroyed.
     */
    override fun clearCache() {
        itemCache.clear()
    }

    /**
     * Layout inflated for this fragment. It must contain every id bound in initViews.
     */
    override fun getLayoutId() = R.layout.fragment_controller_setting

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops cached entries together with the views, so a recreated view starts with an empty
        // cache.
        clearCache()
    }
}
