package host

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager
import com.lorrotor.homgar.rn.modules.DataModule
import com.lorrotor.homgar.rn.modules.SmartOperateModule
import com.lorrotor.homgar.smartPlus.ui.activity.SmartRnActivity

/**
 * The app's own native modules for the smart scene React Native screen: the shared data module and
 * the operations that act on the hosting SmartRnActivity. It adds no views.
 */
class HostModule(private val activity: SmartRnActivity) : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(DataModule(reactContext), SmartOperateModule(reactContext, activity))

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> = emptyList()
}
