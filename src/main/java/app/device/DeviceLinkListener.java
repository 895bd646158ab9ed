/*
 * Relays BLE callbacks from BleManager into the device network presenter. A device bean or an SSID
 * name is shown on the presenter's view. A device that reports in is sent a command carrying the
 * server host and port. Each callback reads the presenter's view or BLE controller when it runs,
 * and skips its action when that field is null.
 */
package app.device;

import app.device.mvp.DeviceNetworkView;
import ble.BleManager;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.bean.BleDevice;

import java.nio.charset.Charset;

import kotlin.jvm.internal.Intrinsics;

import com.lorrotor.homgar.smartPlus.bean.DeviceBean;

public final class DeviceLinkListener implements BleManager.BleCallback {
    public final DeviceNetworkPresenter this$0;

    public DeviceLinkListener(DeviceNetworkPresenter $outer) {
        this.this$0 = $outer;
    }

    @Override
    public final void onBean(DeviceBean deviceBean) {
        DeviceNetworkView deviceConfigView = (DeviceNetworkView) this.this$0.view;
        if (deviceConfigView != null) {
            deviceConfigView.showDevice(deviceBean);
        }
    }

    @Override
    public final void onDevice(BleDevice bleDevice) {
        // The host and port are joined with a colon and sent as UTF-8. For example, host "h" and
        // port 80 give "h:80", which is 4 bytes, so cmd has 6 bytes: 19, 4, then the four text
        // bytes.
        String value = Business.INSTANCE.getHOST_NAME() + ":" + Business.INSTANCE.getHOST_PORT();
        Intrinsics.checkNotNullParameter(value, "string");
        Charset charset = Charset.forName("UTF-8");
        Intrinsics.checkNotNullExpressionValue(charset, "forName(charsetName)");
        byte[] bytes = value.getBytes(charset);
        Intrinsics.checkNotNullExpressionValue(bytes, "this as java.lang.String).getBytes(charset)");
        // command 19, followed by the payload length and the "host:port" bytes
        byte[] cmd = new byte[(bytes.length + 2)];
        cmd[0] = 19;
        // The payload length is stored in a single byte, right after the command byte.
        cmd[1] = (byte) bytes.length;
        int length = bytes.length;
        for (int i = 0; i < length; i++) {
            cmd[i + 2] = bytes[i];
        }
        // The BLE controller is read from the presenter when the device reports; if it is null,
        // nothing is sent.
        BleManager bleController = this.this$0.bleController;
        if (bleController != null) {
            bleController.sendBytes(cmd, bleDevice);
        }
    }

    @Override
    public final void onSsid(String name) {
        DeviceNetworkView deviceConfigView = (DeviceNetworkView) this.this$0.view;
        if (deviceConfigView != null) {
            deviceConfigView.showName(name);
        }
    }
}
