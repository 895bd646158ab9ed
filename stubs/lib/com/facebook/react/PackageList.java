/*
 * Small working replacement for React Native's generated PackageList (written by the RN Gradle
 * plugin from the autolinked npm packages), written from the app's calls: the packages the React
 * instance starts with: React Native's own MainReactPackage and the community packages the screens
 * list beside it when they load a bundle by hot update (all but CodePush; the linear gradient
 * package is the app's copy in app.gradient). The community packages are plain stand-ins in
 * stubs/lib.
 */
package com.facebook.react;

import android.app.Application;

import app.gradient.LinearGradientPackage;

import com.brentvatne.react.ReactVideoPackage;
import com.facebook.react.shell.MainReactPackage;
import com.horcrux.svg.SvgPackage;
import com.learnium.RNDeviceInfo.RNDeviceInfo;
import com.reactnative.ivpusic.imagepicker.PickerPackage;
import com.reactnativecommunity.cameraroll.CameraRollPackage;
import com.swmansion.rnscreens.RNScreensPackage;
import com.zoontek.rnlocalize.RNLocalizePackage;

import java.util.ArrayList;
import java.util.Arrays;

public class PackageList {
    public PackageList(Application application) {
    }

    public ArrayList<ReactPackage> getPackages() {
        return new ArrayList<>(Arrays.<ReactPackage>asList(
                new MainReactPackage(),
                new RNDeviceInfo(),
                new PickerPackage(),
                new ReactVideoPackage(),
                new CameraRollPackage(),
                new RNLocalizePackage(),
                new RNScreensPackage(),
                new SvgPackage(),
                new LinearGradientPackage()));
    }
}
