/*
 * Plain stand-in for react-native-linear-gradient's LinearGradientManager, not the library: the
 * gradient renderer is not rebuilt. It registers the library's native component, BVLinearGradient,
 * so the JS screens that use <LinearGradient> get a view; that view draws no gradient.
 */
package com.BV.LinearGradient;

import android.view.View;

import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;

public class LinearGradientManager extends SimpleViewManager<View> {
    @Override
    public String getName() {
        return "BVLinearGradient";
    }

    @Override
    protected View createViewInstance(ThemedReactContext reactContext) {
        return new View(reactContext);
    }
}
