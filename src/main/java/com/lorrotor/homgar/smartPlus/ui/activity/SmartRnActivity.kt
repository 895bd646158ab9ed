/*
 * Hosts a React Native screen for smart scenes. onCreate builds a ReactInstanceManager, mounts the
 * root view with MAIN_COMPONENT_NAME and initial props, and sets it as the content view. The
 * package list is a fixed set plus CodePush when the smartscene alpha check passes, or the
 * autolinked packages otherwise, with HostModule added in both cases. Once the React context
 * exists it is kept, so home-update events can be emitted to JS. Back presses go to React first,
 * and onDestroy tears the instance down.
 */
package com.lorrotor.homgar.smartPlus.ui.activity

import android.annotation.SuppressLint
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import bundles.ChildViews
import com.lorrotor.homgar.HomgarApp
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseRnActivity
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.facebook.react.PackageList
import com.facebook.react.ReactInstanceEventListener
import com.facebook.react.ReactInstanceManager
import com.facebook.react.ReactPackage
import com.facebook.react.ReactRootView
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext
import com.facebook.react.common.LifecycleState
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.horcrux.svg.SvgPackage
import com.reactnative.ivpusic.imagepicker.PickerPackage
import com.swmansion.rnscreens.RNScreensPackage
import com.learnium.RNDeviceInfo.RNDeviceInfo
import com.reactnativecommunity.cameraroll.CameraRollPackage
import app.gradient.LinearGradientPackage
import helpers.formatVersion
import theme.getThemeColor
import host.HostModule
import app.drawable.LoadScreen.LoadScreenControl
import com.zoontek.rnlocalize.RNLocalizePackage
import com.brentvatne.react.ReactVideoPackage
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import com.microsoft.codepush.react.CodePush
import app.text.Logger
import java.util.Locale

class SmartRnActivity : BaseRnActivity(), ReactInstanceEventListener, DefaultHardwareBackBtnHandler {

    private var rootView: ReactRootView? = null
    private var mReactInstance: ReactInstanceManager? = null
    /**
     * Null until onReactContextInitialized runs and again after onDestroy; events that arrive
     * during those times are dropped by the safe calls.
     */
    private var mReactContext: ReactContext? = null

    /**
     * Null when the intent has no data bundle and -1 when the bundle lacks an id; only other
     * values reach the JS props.
     */
    private var smartSceneId: Int? = null

    /**
     * Runs on the main thread; only multi-mode UPDATE_HOME_FRAGMENT events are forwarded, as an
     * updateHome device event with an empty payload.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun dealEventMsg(msg: EventMsg) {
        if (msg.mode == "multi") {
            if (msg.action == Action.UPDATE_HOME_FRAGMENT) {
                mReactContext?.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                    ?.emit("updateHome", "")
            }
        }
    }

    /**
     * Called by the manager once its React context exists; storing the context is what lets
     * dealEventMsg emit events.
     */
    override fun onReactContextInitialized(reactApplicationContext: ReactContext) {
        Log.e(tag, "onReactContextInitialized")
        mReactContext = reactApplicationContext
    }

    private val apiLevel = 1
    private var themeColor = ""

    override fun onBackPressed() {
        // The manager's onBackPressed returns Unit, so the elvis branch runs only when there is no
        // manager. Otherwise React either sends the press to JS or, with no context, calls
        // invokeDefaultOnBackPressed.
        mReactInstance?.onBackPressed() ?: super.onBackPressed()
    }

    companion object {
        /**
         * The JS main component the root view starts. No file of the app names it (the shrinker
         * dropped the constant from the call), so it is this activity's own name.
         */
        private const val MAIN_COMPONENT_NAME = "SmartRnActivity"
    }

    @SuppressLint("ResourceType")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LoadScreenControl.show(this)
        val bundle = intent.getBundleExtra("data")
        if (bundle != null) {
            smartSceneId = bundle.getInt("id", -1)
        }
        val list = arrayListOf<ReactPackage>() //整个rn的包集合
        if (ChildViews.isAlphaVersion("smartscene")) {
            list.addAll(
                listOf(
                    RNDeviceInfo(),
                    CodePush(
                        ChildViews.getPackageInput("smartscene"),
                        applicationContext,
                        false,
                        ChildViews.getPackageOutput()
                    ),
                    PickerPackage(),
                    ReactVideoPackage(),
                    LinearGradientPackage(),
                    CameraRollPackage(),
                    RNLocalizePackage(),
                    RNScreensPackage(), SvgPackage()
                )
            )
            // HostModule receives this activity in both branches.
            list.add(HostModule(this))
            rootView = ReactRootView(this)
            val reactInstanceHolder = ReactInstanceManager.builder()
            reactInstanceHolder.setApplication(application)
            reactInstanceHolder.setCurrentActivity(this)
            reactInstanceHolder.setBundleAssetName("SmartScene_Android.jsBundle")
            reactInstanceHolder.setJSMainModulePath("index")
            reactInstanceHolder.addPackages(list)
            reactInstanceHolder.setDefaultHardwareBackBtnHandler(this)
            // With developer support off, the bundle is read from a file or asset rather than from
            // a packager.
            reactInstanceHolder.setUseDeveloperSupport(false)
            reactInstanceHolder.setInitialLifecycleState(LifecycleState.RESUMED)
            // The bundle file is resolved by the scene module created above
            // Set after the asset name, so the file from the scene module is loaded instead of the
            // asset.
            reactInstanceHolder.setJSBundleFile(CodePush.getJSBundleFile("SmartScene_Android.jsBundle"))
            mReactInstance = reactInstanceHolder.build()
        } else {
            // The autolinked PackageList set is used here, and no bundle file is set, so the asset
            // SmartScene_Android.jsBundle is loaded.
            list.addAll(PackageList(application).packages)
            list.add(HostModule(this))
            rootView = ReactRootView(this)
            val reactInstanceHolder = ReactInstanceManager.builder()
            reactInstanceHolder.setApplication(application)
            reactInstanceHolder.setCurrentActivity(this)
            reactInstanceHolder.setBundleAssetName("SmartScene_Android.jsBundle")
            reactInstanceHolder.setJSMainModulePath("index")
            reactInstanceHolder.addPackages(list)
            reactInstanceHolder.setDefaultHardwareBackBtnHandler(this)
            reactInstanceHolder.setUseDeveloperSupport(false)
            reactInstanceHolder.setInitialLifecycleState(LifecycleState.RESUMED)
            mReactInstance = reactInstanceHolder.build()
        }
        // Registered before the app starts below, so the context-initialized callback is not
        // missed.
        mReactInstance?.addReactInstanceEventListener(this)
        // Converts the theme color to six uppercase hex digits without a leading sign. The nested
        // pair holds (red to green) to blue, and each channel is padded to two digits; for
        // example, red 10, green 255 and blue 0 give 0a, ff and 00, and then 0AFF00.
        val colorStr =
            getThemeColor(1).run { Color.red(this) to Color.green(this) to Color.blue(this) }
                .run {
                    val red =
                        this.first.first.toString(16).run { if (length == 1) "0$this" else this }
                    val green =
                        this.first.second.toString(16).run { if (length == 1) "0$this" else this }
                    val blue = this.second.toString(16).run { if (length == 1) "0$this" else this }
                    "$red$green$blue".uppercase(Locale.ROOT)
                }
        themeColor = colorStr
        Logger.logError(tag, "themeColor:$themeColor")
        // These are the initial props for the JS app; appCode is always 1, and serverTimeDiff is
        // sent as a double.
        val bundle1 = Bundle()
        bundle1.putInt("apiLevel", apiLevel)
        bundle1.putString("themeColor", themeColor)
        bundle1.putString("appCode", "1")
        bundle1.putString("lang", Business.getLanguage())
        bundle1.putString("version", formatVersion(HomgarApp.getContext()))
        bundle1.putDouble("serverTimeDiff", Business.getApiTimeDiff().toDouble())
        if (smartSceneId != -1 && smartSceneId != null) {
            bundle1.putInt("smartSceneId", smartSceneId!!)
        }
        Logger.logError(
            tag,
            "apiLevel: $apiLevel, themeColor: $themeColor, appCode:1, lang:${Business.getLanguage()}, version:${
                formatVersion(
                    HomgarApp.getContext()
                )
            }"
        )
        // Passing the manager starts loading the bundle in the background; the view renders once
        // the context is ready.
        rootView?.startReactApplication(mReactInstance, MAIN_COMPONENT_NAME, bundle1)
        setContentView(rootView)
    }

    /**
     * Unmounts the view, detaches the listener, tells the manager the host is gone and destroys
     * it. Nulling both fields keeps later events from touching the destroyed context.
     */
    override fun onDestroy() {
        super.onDestroy()
        rootView?.unmountReactApplication()
        mReactInstance?.removeReactInstanceEventListener(this)
        mReactInstance?.onHostDestroy(this)
        mReactInstance?.destroy()
        mReactInstance = null
        mReactContext = null
    }

    /**
     * React calls this when JS does not handle the back press. Calling super skips this class's
     * onBackPressed, which would hand the press back to React.
     */
    override fun invokeDefaultOnBackPressed() {
        super.onBackPressed()
    }
}
