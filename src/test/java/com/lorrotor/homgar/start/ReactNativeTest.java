/*
 * The React Native screens, through the app's own screens: a valve timer is added by its code and
 * joins the added gateway (PumpPanelTest's path; it reports its port settings as a device does), the
 * user adds a plan on its panel (port page > plan > add > save), and the Plan tab lists it; the row's arrow
 * opens the device's plan list, the row the plan's page in RnActivity, which stays open although no JS engine runs here, and the OperateModule
 * its package registers saves the device's param as the page's JS does: the cloud keeps it, and the
 * JS callback hears the device's answer (not reached over Bluetooth: false); the page's event entry
 * (openEventRecord) opens the device's event record. After a restart (the
 * page's load screen takes no back key), the scene editor (Smart > create a scene, SmartRnActivity)
 * opens the same way, and its DataModule answers getBaseUrl with the stand-in's address.
 */
package com.lorrotor.homgar.start;

import android.view.ViewGroup;

import com.facebook.react.ReactPackage;
import com.facebook.react.ReactRootView;
import com.facebook.react.TurboReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.bean.SubDevice;
import com.lorrotor.homgar.rn.modules.DataModule;
import com.lorrotor.homgar.rn.modules.OperateModule;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ReactNativeTest extends AppHost {
    @Test
    public void theReactNativeScreensOpenAndTheirModulesAnswer() throws Exception {
        List<String> steps = PumpPanelTest.addSubDevice("react-native@example.com", "HTV103FRF");
        steps.addAll(Arrays.asList("tap Valve timer", "wait 2000", "tap btnPlan", "wait 1500", "tap btnAdd", "wait 1500", "tap btnSave", "wait 2000",
                "back", "wait 1000", "back", "wait 1000", "tap rbPlan", "wait 2000", "tap ivChevron", "wait 1500", "# the arrow",
                "back", "wait 1000", "tap tvMode", "wait 2000", "# the plan's page saves the param", "wait 2000",
                "# the device's answer", "wait 1500", "# the event record", "back", "wait 1000", "restart", "wait 3000",
                "tap rbSmart", "wait 2000", "tap btnAddDevice", "wait 2000", "# the scene editor"));
        // Each of the valve timer's two ports: duration, mist, soil sensor, delay date, correction and pressure factor.
        String port = "0A000000000000000000000000D7", saved = port + ",/,,|" + port + ",/,";
        List<String> screens = new ArrayList<>();
        Object[] answer = new Object[2];
        assertTrue(follow(StepChecks.withChecks(steps, line -> {
            if (line.startsWith("# the plan's")) {
                screens.add(title());
                // The plan saved on the panel is in the device's param.
                assertFalse(valve().getParam(), valve().getPlanParamByPort(1).isEmpty() && valve().getPlanParamByPort(2).isEmpty());
                ((OperateModule) module("OperateModule")).saveDeviceParam(Integer.parseInt(valve().getMid()), valve().getAddr(), saved, args -> answer[0] = args[0]);
            } else if (line.startsWith("# the device's")) {
                screens.add(title());
                // The page's event entry, as its JS calls it.
                ((OperateModule) module("OperateModule")).openEventRecord(Double.parseDouble(valve().getMid()), valve().getAddr(), 1, Double.parseDouble(valve().getSid()), 0);
            } else if (line.startsWith("# the arrow") || line.startsWith("# the event")) {
                screens.add(title());
            } else {
                screens.add(title());
                ((DataModule) module("DataModule")).getBaseUrl(args -> answer[1] = args[0]);
            }
        })));
        // The Plan tab's arrow opens the device's plan list.
        assertTrue(screens.get(0), screens.get(0).startsWith("DeviceActivity / BleControllerPortPlanFragment"));
        assertTrue(screens.get(1), screens.get(1).startsWith("RnActivity"));
        assertTrue(screens.get(2), screens.get(2).startsWith("RnActivity"));
        assertEquals(false, answer[0]);
        assertEquals(saved, valve().getParam());
        assertTrue(screens.get(3), screens.get(3).startsWith("DeviceActivity / DeviceEventFragment"));
        assertTrue(screens.get(4), screens.get(4).startsWith("SmartRnActivity"));
        assertEquals("http://127.0.0.1:" + System.getProperty("homgar.host.port"), answer[1]);
    }

    /** The valve timer, as the app holds it. */
    private static SubDevice valve() {
        for (SubDevice d : Business.INSTANCE.getDeviceList().get(0).getSubDevices())
            if ("HTV103FRF".equals(d.getModel())) return d;
        throw new IllegalStateException("no valve timer");
    }

    /** A React context on the top screen, resumed as the instance's context is while its screen shows. */
    private ReactApplicationContext context() {
        ReactApplicationContext context = new ReactApplicationContext(top());
        context.onHostResume(top());
        return context;
    }

    /** The native module of this name that the top screen's React instance registers, made as the instance makes it. */
    private NativeModule module(String name) {
        ReactRootView root = (ReactRootView) ((ViewGroup) top().findViewById(android.R.id.content)).getChildAt(0);
        for (ReactPackage p : root.getReactInstanceManager().getPackages())
            // React Native's own packages make their modules on demand (getModule), the app's in a list.
            for (NativeModule m : p instanceof TurboReactPackage ? List.<NativeModule>of() : p.createNativeModules(context()))
                if (m.getName().equals(name)) return m;
        throw new IllegalStateException("no module " + name);
    }
}
