package rn

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager
import com.lorrotor.homgar.rn.modules.DataModule
import com.lorrotor.homgar.rn.modules.OperateModule
import com.lorrotor.homgar.ui.activity.RnActivity

/**
 * The app's own native modules for a device's React Native panel: the shared data module and the
 * operations that act on the hosting RnActivity. It adds no views.
 */
class ActivityReactPackage(private val activity: RnActivity) : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(DataModule(reactContext), OperateModule(reactContext, activity))

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> = emptyList()
}
