/*
 * The Wi-Fi socket's timer job (its own class: a second test in SocketPanelTest's JVM met the first
 * one's IoT link): the socket is added by its code (AddDeviceTest's path), its timer screen opens the
 * second timer, and a timer that another phone removed from the port while it was being edited here
 * is saved as a new one.
 */
package com.lorrotor.homgar.start;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.bean.SubDevice;
import com.lorrotor.homgar.bean.TimerBean;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SocketTimerTest extends AppHost {
    @Test
    public void aTimerEditedAfterItLeftThePortOnAnotherPhoneIsSavedAsANewOne() throws Exception {
        List<String> steps = signUp("socket-timer@example.com");
        steps.addAll(Arrays.asList("tap btnAdd", "wait 1000", "tap ibClose", "wait 500", "tap btnScan", "wait 1000", "tap btnScanCode",
                "wait 1000", "tap btnCancel", "wait 500", "tap btnInput", "wait 1000", "type etVerifyCode HWG004WRF-0001", "tap btnNext",
                "wait 1500", "tap Connect the device", "tap btnNext", "wait 5000", "tap btnConfirm", "wait 1500", "tap btnCancel", "wait 500",
                "# timers at 8:00 and 9:00", "tap btnTimer", "wait 1500", "tap tvPosition 2", "wait 1000",
                "# the 9:00 timer deleted on another phone", "tap rlMode", "wait 500", "tap rlIrrigation", "wait 500", "tap btnSave", "wait 2000"));
        SubDevice[] socket = new SubDevice[1];
        assertTrue(follow(StepChecks.withChecks(steps, line -> {
            // The app's copy of the socket's timers, as a home reload brings them: both, then 8:00 alone.
            socket[0] = Business.INSTANCE.getDeviceList().get(0).getSubDevices().get(0);
            TimerBean nineOClock = new TimerBean();
            nineOClock.setHour(9);
            String eight = TimerBean.Companion.getParamByTimer(new TimerBean()), nine = TimerBean.Companion.getParamByTimer(nineOClock);
            socket[0].setTimerParamByPort(line.contains("and") ? eight + "," + nine : eight, 1);
        })));
        assertTrue(title(), title().startsWith("DeviceActivity / TimerFragment"));
        assertEquals(2, TimerBean.Companion.getTimersByParam(Business.INSTANCE.getSubDevice(socket[0].getMid(), socket[0].getAddr()).getTimerParamByPort(1), 1).size());
    }
}
