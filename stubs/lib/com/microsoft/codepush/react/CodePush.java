/*
 * Plain stand-in for react-native-code-push's CodePush, not the library: the hot-update service (a
 * server that pushes new JS bundles to the app) is not rebuilt. Created with a deployment key and
 * the update server, it checks for no update and downloads nothing, so getJSBundleFile always
 * names the JS bundle packaged in the app's assets. It adds no native modules and no view managers.
 */
package com.microsoft.codepush.react;

import android.content.Context;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

public class CodePush implements ReactPackage {
    private static CodePush currentInstance;

    public CodePush(String deploymentKey, Context context, boolean isDebugMode, String serverUrl) {
        currentInstance = this;
    }

    /** The bundle the React instance loads: with no update downloaded, the packaged asset. */
    public static String getJSBundleFile(String assetsBundleFileName) {
        if (currentInstance == null) {
            throw new CodePushNotInitializedException("No CodePush instance was created before its JS bundle file was asked for");
        }
        return "assets://" + assetsBundleFileName;
    }

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
