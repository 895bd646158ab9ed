/*
 * Plain stand-in for react-native-localize (its native locale module), not the library: the community package is not served by any Maven
 * registry, and a renderer for the JS screens is not rebuilt here. It lets the React Native hosts
 * (RnActivity, SmartRnActivity) list the package; it adds no native modules and no view managers.
 */
package com.zoontek.rnlocalize;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

public class RNLocalizePackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
