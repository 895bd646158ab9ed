/*
 * Connects a React Native screen to native device work, screens and settings. JavaScript calls the
 * @ReactMethod functions, which do one of three things. They start native activities or fragments
 * through intents. They post EventMsg objects to "BleService" over MessageBus, with an
 * EventMsgListener that reports back through a JavaScript Callback. Or they make HTTP calls whose
 * results come back through CallbackObserver. All mutable state lives on the host RnActivity
 * (bleUtils, wifiUtils, upgradeHelper, loadingDialog2, wifiSsidCallback, the loading view), so
 * these calls act on that one activity. Each loading indicator is shown with showLoading before
 * the work starts and hidden in its result handler.
 */
package com.lorrotor.homgar.rn.modules

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import events.MessageBus
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.ServiceGenerator
import com.lorrotor.homgar.api.http.configuration
import com.lorrotor.homgar.api.http.exception.ApiException
import com.lorrotor.homgar.api.http.response.base.Optional
import com.lorrotor.homgar.base.HomGarBaseActivity
import com.lorrotor.homgar.bean.AddDeviceConfigBean
import com.lorrotor.homgar.bean.BleDeviceEventBean
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.bean.RnUrlData
import com.lorrotor.homgar.bean.UrlData
import com.lorrotor.homgar.constant.ProductModel
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.ui.activity.ChartWebActivity
import com.lorrotor.homgar.ui.activity.CommonWebActivity
import com.lorrotor.homgar.ui.activity.DeviceActivity
import com.lorrotor.homgar.ui.activity.FragmentActivity
import com.lorrotor.homgar.ui.activity.RnActivity
import com.lorrotor.homgar.ui.activity.SmartConfigActivity
import com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode.AddMainDeviceApFragment
import com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode.AddMainDeviceApWifiFragment
import com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode.AddMainDeviceFragment
import com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode.AddMainDeviceStepFragment
import com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode.AddMainDeviceWifiFragment
import com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode.AddSubBleDeviceStepFragment
import com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode.AddSubDeviceStepFragment
import com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode.ChooseRealDeviceFragment
import com.lorrotor.homgar.ui.fragment.device.DeviceEventFragment
import com.lorrotor.homgar.ui.fragment.device.DisplacementDeviceFragment
import com.lorrotor.homgar.ui.fragment.device.HTV124B.BleControllerFirmwareFragment
import com.lorrotor.homgar.ui.fragment.device.Plan801CalendarFragment
import com.lorrotor.homgar.ui.fragment.GoogleMapFragment
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import com.lorrotor.homgar.utils.GlobalModelUtils
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableNativeMap
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.qmuiteam.qmui.arch.QMUIFragmentActivity
import helper.BundleUtils
import app.dialog.MiscUtils
import compat.PermissionCompat
import app.device.ParamCallbackConsumer
import app.dialog.DeviceSelectDialog
import app.operate.DismissLoadingTask
import app.helpers.AppUtils
import app.async.DeviceHintTask
import listeners.EventMsgListener
import app.drawable.LoadScreen
import navigation.DeviceNavigator
import observer.CallbackObserver
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody
import app.operate.CommandTimeoutTask
import org.json.JSONObject
import permission.PermissionHelper
import rnactions.DeviceSelectListener
import listeners.RnLocationRationaleDialogLambda
import listeners.RnPhotoRationaleDialogLambda
import io.reactivex.disposables.Disposable
import app.dialog.LogUtils
import app.ui.adapter.UtilityHelper
import app.handler.DispatchRunnable
import app.text.DpCodec
import app.text.BleDeviceConnector
import app.text.DismissBleDialogAction
import app.text.Logger
import app.text.BooleanResultConsumer
import app.text.ShowConnectingDialogAction
import app.text.ShowLoadingDialogAction
import text.StringKey
import app.text.TextManager
import app.text.ToastUtil
import app.text.DeviceUpgradeHelper
import app.text.VibratorUtils
import java.text.NumberFormat
import java.util.Locale

/**
 * Native module for the React Native bridge, built with the RnActivity that hosts the React view;
 * most methods read or change that activity's helpers instead of fields of their own.
 */
class OperateModule(private val reactContext: ReactApplicationContext, private val activity: RnActivity) :
    ReactContextBaseJavaModule(reactContext) {

    /**
     * Log tag for this module; getName returns the same text separately.
     */
    private val TAG = "OperateModule"

    @ReactMethod
    fun closeReactRootView() {
        Logger.logError(TAG, "closeReactRootView")
        // Ends the host RnActivity that was passed to the constructor, not whatever
        // reactContext.currentActivity is at the time.
        this.activity.finish()
    }

    /**
     * JavaScript numbers arrive as Double, so the device id is turned back into integer text
     * before it goes into the message.
     */
    @ReactMethod
    fun deleteBleDevice(did: Double) {
        Logger.info(TAG, "deleteBleDevice did=$did")
        // Formats the id as plain digits. For example, did = 12345678.0 gives "12345678", not
        // "12,345,678" or the "1.2345678E7" that Double.toString would give. Locale.US keeps the
        // digits the same whatever the phone's locale is.
        val format = NumberFormat.getInstance(Locale.US)
        format.isGroupingUsed = false
        format.maximumFractionDigits = 0
        // Raised before the delete event is posted, so the flag is already set when the event is
        // handled.
        activity.bleUtils.isDisconnecting = true
        val msg = UtilityHelper.createEventMsg("BleService")
        msg.action = Action.BLE_EVENT_DELETE_DEVICE
        msg.setData1(format.format(did))
        MessageBus.getDefault().post(msg)
    }

    /**
     * Hides the full-screen loader. Then, based on the current main device, it either restarts the
     * BLE connection or hands off to the firmware-upgrade check.
     */
    @ReactMethod
    fun dismissFullScreenLoading() {
        Logger.logError(TAG, "dismissFullScreenLoading")
        LoadScreen.LoadScreenControl.hide()
        // Device lookup and the branch run on the UI thread because both outcomes touch activity
        // helpers and may show UI.
        activity.runOnUiThread {
            val mainDevice = Business.getMainDevice(activity.mid)
            // Devices with modelCode 0 and BLE hubs reconnect the BLE session. Every other device,
            // including a missing one, goes to the upgrade check instead. That check only starts
            // when no upgradeHelper is already set.
            val isBleDevice = mainDevice != null && mainDevice.modelCode == 0
            if (!isBleDevice) {
                val isBleHub = mainDevice != null && mainDevice.pcode == ProductModel.BLE_HUB.pCode
                if (!isBleHub) {
                    if (activity.upgradeHelper == null) {
                        // This code is already on the UI thread, where Activity.runOnUiThread runs
                        // the block at once instead of queueing it.
                        activity.runOnUiThread {
                            dismissFullScreenLoadingForDevice(this, mainDevice)
                        }
                    }
                    return@runOnUiThread
                }
            }
            // Reached only for a main device with modelCode 0 or a BLE hub pcode.
            activity.bleUtils.startConnect()
        }
    }

    /**
     * Hides the host activity's normal loading indicator. It is safe to call from the network and
     * bus callbacks because it posts to the UI thread.
     */
    @ReactMethod
    fun dismissLoading() {
        Logger.logError(TAG, "hideLoading")
        activity.runOnUiThread { activity.hideLoading() }
    }

    @ReactMethod
    fun toast(msg: String) {
        Logger.logError(TAG, "toast")
        ToastUtil.showShortToast(msg)
    }

    /**
     * Turns a numeric API error code into its localized text through TextManager before showing it
     * as a toast.
     */
    @ReactMethod
    fun toastApiErr(code: Int) {
        ToastUtil.showShortToast(TextManager.TextLookup.getErrorCodeText(code))
    }

    /**
     * Fetches the add-device configuration for a product id and passes it to
     * productDistributionSuc. The returned observer can be disposed to drop the pending response.
     */
    private fun productDistribution(pid: Int?, mid: String, addr: Int): Disposable {
        showLoading()
        val observable = ServiceGenerator.createHomgarService(Business.mToken)
            .productDistribution(Business.language, "", pid).configuration()
        val observer = CallbackObserver<Optional<AddDeviceConfigBean>>({ optional ->
            dismissLoading()
            // The Optional is unwrapped without a presence check, so an empty body fails inside
            // the success handler.
            productDistributionSuc(optional.get(), mid, addr)
        }, { e -> onProductDistributionError(e) })
        observable.subscribe(observer)
        return observer
    }

    /**
     * Shared error path for the distribution request. It always hides loading, shows ApiException
     * messages as they are, and logs any other throwable before showing the generic unknown-error
     * text.
     */
    fun onProductDistributionError(e: Throwable) {
            dismissLoading()
            if (e is ApiException) {
                ToastUtil.showShortToast(e.displayMessage)
            } else {
                MiscUtils.logThrowable(e, Logger.instance, TAG)
                UtilityHelper.dispatchResult(TextManager.TextLookup, StringKey.UNKNOWN_ERROR)
            }
    }

    /**
     * Chooses the add-device wizard fragment from the first configuration step and opens it in
     * SmartConfigActivity. addr 0 means the main device itself; any other addr means a sub-device
     * under mid.
     */
    fun productDistributionSuc(addDeviceConfigBean: AddDeviceConfigBean, mid: String, addr: Int) {
        // steps must not be empty; productGroupDistribution checks this before calling in.
        val step = addDeviceConfigBean.steps[0]
        val mainDevice = Business.getMainDevice(mid)
        if (addr == 0) {
            // Maps the step's flag text to a main-device wizard. An unknown flag gives null.
            val fragmentClass = when (step.flag) {
                "normal" -> AddMainDeviceStepFragment::class.java
                "ap_wifi" -> AddMainDeviceApWifiFragment::class.java
                "smart_config" -> AddMainDeviceFragment::class.java
                "ap_config" -> AddMainDeviceApFragment::class.java
                "wifi" -> AddMainDeviceWifiFragment::class.java
                else -> null
            }
            // With an unrecognized flag nothing is started and no error is shown.
            if (fragmentClass != null) {
                val bundle = BundleUtils.bundleWithInt("add_device_branch", 1)
                BundleUtils.putStepAndConfig(step, bundle, "add_device_step", "add_device_config", addDeviceConfigBean)
                bundle.putBoolean("need_filter", true)
                val intent = QMUIFragmentActivity.intentOf(
                    reactContext,
                    SmartConfigActivity::class.java,
                    fragmentClass,
                    bundle
                )
                (reactContext.currentActivity as? HomGarBaseActivity)?.startActivity(intent)
            }
        } else {
            // The sub-device may be absent; only the main device decides whether a screen opens.
            val subDevice = Business.getSubDevice(mid, addr)
            // If the main device is missing, neither wizard opens.
            if (mainDevice != null) {
                val bundle = BundleUtils.bundleWithInt("add_device_branch", 1)
                BundleUtils.putStepAndConfig(step, bundle, "add_device_step", "add_device_config", addDeviceConfigBean)
                // "0" is sent as the device id when no sub-device exists at that address.
                bundle.putString("device_id", subDevice?.did ?: "0")
                // A main device with modelCode 0 gets the BLE sub-device wizard, which takes no
                // MID or iot_id. Every other model gets the generic wizard with both.
                val fragmentClass = if (mainDevice.modelCode == 0) {
                    AddSubBleDeviceStepFragment::class.java
                } else {
                    bundle.putString("MID", mainDevice.mid)
                    bundle.putString("iot_id", mainDevice.iotId)
                    AddSubDeviceStepFragment::class.java
                }
                val intent = QMUIFragmentActivity.intentOf(
                    reactContext,
                    SmartConfigActivity::class.java,
                    fragmentClass,
                    bundle
                )
                (reactContext.currentActivity as? HomGarBaseActivity)?.startActivity(intent)
            }
        }
    }

    /**
     * Requests the grouped configuration for a product code. It swaps the model fields for the
     * product found by groupCode, then reuses productDistributionSuc. A missing groupCode, an
     * unknown group or an empty step list ends quietly after loading is hidden.
     */
    private fun productGroupDistribution(code: String, modelCode: Int, mid: String, addr: Int): Disposable {
        showLoading()
        val observable = ServiceGenerator.createHomgarService(Business.mToken)
            .productGroupDistribution(Business.language, code).configuration()
        val observer = CallbackObserver<Optional<AddDeviceConfigBean>>({ optional ->
            dismissLoading()
            val bean = optional.get()
            val groupCode = bean.groupCode
            if (groupCode != null) {
                val model = GlobalModelUtils.findProductByGroupCode(groupCode)
                if (model != null) {
                    // Replace the model info with the grouped product while keeping the old model code
                    val replaceBean = bean.copy(
                        modelCode = model.modelCode,
                        model = model.model,
                        displayModel = model.displayModel,
                        otherModelCode = modelCode.toString()
                    )
                    // The replaced bean keeps the previous model code as text; for example,
                    // modelCode 42 becomes otherModelCode "42". The emptiness check protects the
                    // steps[0] read in productDistributionSuc.
                    if (replaceBean.steps.isNotEmpty()) {
                        productDistributionSuc(replaceBean, mid, addr)
                    }
                }
            }
        }, { e ->
            dismissLoading()
            // Same error handling as onProductDistributionError, written inline.
            if (e is ApiException) {
                ToastUtil.showShortToast(e.displayMessage)
            } else {
                MiscUtils.logThrowable(e, Logger.instance, TAG)
                UtilityHelper.dispatchResult(TextManager.TextLookup, StringKey.UNKNOWN_ERROR)
            }
        })
        observable.subscribe(observer)
        return observer
    }

    /**
     * Sends a control code to a sub-device, or to the main device when no sub-device matches addr.
     * It answers JavaScript with a map of "code" and "msg": 0 means success, 99 means a generic
     * failure, and a positive protocol error code is passed through unchanged.
     */
    @ReactMethod
    fun connectWifiCheck(
        mid: Int,
        addr: Int,
        port: Int,
        code: String,
        checkBleStatus: Int,
        callback: Callback
    ) {
        // The integer mid is used as the iot id text for both lookups.
        val iotId = mid.toString()
        val subDevice = Business.getSubDevice(iotId, addr.toString())
        var subAddr: Int? = null
        // Chooses the target's did: the sub-device at addr if there is one, else the main device.
        // If neither exists, JavaScript gets an error at once and nothing is posted.
        val did = if (subDevice == null) {
            val mainDevice = Business.getMainDevice(iotId)
            if (mainDevice == null) {
                val map = WritableNativeMap().apply {
                    putInt("code", 99)
                    putString("msg", TextManager.TextLookup.getText(StringKey.ADD_DEVICE_ERR_UNKNOWN))
                }
                callback.invoke(map)
                return
            }
            mainDevice.did
        } else {
            subAddr = subDevice.addr
            subDevice.did
        }
        val msg = UtilityHelper.createEventMsg("BleService")
        // Uses the same bus action as executeControlCode, but data3 is always false, so this
        // command never carries a timer event.
        msg.action = Action.BLE_EVENT_SEND_CONTROL_RN
        msg.setData1(did)
        msg.setData2(code)
        msg.setData3(false)
        msg.setData5(checkBleStatus)
        // The listener is the only path back to JavaScript; the bus delivers the outcome to one of
        // its four methods.
        msg.listener = object : EventMsgListener {
            override fun onTimeout() {
                Logger.logError(TAG, "executeControlCode onOvertime")
                val map = WritableNativeMap().apply {
                    putInt("code", 99)
                    putString("msg", TextManager.TextLookup.getText(StringKey.COMMAND_SENT_TIMEOUT_HINT))
                }
                callback.invoke(map)
            }

            override fun onError(code: DpCodec.OrderCode, errorCode: Int) {
                val map = WritableNativeMap().apply {
                    // Offline, data, power and frequent-operation failures all become code 99,
                    // each with its own localized message.
                    when (code) {
                        DpCodec.OrderCode.NO_SUB_DEVICE -> {
                            putInt("code", 99)
                            putString("msg", TextManager.TextLookup.getText(StringKey.DEVICE_OFFLINE))
                        }
                        DpCodec.OrderCode.NO_CONNECTED -> {
                            putInt("code", 99)
                            putString("msg", TextManager.TextLookup.getText(StringKey.DEVICE_OFFLINE))
                        }
                        DpCodec.OrderCode.DATA_ERROR -> {
                            putInt("code", 99)
                            putString("msg", TextManager.TextLookup.getText(StringKey.UNKNOWN_ERROR))
                        }
                        DpCodec.OrderCode.AGREEMENT_ERROR -> {
                            // Example: errorCode 5 gives code 5 and the add-device error text for
                            // 5. errorCode 0 gives code 99 and the unknown-error text.
                            if (errorCode > 0) {
                                putInt("code", errorCode)
                                putString("msg", TextManager.TextLookup.getAddDeviceErrText(errorCode))
                            } else {
                                putInt("code", 99)
                                putString("msg", TextManager.TextLookup.getText(StringKey.UNKNOWN_ERROR))
                            }
                        }
                        DpCodec.OrderCode.NO_POWER -> {
                            putInt("code", 99)
                            putString("msg", TextManager.TextLookup.getText(StringKey.CONTROLLER_NO_POWER))
                        }
                        DpCodec.OrderCode.FREQUENT_OPERATION -> {
                            putInt("code", 99)
                            putString("msg", TextManager.TextLookup.getText(StringKey.ADD_DEVICE_ERR_UNKNOWN))
                        }
                        else -> {
                        }
                    }
                }
                // For an OrderCode not listed above, the map is empty, so JavaScript gets neither
                // "code" nor "msg".
                callback.invoke(map)
            }

            override fun onOvertime() {
                Logger.logError(TAG, "executeControlCode onOvertime")
                val map = WritableNativeMap().apply {
                    putInt("code", 99)
                    putString("msg", TextManager.TextLookup.getText(StringKey.COMMAND_SENT_TIMEOUT_HINT))
                }
                callback.invoke(map)
            }

            override fun onSuccess(status: String, isAppSend: Boolean) {
                val map = WritableNativeMap().apply {
                    putInt("code", 0)
                    putString("msg", "")
                }
                callback.invoke(map)
                // The extra device hint is shown only when isAppSend is true; JavaScript is told
                // of success either way.
                if (isAppSend) {
                    activity.runOnUiThread(DeviceHintTask(1))
                }
            }
        }
        MessageBus.getDefault().post(msg)
    }

    /**
     * Internal pages open in CommonWebActivity with the relative path and title key. Any other
     * path is parsed as a URI and handed to the system ACTION_VIEW handler. Nothing starts unless
     * the current activity is a HomGarBaseActivity.
     */
    @ReactMethod
    fun openWebPage(isInternal: Boolean, titleKey: String, path: String) {
        if (isInternal) {
            val info = "openWebPage==${titleKey}${path}$isInternal"
            Logger.debug(TAG, info)
            val intent = Intent(currentActivity, CommonWebActivity::class.java).apply {
                putExtra("relativePath", path)
                putExtra("titleKey", titleKey)
            }
            (currentActivity as? HomGarBaseActivity)?.startActivity(intent)
        } else {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(path)).apply {
                action = Intent.ACTION_VIEW
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            (currentActivity as? HomGarBaseActivity)?.startActivity(intent)
        }
    }

    @ReactMethod
    fun openPrefsWIFI() {
        // Marked before the system Wi-Fi settings open, so wifiUtils knows the network may change
        // while the app is away.
        activity.wifiUtils.wifiUpdating = true
        val intent = Intent(Settings.ACTION_WIFI_SETTINGS).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        (currentActivity as? HomGarBaseActivity)?.startActivity(intent)
    }

    @ReactMethod
    fun getCurrentSsid() {
        val wifiUtils = activity.wifiUtils
        // Sets the pending flag before the permission check, so the SSID read happens once
        // permissions are settled. No SSID is returned to JavaScript from this call.
        wifiUtils.pendingWifiSettings = true
        wifiUtils.checkPermissions()
    }

    /**
     * Checks a permission group and calls back true once it is granted. type 0 checks
     * storagePermissions and type 1 checks cameraPermissions; any other type only stores the
     * callback. JavaScript is never called with false.
     */
    @ReactMethod
    fun requestPerm(type: Int, callback: Callback) {
        Logger.logError(TAG, "requestPerm permType:${type}")
        // Stored on the activity so a grant that arrives after the settings dialog can still reach
        // this JavaScript callback.
        activity.wifiSsidCallback = object : (Boolean) -> Unit {
            override fun invoke(perm: Boolean) {
                if (perm) {
                    Logger.logError(TAG, "requestPerm callback true")
                    callback.invoke(true)
                }
            }
        }
        if (type == 0) {
            val result = activity.hostContext.let {
                var b = true
                // The loop stops at the first permission not granted. An empty permission list
                // counts as granted.
                for (str in activity.storagePermissions) {
                    if (PermissionCompat.checkPermission(it, str) != PackageManager.PERMISSION_GRANTED) {
                        b = false
                        break
                    }
                }
                b
            }
            if (result) {
                activity.wifiSsidCallback?.invoke(true)
            } else {
                val dialogBuilder = HintDialog.DialogBuilder(activity.hostContext)
                // The dialog cannot be cancelled, so it stays until its button is used; that
                // button runs the rationale lambda for the host activity.
                dialogBuilder.dialog.setCancelable(false)
                MiscUtils.showHintDialog(
                    TextManager.TextLookup,
                    StringKey.ANDROID_GET_ALBUM_PERM_HINT,
                    dialogBuilder
                )
                dialogBuilder.setConfirmListener(
                    TextManager.TextLookup.getText(StringKey.BUTTON_SETTINGS_TEXT),
                    RnLocationRationaleDialogLambda(activity)
                )
                dialogBuilder.fitHintGravity(false).show()
            }
        } else if (type == 1) {
            // Same all-granted test as above, applied to the camera permission list.
            val result = activity.hostContext.let {
                var b = true
                for (str in activity.cameraPermissions) {
                    if (PermissionCompat.checkPermission(it, str) != PackageManager.PERMISSION_GRANTED) {
                        b = false
                        break
                    }
                }
                b
            }
            if (result) {
                activity.wifiSsidCallback?.invoke(true)
            } else {
                val builder = HintDialog.DialogBuilder(activity.hostContext)
                builder.dialog.setCancelable(false)
                MiscUtils.showHintDialog(
                    TextManager.TextLookup,
                    StringKey.ANDROID_GET_ALBUM_PERM_COMMON_HINT,
                    builder
                )
                builder.setConfirmListener(
                    TextManager.TextLookup.getText(StringKey.BUTTON_SETTINGS_TEXT),
                    RnPhotoRationaleDialogLambda(activity)
                )
                builder.fitHintGravity(false).show()
            }
        }
    }

    @ReactMethod
    fun vibrate() {
        VibratorUtils.vibrate2(reactContext)
    }

    /**
     * Starts replacing a device, but only for a home owner (owner == 1) or a user with rightCode
     * 1; anyone else gets no response at all.
     */
    @ReactMethod
    fun openDeviceDisplaceView(id: Double, addr: Int, pCode: Double) {
        Logger.logError(TAG, "openDeviceDisplaceView")
        // The Double id is cut to a whole number first; 12345.0 becomes "12345".
        val iotId = id.toLong().toString()
        val mainDevice = Business.getMainDevice(iotId)
        val isHomeAdmin =
            Business.mHome?.owner != null && Business.mHome?.owner == 1
        val isRoomAdmin = Business.mHome?.rightCode != null && Business.mHome?.rightCode == 1
        if (isHomeAdmin.not() && isRoomAdmin.not()) {
            return
        }
        if (addr != 0) {
            //子设备替换
            val subDevice = Business.getSubDevice(iotId, addr)
            // A missing sub-device searches with modelCode 0; the null check after it then stops
            // before any request is made.
            val model = GlobalModelUtils.findChildProductByModelCode(subDevice?.modelCode ?: 0)
            if (model != null) {
                // A child product without a code ends the call without any feedback.
                val code = model.code ?: return
                if (subDevice == null) {
                    return
                }
                productGroupDistribution(
                    code,
                    subDevice.modelCode,
                    iotId,
                    addr
                )
            }
        } else {
            // For the main device, the displacement screen gets the MID and iot_id, with an empty
            // iot_id when the device is unknown.
            val bundle = Bundle()
            bundle.putString("MID", iotId)
            bundle.putString("iot_id", mainDevice?.iotId ?: "")
            val intent = QMUIFragmentActivity.intentOf(
                reactContext,
                SmartConfigActivity::class.java,
                DisplacementDeviceFragment::class.java,
                bundle
            )
            (reactContext.currentActivity as? HomGarBaseActivity)?.startActivity(intent)
        }
    }

    /**
     * Opens the native page for a main device (addr 0) or for a sub-device. The page is chosen by
     * DeviceNavigator from the device's model and, for sub-devices, its pcode.
     */
    @ReactMethod
    fun openDeviceView(mid: Double, addr: Int, port: Int) {
        Logger.logError(TAG, "openDeviceView")
        val iotId = mid.toLong().toString()
        if (addr == 0) {
            val mainDevice = Business.getMainDevice(iotId)
            val bundle = Bundle().apply {
                putString("MID", iotId)
            }
            // Without a current activity, or without a known device, no page opens.
            val id = reactContext.currentActivity ?: return
            if (mainDevice == null) {
                return
            }
            DeviceNavigator.openMainDevicePage(
                id,
                iotId,
                mainDevice.modelCode,
                bundle
            )
        } else {
            val subDevice = Business.getSubDevice(iotId, addr)
            // Example: mid 100 and addr 3 give "100_3" when port is 0, and "100_3_2" when port is
            // 2.
            val deviceId =
                if (port == 0) "${iotId}_${addr}" else "${iotId}_${addr}_${port}"
            val bundle = Bundle().apply {
                putString("id", deviceId)
                // pCode goes into the bundle only when the sub-device is known and has one.
                subDevice?.pcode?.let { putInt("pCode", it) }
            }
            val id = reactContext.currentActivity ?: return
            if (subDevice != null) {
                DeviceNavigator.openSubDevicePage(
                    id,
                    subDevice.pcode,
                    subDevice.modelCode,
                    bundle
                )
            }
        }
    }

    /**
     * Shows a device-select dialog for the main device's sub-devices. The dialog is kept in
     * activity.loadingDialog2, which replaces any earlier one.
     */
    @ReactMethod
    fun openChildDeviceManageDialog(mid: Double, iotId: String) {
        activity.runOnUiThread {
            val deviceMid = mid.toLong().toString()
            val activity = activity
            val mainDevice = Business.getMainDevice(deviceMid)
            val mainDevicePanel = Business.getMainDevicePanel(Business.deviceList, mid.toLong().toString())
            // The list is copied so that removing an entry below does not change the device's own
            // subDevices.
            val subDevices  = mainDevice?.subDevices?.let {
                ArrayList(it)
            } ?: arrayListOf()
            // The first sub-device entry is left out of the dialog; an empty list is left as it
            // is.
            if (subDevices.size >= 1) {
                subDevices.removeAt(0)
            }
            // Any existing loading dialog, showing or not, is disposed of before the new
            // one is stored in the same field.
            if (activity.loadingDialog2 != null) {
                activity.loadingDialog2?.dismiss()
                activity.loadingDialog2 = null
            }
            // The confirm listener gets the main device, its panel and the mid, so choices in the
            // dialog act on this device.
            val builder = DeviceSelectDialog.Builder(activity)
            builder.dialog.mid = mid.toLong().toString()
            builder.dialog.confirmListener = DeviceSelectListener(mainDevice, activity, mainDevicePanel, mid.toLong().toString())
            val dialog = builder.build()
            activity.loadingDialog2 = dialog
            // Devices are loaded before the dialog is shown; a null build result skips both steps.
            dialog?.reloadDevices()
            activity.loadingDialog2?.show()
        }
    }

    /**
     * Records which React screen is visible. On "SettingsScreen" it shows the BLE connecting or
     * loading dialog unless the device already counts as connected. On any other screen it closes
     * that dialog when the device is busy.
     */
    @ReactMethod
    fun setCurrentPage(page: String) {
        val bleSessionHelper = activity.bleUtils
        bleSessionHelper.currentScreen = page
        if (page == "SettingsScreen") {
            // The main device's pcode, or 0 if the device is missing, decides the check. For a
            // non-target model it looks at the sub-device stored under bleUtils.port; otherwise it
            // looks at the main device panel.
            val isConnected = if (!BleDeviceConnector.isTargetModel(Business.getMainDevice(bleSessionHelper.mid)?.pcode ?: 0)) {
                val subDevice = Business.getSubDevice(bleSessionHelper.mid, bleSessionHelper.port)
                if (subDevice == null) {
                    false
                } else {
                    // mid and portNumber are read with !!, so a known sub-device must have both
                    // set.
                    val subDevicePanel =
                        Business.getSubDevicePanel(Business.deviceList, subDevice.mid!!, subDevice.addr, subDevice.portNumber!!.toInt(), 0)
                    val isOnline = if (subDevicePanel == null) {
                        false
                    } else {
                        Logger.logError(
                            bleSessionHelper.logTag,
                            "isConnOnline=${subDevicePanel.isConnType}"
                        )
                        // isConnType 3 is the only value treated as online; a finished session
                        // also counts as connected.
                        subDevicePanel.isConnType == 3
                    }
                    bleSessionHelper.isFinished || isOnline
                }
            } else {
                val mainDevicePanel =
                    Business.getMainDevicePanel(Business.deviceList, bleSessionHelper.mid)
                // Example: isFinished false and panel isConnType 2 gives not connected, so a
                // dialog is shown.
                bleSessionHelper.isFinished || (mainDevicePanel != null && mainDevicePanel.isConnType == 3)
            }
            if (isConnected.not()) {
                bleSessionHelper.connectingUtils?.run {
                    // A cancelled connection shows the loading dialog; otherwise the connecting
                    // dialog is shown. Both are shown only through the permission check.
                    if (canceled) PermissionHelper.checkPermissions(context, ShowLoadingDialogAction(this)) else {
                        PermissionHelper.checkPermissions(context, ShowConnectingDialogAction(this))
                    }
                }
            }
        } else if (!bleSessionHelper.isDeviceFree()) {
            // Runs only when bleUtils reports the device is not free and a connectingUtils exists.
            bleSessionHelper.connectingUtils?.run {
                PermissionHelper.checkPermissions(context, DismissBleDialogAction(this))
            }
        }
    }

    /**
     * Parses dataJson as a list of RnUrlData and converts each entry to a parcelable UrlData, with
     * mid turned into text. It then opens ChartWebActivity with the list, the MID and the addr.
     */
    @ReactMethod
    fun openDeviceRecord(mid: Double, addr: Int, dataJson: String) {
        Logger.logError(TAG, "MID:${mid}, addr:${addr}, dataJson:${dataJson}")
        val iotId = mid.toLong().toString()
        // TypeToken keeps the generic element type, so Gson builds RnUrlData objects instead of
        // maps.
        val tempList: ArrayList<RnUrlData> = Gson().fromJson(dataJson, object :
            TypeToken<ArrayList<RnUrlData>>() {}.type)
        val datas = arrayListOf<UrlData>()
        for (urlData in tempList) {
            datas.add(
                UrlData(
                    urlData.dname,
                    urlData.mid.toString(),
                    urlData.addr,
                    urlData.port
                )
            )
        }
        val bundle = Bundle().apply {
            putString("MID", iotId)
            putInt("addr", addr)
            putParcelableArrayList("data", datas)
        }
        // The whole bundle travels as one nested "data" extra, not as separate intent extras.
        val i = Intent(reactContext, ChartWebActivity::class.java)
        i.putExtra("data", bundle)
        (reactContext.currentActivity as? HomGarBaseActivity)?.startActivity(i)
    }

    /**
     * Opens the device event list. Numeric ids that arrive as Double are cut to whole-number text,
     * so sid 7.0 becomes "7".
     */
    @ReactMethod
    fun openEventRecord(mid: Double, addr: Int, port: Int, sid: Double, eventCode: Int) {
        val bundle = Bundle().apply {
            putString("MID", mid.toLong().toString())
            putInt("addr", addr)
            putInt("port", port)
            putString("SID", sid.toLong().toString())
            putInt("eventCode", eventCode)
        }
        val intent = QMUIFragmentActivity.intentOf(
            reactContext,
            DeviceActivity::class.java,
            DeviceEventFragment::class.java,
            bundle
        )
        (reactContext.currentActivity as? HomGarBaseActivity)?.startActivity(intent)
    }

    /**
     * Posts the host activity's showLoading to the UI thread, so it can be called from bridge or
     * network threads.
     */
    @ReactMethod
    fun showLoading() {
        Logger.logError(TAG, "showLoading")
        activity.runOnUiThread(activity::showLoading)
    }

    /**
     * Opens the screen for choosing a real device to add as a child of this main device.
     */
    @ReactMethod
    fun openAddChildDeviceView(mid: Double, iotId: String) {
        Logger.logError(TAG, "openAddChildDeviceView")
        val deviceMid = mid.toLong().toString()
        val bundle = Bundle().apply {
            putString("MID", deviceMid)
            putString("iot_id", iotId)
        }
        val intent = QMUIFragmentActivity.intentOf(
            reactContext,
            SmartConfigActivity::class.java,
            ChooseRealDeviceFragment::class.java,
            bundle
        )
        (reactContext.currentActivity as? HomGarBaseActivity)?.startActivity(intent)
    }

    /**
     * Writes log lines from JavaScript under the caller's own tag, at error level.
     */
    @ReactMethod
    fun log(tag: String, msg: String) {
        Logger.logError(tag, msg)
    }

    @ReactMethod
    fun updateBleDeviceFirmware(port: Int) {
        //启动原生蓝牙升级代码
        val bundle = Bundle().apply {
            // The target comes from the host activity's mid and addr, not from the call's
            // arguments.
            putString("MID", activity.mid)
            putInt("addr", activity.addr)
        }
        val intent = QMUIFragmentActivity.intentOf(
            activity,
            DeviceActivity::class.java,
            BleControllerFirmwareFragment::class.java,
            bundle
        )
        // Started from the host activity itself, so unlike other screens it does not depend on
        // currentActivity being a HomGarBaseActivity.
        activity.startActivity(intent)
    }

    /**
     * Saves a parameter string for a sub-device, or for the main device when none matches addr. It
     * sends a JSON body through bleUtils.client and calls back true or false. If neither device
     * exists it returns false at once, without loading or a request.
     */
    @ReactMethod
    fun saveDeviceParam(iotId: Int, addr: Int, param: String, callback: Callback) {
        val device = Business.getSubDevice(iotId.toString(), addr.toString())
        //主机
        if (device == null) {
            val mainDevice = Business.getMainDevice(iotId.toString()) ?: kotlin.run {
                callback.invoke(false)
                return
            }
            showLoading()
            val bleSessionHelper = activity.bleUtils
            // Both outcomes go through onResult, which hides loading and calls JavaScript on the
            // UI thread; the message argument is not passed on.
            val onResult: (success: Boolean, msg: String) -> Unit = { success, msg ->
                activity.runOnUiThread {
                    dismissLoading()
                    callback.invoke(success)
                }
            }
            // Body for the main device: {"mid": ..., "param": ...}.
            val json: JSONObject = JSONObject().apply {
                put("mid", mainDevice.mid)
                put("param", param)
            }
            val body = json.toString().toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())
            val observable = bleSessionHelper.client.setDevice(body).configuration()
            // The success consumer also gets the device, the param and bleUtils.
            val onError = BooleanResultConsumer(onResult, 1)
            val onSuccess = ParamCallbackConsumer(mainDevice, param, bleSessionHelper, onResult, 2)
            observable.subscribe(CallbackObserver(onSuccess, onError))
        } else {
            showLoading()
            val bleSessionHelper = activity.bleUtils
            val onResult: (success: Boolean, msg: String) -> Unit = { success, msg ->
                activity.runOnUiThread {
                    activity.hideLoading()
                    callback.invoke(success)
                }
            }
            val json: JSONObject = JSONObject().apply {
                // The sub-device body adds the sub-device's sid to mid and param and is sent to
                // setSubDevice.
                put("sid", device.sid)
                put("mid", device.mid)
                put("param", param)
            }
            val body = json.toString().toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())
            val observable = bleSessionHelper.client.setSubDevice(body).configuration()
            val onError = BooleanResultConsumer(onResult, 0)
            val onSuccess = ParamCallbackConsumer(device, param, bleSessionHelper, onResult, 1)
            observable.subscribe(CallbackObserver(onSuccess, onError))
        }
    }

    /**
     * Sends a control code over BLE to a sub-device, or to the main device as a fallback. It can
     * attach a timer event, and on success it stores the returned port status. JavaScript gets
     * only true or false.
     */
    @ReactMethod
    fun executeControlCode(
        iotId: Int,
        addr: Int,
        port: Int,
        code: String,
        isTimer: Boolean,
        eventParams: ReadableMap,
        callback: Callback,
    ) {
        // Codes of two characters or fewer are refused before any lookup; "0a" fails and "0a01"
        // goes on.
        if (code.length <= 2) {
            callback.invoke(false)
            return
        }
        val mId = iotId.toString()
        var deviceAddr: Int? = null
        // When a sub-device matches, its addr is kept for the status update; a main-device target
        // later stores status under addr 0.
        val subDevice = Business.getSubDevice(mId, addr.toString())
        val did = if (subDevice == null) {
            val mainDevice = Business.getMainDevice(mId)
            if (mainDevice == null) {
                callback.invoke(false)
                return
            }
            mainDevice.did
        } else {
            deviceAddr = subDevice.addr
            subDevice.did
        }
        // Loading appears only after all early exits, so those exits never leave it showing.
        showLoading()
        val msg = EventMsg()
        msg.target = "BleService"
        msg.action = Action.BLE_EVENT_SEND_CONTROL_RN
        msg.setData1(did)
        msg.setData2(code)
        // The timer flag goes into data3, and a timer event into data4 only when isTimer is true.
        msg.setData3(isTimer)
        if (isTimer) {
            // When isTimer is true, eventParams must contain code, addr and port.
            val eventName = eventParams.getInt("code")
            val eventAddr = eventParams.getInt("addr")
            var param = eventParams.getString("param") ?: ""
            val port = eventParams.getInt("port")
            // Replaces "[uid]" with the UID length as two lowercase hex digits, followed by the
            // UID. A 10-character UID gives "0a" plus the UID; a 26-character one gives "1a".
            val allLen = String.format("%02x", Business.UID.length)
            param = param.replace("[uid]", allLen + Business.UID)
            // The event row gets the home id, the mid, the did (empty when null), the addr text,
            // the event addr and code, the port and the filled-in param.
            val eventEntity = BleDeviceEventBean(
                0,
                AppUtils.getHomeId(Business),
                mId,
                did ?: "",
                addr.toString(),
                eventAddr,
                eventName,
                "",
                port,
                param
            )
            msg.setData4(eventEntity)
        }
        msg.listener = object : EventMsgListener {
            // On timeout a timeout task also runs on the UI thread before false is returned.
            override fun onTimeout() {
                Logger.logError(TAG, "executeControlCode onOvertime")
                dismissLoading()
                activity.runOnUiThread(CommandTimeoutTask())
                callback.invoke(false)
            }

            override fun onError(code: DpCodec.OrderCode, errorCode: Int) {
                // Loading is not dismissed here. Error display and the callback are handed to
                // DispatchRunnable on the UI thread.
                activity.runOnUiThread(
                    DispatchRunnable(
                        this@OperateModule,
                        code,
                        callback,
                        2
                    )
                )
            }

            // Unlike onTimeout, this path shows no timeout task; it only hides loading and returns
            // false.
            override fun onOvertime() {
                Logger.logError(TAG, "executeControlCode onOvertime")
                dismissLoading()
                callback.invoke(false)
            }

            override fun onSuccess(status: String, isAppSend: Boolean) {
                LogUtils.logConcatenated("executeControlCode status=", status, Logger.instance, TAG)
                // Here port is the method argument; the port read from eventParams only exists
                // inside the timer block. The status is stored with the current time in
                // milliseconds.
                Business.setSubDevicePortStatus(
                    mId,
                    deviceAddr ?: 0,
                    port,
                    status,
                    System.currentTimeMillis(),
                    0L
                )
                // Loading is hidden only after the status is stored, then JavaScript gets true.
                dismissLoading()
                callback.invoke(true)
                if (isAppSend) {
                    activity.runOnUiThread(DeviceHintTask(1))
                }
            }
        }
        MessageBus.getDefault().post(msg)
    }

    /**
     * Name under which React Native exposes these methods to JavaScript, as
     * NativeModules.OperateModule.
     */
    override fun getName(): String {
        return "OperateModule"
    }

    /**
     * Holds helpers that take the module as an explicit argument.
     */
    companion object {
        /**
         * Starts the firmware upgrade check for the host activity's device, but only when its main
         * device panel exists and isTakeOn is true. It shows a success toast when the upgrade
         * callback runs, except for a BLE main device (modelCode 0) when addr is not 0.
         */
        fun dismissFullScreenLoadingForDevice(
            operateModule: OperateModule,
            mainDevice: MainDevice?
        ) {
            val panel = Business.getMainDevicePanel(Business.deviceList, operateModule.activity.mid)
            // Returning here leaves upgradeHelper null, so a later dismissFullScreenLoading can
            // try again.
            if (panel == null || !panel.isTakeOn) {
                return
            }
            // upgradeHelper is assigned before the check starts, so a later
            // dismissFullScreenLoading sees it non-null and does not start a second upgrade check.
            operateModule.activity.upgradeHelper = DeviceUpgradeHelper()
            val activity = operateModule.activity
            activity.upgradeHelper!!.startUpgrade(
                activity.mid,
                activity.addr,
                activity
            ) {
                // Example: addr 2 under a device with modelCode 0 gives no toast; addr 0 always
                // gives the toast.
                if (operateModule.activity.addr != 0) {
                    val isBleDevice = mainDevice != null && mainDevice.modelCode == 0
                    if (!isBleDevice) {
                        MiscUtils.showToast(TextManager.TextLookup, StringKey.GATEWAY_SETTINGS_DO_UPDATE_SUC)
                    }
                } else {
                    MiscUtils.showToast(TextManager.TextLookup, StringKey.GATEWAY_SETTINGS_DO_UPDATE_SUC)
                }
            }
        }
    }

    /**
     * Opens the map screen at the setting home's stored coordinates; homeId is not used to pick
     * the home.
     */
    @ReactMethod
    fun openHomeLocation(homeId: Double) {
        // Stored values are divided by 1e6; lat 31230416 becomes 31.230416. If the home, lat or
        // lon is missing, both values become 0.0.
        val latitude = (Business.mSettingHome?.let { home -> if (home.lat != null && home.lon != null) home.lat!! / 1e6 else 0.0 }) ?: 0.0
        val longitude = (Business.mSettingHome?.let { home -> if (home.lat != null && home.lon != null) home.lon!! / 1e6
        else 0.0 } ) ?: 0.0

        val intent = QMUIFragmentActivity.intentOf(
            reactContext,
            FragmentActivity::class.java,
            GoogleMapFragment::class.java,
            Bundle().apply {
                putDouble("latitude", latitude)
                putDouble("longitude", longitude)
                putBoolean("from_rn", true)
            }
        )
        (reactContext.currentActivity as? HomGarBaseActivity)?.startActivity(intent)
    }

    /**
     * Opens the plan calendar for one device port, with mid cut to whole-number text.
     */
    @ReactMethod
    fun openPlanCalendar(mid: Double, addr: Int, port: Int, namegroup: Double) {
        val bundle = Bundle().apply {
            putString("MID", mid.toLong().toString())
            putInt("addr", addr)
            putInt("port", port)
        }
        val intent = QMUIFragmentActivity.intentOf(
            reactContext,
            DeviceActivity::class.java,
            Plan801CalendarFragment::class.java,
            bundle
        )
        (reactContext.currentActivity as? HomGarBaseActivity)?.startActivity(intent)
    }
}
