/*
 * Hosts a React Native screen for one device. onCreate reads the device key (mid, addr, port) from
 * the intent's "data" bundle and maps the device's pcode and model codes to a bundle name. It then
 * builds a ReactInstanceManager that loads "<model>_Android.jsBundle" and starts the root view
 * with a Bundle of launch props. If no pcode or model is found, the activity finishes before any
 * React setup. EventBus messages and the Wi-Fi helper's SSID reach JavaScript through emitJsEvent,
 * which works only after onReactContextInitialized has stored the context. Lifecycle and
 * back-press calls go to the React instance, and onDestroy tears down the instance, then the BLE
 * scan and connection, then the Wi-Fi observers.
 */
package com.lorrotor.homgar.ui.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.lorrotor.homgar.HomgarApp
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseRnActivity
import com.lorrotor.homgar.constant.ProductModel
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.utils.network.NetWorkMonitorManager
import com.facebook.react.ReactRootView
import com.facebook.react.bridge.JSBundleLoader
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.UiThreadUtil
import com.facebook.react.common.LifecycleState
import com.facebook.react.modules.core.DeviceEventManagerModule
import app.device.link.DispatchRunnable
import app.dialog.DeviceSelectDialog
import app.drawable.LoadScreen
import app.text.BleDeviceConnector
import app.text.DismissBleDialogsAction
import app.text.DeviceUpgradeHelper
import app.text.Logger
import app.text.WifiLocationPermissionHelper
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import rn.ActivityReactPackage
import bundles.ChildViews
import permission.PermissionHelper
import app.util.ColorUtils
import java.util.ArrayList
import java.util.Locale

import com.facebook.react.PackageList
import com.facebook.react.ReactInstanceEventListener
import com.facebook.react.ReactInstanceManager
import com.facebook.react.ReactPackage
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler
import com.facebook.react.shell.MainReactPackage
import com.horcrux.svg.SvgPackage
import com.swmansion.rnscreens.RNScreensPackage
import com.reactnative.ivpusic.imagepicker.PickerPackage
import com.reactnativecommunity.cameraroll.CameraRollPackage
import app.gradient.LinearGradientPackage
import com.zoontek.rnlocalize.RNLocalizePackage
import com.brentvatne.react.ReactVideoPackage
import com.microsoft.codepush.react.CodePush
import theme.ThemeColors
class RnActivity : BaseRnActivity(), ReactInstanceEventListener, DefaultHardwareBackBtnHandler {
    /**
     * Both helpers are assigned in onCreate before any early finish, so onDestroy and dealEventMsg
     * can read them without a check even when the activity closes on a missing pcode or model.
     */
    lateinit var bleUtils: BleDeviceConnector
    lateinit var wifiUtils: WifiLocationPermissionHelper
    private val apiLevel = 1
    /**
     * Device key parsed in onCreate. addr 0 means the main device and addr > 0 selects a
     * sub-device, both for the pcode lookup and for the "addr" prop, which is left out when addr
     * is 0.
     */
    var mid: String = ""
    var addr: Int = 1
    private var port: Int = 1
    /**
     * Six uppercase hex digits of the theme color, filled in onCreate and passed as the themeColor
     * prop.
     */
    private var themeColor = ""
    private var newDevice = false

    /**
     * Registered in onCreate. The result map is reduced to one Boolean, true only if every
     * requested permission was granted, and that Boolean is handed to wifiSsidCallback if one is
     * set.
     */
    @JvmField var permissionLauncher: ActivityResultLauncher<Array<String>>? = null

    var wifiSsidCallback: ((Boolean) -> Unit)? = null

    var loadingDialog2: DeviceSelectDialog? = null
    var upgradeHelper: DeviceUpgradeHelper? = null

    private var reactRootView: ReactRootView? = null
    private var reactInstanceHolder: ReactInstanceManager? = null
    private var reactContext: ReactContext? = null

    /**
     * Optional start route for the JS app, copied from the intent and passed on unchanged as
     * props; an absent routeParams becomes an empty Bundle.
     */
    private var routeName = ""
    private var routeParams = Bundle()

    /**
     * Permission sets are chosen by SDK level: from API 33 on, READ_MEDIA_IMAGES replaces the
     * external-storage read/write pair.
     */
    @JvmField val storagePermissions: Array<String> = if (Build.VERSION.SDK_INT < 33) {
        arrayOf("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE")
    } else {
        arrayOf("android.permission.READ_MEDIA_IMAGES")
    }

    /**
     * Same SDK split as storagePermissions, with CAMERA added in both branches.
     */
    @JvmField val cameraPermissions: Array<String> = if (Build.VERSION.SDK_INT < 33) {
        arrayOf(
            "android.permission.CAMERA",
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE"
        )
    } else {
        arrayOf("android.permission.CAMERA", "android.permission.READ_MEDIA_IMAGES")
    }

    companion object {
        /**
         * The JS main component the root view starts. No file of the app names it (the shrinker
         * dropped the constant from the call), so it is this activity's own name.
         */
        private const val MAIN_COMPONENT_NAME = "RnActivity"
    }

    /**
     * Messages for target "multi" with one of the two update-status actions, or with the home
     * update, become JS events. Messages for this activity's tag become server-time or
     * bound-sensor events and stop there. Anything else, including "multi" messages with other
     * actions, is posted to the UI thread of the BLE helper's activity as a DispatchRunnable with
     * the value 22.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun dealEventMsg(msg: EventMsg) {
        if (msg.target == "multi") {
            if (msg.action == Action.UPDATE_STATUS_CHANGE || msg.action == Action.UPDATE_STATUS_COMPLETE) {
                emitJsEvent("updateDeviceStatus", "")
                return
            } else if (msg.action == Action.UPDATE_HOME_FRAGMENT) {
                emitJsEvent("updateHome", "")
                return
            }
        } else if (msg.target == tag) {
            if (msg.action == Action.UPDATE_RN_SERVER_TIME_DIFF) {
                // data1 must be a Long for this action or the cast throws; it is sent as a Double,
                // like the serverTimeDiff prop.
                emitJsEvent("updateServerTimeDiff", (msg.data1 as Long).toDouble())
            } else if (msg.action == Action.NOTIFY_RN_BOUND_SENSOR) {
                emitJsEvent("notifyBoundSensor", "")
            }
            return
        }
        val bleConnectingUtils = bleUtils
        bleConnectingUtils.activity.runOnUiThread(DispatchRunnable(bleConnectingUtils, 22, msg))
    }


    /**
     * Stores the context that emitJsEvent needs. This activity is registered as the listener in
     * onCreate right after the instance is built.
     */
    override fun onReactContextInitialized(reactContext: ReactContext) {
        Log.e(tag, "onReactContextInitialized")
        this.reactContext = reactContext
    }

    private fun emitJsEvent(eventStr: String, params: Any?) {
        // Events sent before onReactContextInitialized() stores the context are dropped.
        if (reactContext != null) {
            reactContext!!.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                ?.emit(eventStr, params)
        }
    }

    /**
     * React Native calls this when JS does not handle a back press. It goes straight to the
     * platform default, because this class's own onBackPressed would hand the press back to React.
     */
    override fun invokeDefaultOnBackPressed() {
        super.onBackPressed()
    }

    /**
     * Forwards results to the current React context so native modules see them; nothing is
     * forwarded while no context exists yet.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (this.reactInstanceHolder != null) {
            this.reactInstanceHolder!!.currentReactContext?.onActivityResult(
                this,
                requestCode,
                resultCode,
                data
            )
        }
    }

    /**
     * React gets the press first; before the instance exists the platform handles it.
     */
    override fun onBackPressed() {
        if (this.reactInstanceHolder != null) {
            this.reactInstanceHolder!!.onBackPressed()
        } else {
            super.onBackPressed()
        }
    }

    @SuppressLint("ResourceType")
    override fun onCreate(savedInstanceState: Bundle?) {
        // The saved state is not passed on, so a recreated activity rebuilds its React screen from
        // the intent alone.
        super.onCreate(null)
        LoadScreen.LoadScreenControl.show(this)
        var model: String? = ""
        intent.getBundleExtra("data")?.let {
            // Example: id "1234_5_2" gives mid "1234", addr 5, port 2, and "1234_5" gives port 1.
            // Other part counts keep the defaults (mid "", addr 1, port 1), and a non-numeric addr
            // or port part makes toInt throw.
            val idStr = it.getString("id", "")
            if (idStr.isNotEmpty()) {
                val split = idStr.split("_")
                if (split.size == 2) {
                    mid = split[0]
                    addr = split[1].toInt()
                    port = 1
                } else if (split.size == 3) {
                    mid = split[0]
                    addr = split[1].toInt()
                    port = split[2].toInt()
                }
            } else {
                // Without an id, the MID key names the main device and addr 0 selects it.
                mid = it.getString("MID", "")
                addr = 0
                port = 1
            }


            newDevice = it.getBoolean("new_device")
            routeName = it.getString("routeName", "")
            routeParams = it.getBundle("routeParams") ?: Bundle()

        }

        // Registration happens here because result launchers must be registered before the
        // activity reaches STARTED.
        permissionLauncher =
            registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { permissions ->
                wifiSsidCallback?.invoke(permissions.values.all { it })
            }


        // Each SSID the helper reports is emitted to JS as updateCurrentWiFiSSID.
        wifiUtils = WifiLocationPermissionHelper(this) { ssid ->
            emitJsEvent("updateCurrentWiFiSSID", ssid)
        }


        bleUtils = BleDeviceConnector(this, mid!!, addr)
        val mainDevice = Business.getMainDevice(mid!!)
        val subDevice = Business.getSubDevice(mid!!, addr)
        // addr > 0 takes the sub-device's pcode, otherwise the main device's. A missing device or
        // a pcode of 0 finishes the activity.
        val pCode = if (addr > 0) subDevice?.pcode else mainDevice?.pcode
        if (pCode == null || pCode == 0) {
            Logger.logError(tag, "目标设备pCode为空，无法打开对应bundle")
            this.finish()
            return
        }
        //查找model
        if (pCode in 1..30) {
            if (mainDevice?.modelCode == ProductModel.u!!.modelCode) {
                model = ProductModel.u.model
            } else if (mainDevice?.modelCode == ProductModel.s!!.modelCode || mainDevice?.modelCode == ProductModel.v.modelCode) {
                model = ProductModel.v.model
            } else {
                val subDevice1 = Business.getSubDevice(mid!!, 1)
                val subDeviceModel = subDevice1?.modelCode
                if (subDevice1?.pcode == ProductModel.W.pCode) {
                    model = ProductModel.i.model
                } else if (subDevice1?.pcode == ProductModel.M.pCode && (subDeviceModel == ProductModel.M.modelCode || subDeviceModel == ProductModel.N.modelCode || subDeviceModel == ProductModel.O.modelCode)) {
                    model = ProductModel.M.model
                }
            }


        } else if (pCode == ProductModel.j0.pCode) {
            model = ProductModel.j0.model
        } else if (pCode == ProductModel.k0.pCode) {
            model = ProductModel.k0.model
        } else if (pCode == ProductModel.A.pCode) {
            model = ProductModel.A.model
        } else if (pCode == ProductModel.m0.pCode) {
            model = ProductModel.m0.model
        } else if (pCode == ProductModel.w.pCode || pCode == ProductModel.C.pCode || pCode == ProductModel.G.pCode || pCode == ProductModel.y.pCode || pCode == ProductModel.z.pCode) {
            model = ProductModel.w.model
        } else if (pCode == ProductModel.l0.pCode) {
            // For this pcode, the sub-device's model code picks between two bundles.
            if (subDevice?.modelCode == ProductModel.l0.modelCode) {
                model = ProductModel.l0.model
            } else {
                model = ProductModel.c0.model
            }
        } else if (pCode == ProductModel.H.pCode) {
            model = ProductModel.H.model
        } else if (pCode == ProductModel.n0.pCode) {
            model = ProductModel.n0.model
        } else if (pCode == ProductModel.P.pCode || pCode == ProductModel.Q.pCode) {
            model = ProductModel.P.model
        }



        // model is still empty when no branch matched, for example a pcode in 1..30 whose main
        // device and addr-1 sub-device fit none of the checks.
        if (model!!.isEmpty()) {
            Logger.logError(tag, "目标设备model为空，无法打开对应bundle")
            this.finish()
            return
        }

        // Alpha builds list packages by hand so CodePush can be built with ChildViews' input and
        // output values, and they take the bundle path from CodePush. Other builds use the
        // autolinked PackageList and the asset name only.
        val isAlphaVersion = ChildViews.isAlphaVersion(model)
        if (isAlphaVersion) {
            val packageInput = ChildViews.getPackageInput(model)
            val packageOutput = ChildViews.getPackageOutput()
            val oSAll: MutableList<ReactPackage> = mutableListOf(
                MainReactPackage(),
                CodePush(packageInput, this.applicationContext, false, packageOutput),
                PickerPackage(),
                ReactVideoPackage(),
                LinearGradientPackage(),
                CameraRollPackage(),
                RNLocalizePackage(),
                RNScreensPackage(),
                SvgPackage()
            )

            val reactPackages = ArrayList(oSAll)
            // ActivityReactPackage gets this activity and is added in both branches.
            reactPackages.add(ActivityReactPackage(this))
            this.reactRootView = ReactRootView(this)
            val builder = ReactInstanceManager.builder()
            builder.setApplication(this.application)
            builder.setCurrentActivity(this)
            builder.setBundleAssetName("$model" + "_Android.jsBundle")
            builder.setJSMainModulePath("index")
            builder.addPackages(reactPackages)
            builder.setDefaultHardwareBackBtnHandler(this)
            builder.setUseDeveloperSupport(false)
            builder.setInitialLifecycleState(LifecycleState.RESUMED)

            val testPath = model + "_Android.jsBundle"
            val loader_path: String = CodePush.getJSBundleFile(testPath)
            if (loader_path.startsWith("assets://")) {
                builder.setJSBundleFile(loader_path)
            } else {
                builder.setJSBundleLoader(JSBundleLoader.createFileLoader(loader_path))
            }
            this.reactInstanceHolder = builder.build()

        } else {
            val packageInput = PackageList(this.application).getPackages()
            packageInput.add(ActivityReactPackage(this))
            this.reactRootView = ReactRootView(this)
            val builder = ReactInstanceManager.builder()
            builder.setApplication(this.application)
            builder.setCurrentActivity(this)
            builder.setBundleAssetName("$model" + "_Android.jsBundle")
            builder.setJSMainModulePath("index")
            builder.addPackages(packageInput)
            builder.setDefaultHardwareBackBtnHandler(this)
            builder.setUseDeveloperSupport(false)
            builder.setInitialLifecycleState(LifecycleState.RESUMED)
            this.reactInstanceHolder = builder.build()
        }


        // Registered before startReactApplication so the context-initialized callback that
        // emitJsEvent depends on is received.
        this.reactInstanceHolder?.addReactInstanceEventListener(this)
        var color = ThemeColors.getColor(this, 1)
        // Each channel is written as two hex digits, zero-padded. For example, red 5, green 171
        // and blue 255 give "05abff", uppercased to "05ABFF".
        var hexColor = "${
            Integer.toHexString(Color.red(color)).let { if (it.length == 1) "0$it" else it }
        }${
            Integer.toHexString(Color.green(color)).let { if (it.length == 1) "0$it" else it }
        }${
            Integer.toHexString(Color.blue(color)).let { if (it.length == 1) "0$it" else it }
        }"
        themeColor = hexColor.uppercase(Locale.ENGLISH)
        Logger.logError(tag, "themeColor:${themeColor}")
        var bundle = Bundle();
        bundle.putInt("apiLevel", apiLevel)
        bundle.putDouble("mid", mid.toDouble())
        // For the main device the key is left out, so JS sees no addr rather than 0.
        if (addr != 0) {
            bundle.putInt("addr", addr)
        }
        bundle.putInt("port", port)
        bundle.putString("themeColor", themeColor)
        bundle.putBoolean("newDevice", newDevice)
        bundle.putString("appCode", "1")
        bundle.putString("lang", Business.getLanguage())
        bundle.putString("version", ColorUtils.getVersionName(HomgarApp.getAppContext()))
        bundle.putString("routeName", routeName)
        bundle.putBundle("routeParams", routeParams)
        bundle.putDouble("serverTimeDiff", Business.getApiTimeDiff().toDouble())


        Logger.logError(
            tag,
            "apiLevel: ${apiLevel}, MID: ${mid}, addr: ${addr}, port: ${port}, themeColor: ${themeColor}, newDevice: ${newDevice}, appCode:1, lang:${
                Business.getLanguage()
            }, version:${
                ColorUtils.getVersionName(HomgarApp.getAppContext())
            }"
        )
        // The props bundle becomes the initial props of the main component.
        reactRootView?.startReactApplication(this.reactInstanceHolder, MAIN_COMPONENT_NAME, bundle)

        setContentView(this.reactRootView)
    }


    /**
     * React is torn down in order: unmount the view, drop the listener, report host destroyed,
     * then destroy the instance.
     */
    override fun onDestroy() {
        super.onDestroy()
        loadingDialog2?.dismiss()
        loadingDialog2 = null
        reactRootView?.unmountReactApplication()
        reactInstanceHolder?.removeReactInstanceEventListener(this)
        this.reactInstanceHolder?.onHostDestroy(this)
        this.reactInstanceHolder?.destroy()


        //加上关闭特殊处理
        val bleUtils = this.bleUtils
        // When the main device is a target model, the scan stops and its did is disconnected with
        // 10. Otherwise, with a main-device model code of 0, the sub-device at bleUtils.port is
        // disconnected with 10, or, if none exists and no disconnect is already running, the
        // helper's own did with 0. Any other device, or a missing main device, keeps its link.
        val mainDevice = Business.getMainDevice(bleUtils.mid)
        if (BleDeviceConnector.isTargetModel(mainDevice?.pcode ?: 0)) {
            BleDeviceConnector.stopScan()
            BleDeviceConnector.disconnectDevice(10, mainDevice?.did ?: "")
        } else {
            val subDevice = Business.getSubDevice(bleUtils.mid, bleUtils.port)
            if ((mainDevice?.modelCode == 0) && (subDevice != null)) {
                BleDeviceConnector.stopScan()
                BleDeviceConnector.disconnectDevice(10, subDevice.did)
            } else if ((mainDevice?.modelCode == 0) && (!bleUtils.isDisconnecting)) {
                BleDeviceConnector.stopScan()
                BleDeviceConnector.disconnectDevice(0, bleUtils.did)
            }
        }
        // The scan and pause flags are reset whichever branch ran above.
        bleUtils.isScanning = false
        bleUtils.isPaused = false
        // The dialogs close on the UI thread of the connection's context. The connect thread is interrupted and
        // cleared so a later connect starts fresh.
        bleUtils.connectingUtils?.let { connectingUtils ->
            PermissionHelper.execute(connectingUtils.context, DismissBleDialogsAction(connectingUtils))
            connectingUtils.connectThread?.interrupt()
            connectingUtils.connectThread = null
        }

        // The Wi-Fi helper leaves the network monitor, and its location observer is removed from
        // its own context's content resolver.
        NetWorkMonitorManager.getInstance().unregister(wifiUtils)
        val locationObserver = wifiUtils.locationObserver
        locationObserver.context.contentResolver.unregisterContentObserver(locationObserver)
    }

    /**
     * Pause and resume are forwarded so the React instance follows the host lifecycle.
     */
    override fun onPause() {
        super.onPause()
        reactInstanceHolder?.onHostPause(this)
    }

    override fun onResume() {
        super.onResume()
        reactInstanceHolder?.onHostResume(this, this)

        //重新获取wifi名字
        val helper = wifiUtils
        // The settings flag is only cleared here; an SSID refresh runs only while wifiUpdating is
        // set.
        if (helper.permissionSettingsOpened) {
            helper.permissionSettingsOpened = false
        }
        if (helper.wifiUpdating) {
            helper.checkPermissions()
        }
    }

}
