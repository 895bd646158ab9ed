/*
 * Registers the gradient view with React Native: the package supplies one LinearGradientManager as
 * its only view manager and contributes no native modules.
 */
package app.gradient;

import com.BV.LinearGradient.LinearGradientManager;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

import com.facebook.react.ReactPackage;

public final class LinearGradientPackage implements ReactPackage {
    @Override
    public final List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // A new manager is created on each call, and the returned list is immutable.
        return Collections.singletonList(new LinearGradientManager());
    }

    @Override
    public final List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
