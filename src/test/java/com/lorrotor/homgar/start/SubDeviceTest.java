/*
 * The RF sub-device job, through the app's own screens against the cloud stand-in: on the panel of
 * a gateway added by its code, the add tile leads to the gateway's sub-device models
 * (ChildDeviceSelectFragment); picking the valve timer shows its add step (AddSubDeviceStepFragment),
 * whose Next puts the gateway in pairing (/app/device/sub/search); the wait (AddSubDeviceFragment)
 * ends when the gateway reports the new sub device, and the gateway's panel shows it. Its settings'
 * displacement opens the guide (AddChildDeviceGuideFragment); Next puts the gateway in pairing for
 * the replacement, the gateway reports the new device in the old one's place (131) and the valve
 * timer takes its id, in the app as in the cloud. A sensor display (HCC018FRF) paired next is
 * unbound from its settings (delete, confirm: /app/device/sub/deleteSubDevice); the gateway's panel
 * shows again, with the valve timer alone.
 */
package com.lorrotor.homgar.start;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.bean.MainDevice;
import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertTrue;

public class SubDeviceTest extends AppHost {
    @Test
    public void aSubDevicePairedThroughItsGatewayShowsOnItsPanelAndItsDisplacementReplacesIt() throws Exception {
        List<String> steps = AddDeviceTest.addGateway("sub-device@example.com");
        steps.addAll(Arrays.asList("tap tvName", "wait 2000", "tap Add device", "wait 1500", "tap HTV103FRF", "wait 1500",
                "tap btnNext", "wait 8000", "# added", "tap Valve timer", "wait 1500", "tap btnMore", "wait 1500",
                "tap rlDisplacement", "wait 1500", "# guide", "tap btnNext", "wait 5000", "tap Add device", "wait 1500",
                "tap HCC018FRF", "wait 1500", "tap btnNext", "wait 8000", "tap Sensor display", "wait 1500", "tap btnMore",
                "wait 1500", "tap btnDelete", "wait 500", "tap btnConfirm", "wait 2500"));
        String[] seen = new String[3];
        assertTrue(follow(StepChecks.withChecks(steps, line -> {
            if (line.equals("# added")) seen[0] = title() + ": " + shownText("tvName");
            else {
                seen[1] = title();
                seen[2] = Business.INSTANCE.getDeviceList().get(0).getSubDevices().get(0).getDid();
            }
        })));
        assertTrue(seen[0], seen[0].startsWith("DeviceActivity / GatewayFragment") && seen[0].endsWith(": Valve timer"));
        assertTrue(seen[1], seen[1].startsWith("DeviceActivity / AddChildDeviceGuideFragment"));
        assertTrue(title(), title().startsWith("DeviceActivity / GatewayFragment"));
        MainDevice gateway = Business.INSTANCE.getDeviceList().get(0);
        assertTrue(gateway.getSubDevices().toString(), gateway.getSubDevices().size() == 1);
        String did = gateway.getSubDevices().get(0).getDid();
        assertTrue(did, !did.equals(seen[2]) && StepChecks.post("/app/device/getDeviceByMid", "{\"mid\":\"" + gateway.getMid() + "\"}").contains("\"did\":\"" + did + "\""));
    }
}
