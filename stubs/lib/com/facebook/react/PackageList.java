/*
 * Small working replacement for React Native's generated PackageList (written by the RN Gradle
 * plugin from the autolinked npm packages), written from the app's calls: the packages the React
 * instance starts with. Only React Native's own MainReactPackage is served here; the community
 * packages the screens name are not (see README).
 */
package com.facebook.react;

import android.app.Application;

import com.facebook.react.shell.MainReactPackage;

import java.util.ArrayList;
import java.util.Collections;

public class PackageList {
    public PackageList(Application application) {
    }

    public ArrayList<ReactPackage> getPackages() {
        return new ArrayList<>(Collections.<ReactPackage>singletonList(new MainReactPackage()));
    }
}
