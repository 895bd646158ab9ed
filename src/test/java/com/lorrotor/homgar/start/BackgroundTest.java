/*
 * The app's background calls, with the services the app starts running under the host: a first
 * home created while the device's time zone is one the app's zone list lacks sends the time-zone
 * report (/api/app/exception/save); the heartbeat asks for the home list as soon as it starts
 * (the app is in the foreground), and the MQTT service subscribes to the devices' status
 * (/app/device/subscribeStatus). The stand-in's log of the calls shows them. With the account's log
 * flag on (set by the cloud), the app started again uploads its log (LogService: a token, then the
 * object store) and stays.
 */
package com.lorrotor.homgar.start;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.TimeZone;

import static org.junit.Assert.assertTrue;

public class BackgroundTest extends AppHost {
    @Test
    public void theHeartbeatTheStatusSubscriptionAndTheTimeZoneReportReachTheCloud() throws Exception {
        List<String> steps = signUp("background@example.com");
        // The device moves to a zone the app's list lacks just before the first home is created.
        steps.add(steps.indexOf("type etName Garden") + 1, "# zone");
        steps.addAll(List.of("wait 3000", "# log", "restart", "wait 75000"));
        PrintStream out = System.out;
        ByteArrayOutputStream log = StepChecks.copyOutput(out);
        try {
            assertTrue(follow(StepChecks.withChecks(steps, line -> {
                if (line.equals("# log")) {
                    StepChecks.post("/app/member/user/info/set", "{\"log\":1}");
                    return;
                }
                TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kathmandu"));
                log.reset();
            })));
        } finally {
            System.setOut(out);
            TimeZone.setDefault(TimeZone.getTimeZone("Europe/London"));
        }
        String calls = log.toString();
        assertTrue(calls.contains("POST /api/app/exception/save"));
        assertTrue(calls.contains("GET /app/member/appHome/list"));
        assertTrue(calls.contains("POST /app/device/subscribeStatus"));
        assertTrue(calls.contains("POST /app/common/aliyun/sts/tokens") && calls.contains("object store: POST"));
    }
}
