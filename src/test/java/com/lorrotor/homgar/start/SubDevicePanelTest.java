/*
 * The sub-device panel job, through the app's own screens against the cloud stand-in: after adding
 * a gateway by its code (AddDeviceTest's path), a valve timer joins it (put into the stand-in as
 * the gateway's sub device, as pairing would) and the phone adds a Bluetooth timer to it (through
 * the add screen's presenter: this host has no radio to find one), its answer two home versions on;
 * back on the home the app reloads the home's devices,
 * the user opens the gateway's panel, taps the valve timer in its device list (the panel gets the
 * sub device's MID_addr_port id), opens its settings (ControllerSettingsFragment, with each port's
 * rows), renames it and saves (/app/device/sub/update); the valve panel then shows the new name.
 */
package com.lorrotor.homgar.start;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.bean.MainDevice;
import com.lorrotor.homgar.bean.SubDevice;
import com.uber.autodispose.AutoDispose;
import com.uber.autodispose.ScopeProvider;
import contract.AddChildBleView;
import org.junit.Test;
import presenters.AddChildBlePresenter;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SubDevicePanelTest extends AppHost {
    @Test
    public void aValveTimerOpensFromItsGatewayAndItsSettingsRenameIt() throws Exception {
        List<String> steps = AddDeviceTest.addGateway("sub-device-panel@example.com");
        steps.addAll(Arrays.asList("# a valve timer joins the gateway", "wait 1500", "tap Gateway", "wait 1500", "back", "wait 3000",
                "tap Gateway", "wait 1500", "tap Valve timer", "wait 1500", "tap btnMore", "wait 1500", "# settings",
                "tap rlName", "wait 500", "type editText Hose", "tap btnConfirm", "wait 500", "tap btnSave", "wait 1500", "back", "wait 1500"));
        String[] settings = {""};
        assertTrue(follow(StepChecks.withChecks(steps, line -> {
            if (line.equals("# settings")) {
                settings[0] = title();
                return;
            }
            MainDevice gateway = Business.INSTANCE.getDeviceList().get(0);
            StepChecks.post("/app/device/sub/addBluetoothDevice", "{\"mid\":\"" + gateway.getMid() + "\",\"model\":\"HTV103FRF\"}");
            SubDevice timer = new SubDevice();
            timer.setMid(gateway.getMid());
            timer.setModelCode(641);
            AddChildBlePresenter add = new AddChildBlePresenter();
            add.view = (AddChildBleView) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{AddChildBleView.class},
                    (proxy, method, args) -> method.getName().equals("bindAutoDispose") ? AutoDispose.autoDisposable(ScopeProvider.UNBOUND) : null);
            add.addSubDevice(timer, true);
        })));
        assertTrue(settings[0], settings[0].startsWith("DeviceActivity / ControllerSettingsFragment"));
        assertTrue(title(), title().startsWith("DeviceActivity / ControllerFragment"));
        assertEquals("Hose", shownText("tvTitle"));
    }

    @Test
    public void aTwoPortValveWithOneStoredPortNameRenamesItsFirstPort() {
        SubDevice valve = new SubDevice("", "1", 1, "1", 0, 0, "Valve", "HTV203FRF", "", null, "Front", "", "", null, 2,
                new ArrayList<>(), null, -1L, new ArrayList<>(), "", 1);
        valve.setDescByPort("Lawn", 1);
        assertEquals("Lawn|", valve.getPortDescribe());
    }
}
