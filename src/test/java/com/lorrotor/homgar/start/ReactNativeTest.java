/*
 * The React Native screens, through the app's own screens: the scene editor (Smart > create a
 * scene, SmartRnActivity) opens and stays open although no JS engine runs here, and a native
 * module its package list registers answers a method called as the JS calls it.
 */
package com.lorrotor.homgar.start;

import android.view.ViewGroup;

import com.facebook.react.ReactPackage;
import com.facebook.react.ReactRootView;
import com.facebook.react.TurboReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.lorrotor.homgar.rn.modules.DataModule;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ReactNativeTest extends AppHost {
    @Test
    public void theReactNativeScreensOpenAndTheirModulesAnswer() throws Exception {
        List<String> steps = signUp("react-native@example.com");
        steps.addAll(Arrays.asList("tap rbSmart", "wait 2000", "tap btnAddDevice", "wait 2000"));
        assertTrue(follow(steps));
        assertTrue(title(), title().startsWith("SmartRnActivity"));
        Object[] answer = new Object[1];
        ((DataModule) module("DataModule")).getBaseUrl(args -> answer[0] = args[0]);
        assertEquals("http://127.0.0.1:" + System.getProperty("homgar.host.port"), answer[0]);
    }

    /** The native module of this name that the top screen's React instance registers, made as the instance makes it. */
    private NativeModule module(String name) {
        ReactRootView root = (ReactRootView) ((ViewGroup) top().findViewById(android.R.id.content)).getChildAt(0);
        for (ReactPackage p : root.getReactInstanceManager().getPackages())
            // React Native's own packages make their modules on demand (getModule), the app's in a list.
            for (NativeModule m : p instanceof TurboReactPackage ? List.<NativeModule>of() : p.createNativeModules(new ReactApplicationContext(top())))
                if (m.getName().equals(name)) return m;
        throw new IllegalStateException("no module " + name);
    }
}
