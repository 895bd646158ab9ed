/*
 * Feeds control answers to DeviceControlConsumer and SubDevicePortConsumer after a device report
 * is already stored for the same main device and address. It then checks that Business holds the
 * answer's param unchanged.
 */
package app.device;

import static org.junit.Assert.assertEquals;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.api.http.response.ControlResponse;
import com.lorrotor.homgar.api.http.response.base.Optional;

import app.text.PreferenceDelegate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ControlAnswerTest {
    @Test
    public void aSwitchAnswerThatComesAfterTheDevicesReportIsStoredAsItsWholeStatus() throws Exception {
        // The settings the app's start gives its log.
        PreferenceDelegate.preferences = RuntimeEnvironment.getApplication().getSharedPreferences("homgar", 0);
        // The socket's report (on) is in before the answer to the switch's off command comes.
        Business.INSTANCE.setSubDeviceStatus("m1", 1, "1,0,0;1,1,0,0,0", 0);
        String off = "1,0,0;0,0,0,0,0";
        new DeviceControlConsumer(new UserClientPresenter(), "m1", 1, 0).accept(new Optional<>(new ControlResponse(off, System.currentTimeMillis())));
        // The stored status equals the answer exactly: the report's second group 1,1,0,0,0 became
        // 0,0,0,0,0, not a merge of the two.
        assertEquals(off, Business.INSTANCE.getSubDeviceStatusParam("m1", 1));
        // So with a valve's, through the device-mode screens.
        Business.INSTANCE.setSubDeviceStatus("m1", 2, "1,0,0;1,1,0,0,0|0,0,0,0,0", 0);
        String stopped = "1,0,0;0,0,0,0,0|0,0,0,0,0";
        new SubDevicePortConsumer(new DeviceModePresenter(), "m1", 2, 1, 0).accept(new Optional<>(new ControlResponse(stopped, System.currentTimeMillis())));
        // Here the group between ; and | goes from 1,1,0,0,0 to 0,0,0,0,0, and the part after |
        // matches the answer as well.
        assertEquals(stopped, Business.INSTANCE.getSubDeviceStatusParam("m1", 2));
    }
}
