/*
 * Exposes native actions to React Native JavaScript under the module name "OperateModule":
 * logging, toasts, loading indicators, vibration, closing the hosting screen, and opening a map at
 * the saved home location. The show and hide loading calls are posted to the SmartRnActivity's UI
 * thread. The map call builds a fragment-hosting intent and starts it from whichever activity is
 * current.
 */
package com.lorrotor.homgar.rn.modules

import android.content.Intent
import android.os.Bundle
import app.drawable.LoadScreen
import app.text.Logger
import app.text.TextManager
import app.text.ToastUtil
import app.text.VibratorUtils
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.HomGarBaseActivity
import com.lorrotor.homgar.smartPlus.ui.activity.SmartRnActivity
import com.lorrotor.homgar.ui.activity.FragmentActivity
import com.lorrotor.homgar.ui.fragment.GoogleMapFragment
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.qmuiteam.qmui.arch.QMUIFragmentActivity

class SmartOperateModule(private val reactContext: ReactApplicationContext,private val activity: SmartRnActivity) : ReactContextBaseJavaModule(reactContext) {
    private val TAG = "SmartOperateModule"

    /**
     * JavaScript looks the module up by this string, not by the class name or TAG.
     */
    override fun getName(): String {
        return "OperateModule"
    }

    @ReactMethod
    fun log(tag: String, message: String) {
        Logger.logError(tag, message)
    }

    @ReactMethod
    fun toast(msg: String) {
        Logger.logError(TAG, "toast")
        ToastUtil.showShortToast(msg)
    }


    @ReactMethod
    fun showLoading() {
        Logger.logError(TAG, "showLoading")
        // React methods are not called on the main thread, so the UI change is posted to it.
        activity.runOnUiThread { activity.showLoading() }
    }

    @ReactMethod
    fun dismissLoading() {
        Logger.logError(TAG, "hideLoading")
        activity.runOnUiThread { activity.hideLoading() }
    }

    @ReactMethod
    fun dismissFullScreenLoading() {
        Logger.logError(TAG, "dismissFullScreenLoading")
        LoadScreen.LoadScreenControl.hide()
    }

    @ReactMethod
    fun closeReactRootView() {
        Logger.logError(TAG, "closeReactRootView")
        // Finishes the SmartRnActivity given to the constructor, not whatever activity is current.
        activity.finish()
    }

    @ReactMethod
    fun vibrate() {
        VibratorUtils.vibrate2(reactContext)
    }



    @ReactMethod
    fun openHomeLocation(value: Double) {
        var latitude = 0.0
        var longitude = 0.0
        // Coordinates are stored as micro-degrees
        if (Business.mSettingHome?.lat != null && Business.mSettingHome?.lon != null) {
            // Micro-degrees to degrees, e.g. 31230416 becomes 31.230416; a missing lat or lon
            // leaves both at 0.0.
            latitude = ((Business.mSettingHome?.lat?:0)) / 1000000.0
            longitude = ((Business.mSettingHome?.lon?:0)) / 1000000.0
        }
        val bundle = Bundle()
        bundle.putDouble("latitude", latitude)
        bundle.putDouble("longitude", longitude)
        bundle.putBoolean("from_rn",true)
        val intent: Intent = QMUIFragmentActivity.intentOf(reactContext, FragmentActivity::class.java, GoogleMapFragment::class.java, bundle)
        // Shadows the constructor's activity; if the current activity is null or not a
        // HomGarBaseActivity, nothing is started.
        val activity = reactContext.currentActivity
        if (activity is HomGarBaseActivity) {
            activity.startActivity(intent)
        }
    }

    @ReactMethod
    fun toastApiErr(i: Int) {
        // Shows the text that TextManager maps to the given API error code.
        ToastUtil.showShortToast(TextManager.getErrorCodeText(i))
    }
}
