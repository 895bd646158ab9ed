/*
 * Gives up on the current BLE connection attempt. It posts a disconnect for the shared device id
 * to BleService, then posts a stop-scan message. Unlike the retry step, it does not call
 * startConnect afterwards.
 */
package app.text;

import com.lorrotor.homgar.msg.Action;
import com.lorrotor.homgar.msg.EventMsg;

import app.dispatch2.EventMsgFactory;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref.ObjectRef;
import org.greenrobot.eventbus.EventBus;

public final class DisconnectStopScanAction extends Lambda<Unit> implements Function0<Unit> {
    public final ObjectRef<String> deviceId;
    public final BleDeviceConnector connector;

    public DisconnectStopScanAction(ObjectRef<String> deviceId, BleDeviceConnector connector) {
        super(0);
        this.deviceId = deviceId;
        this.connector = connector;
    }

    @Override
    public final Unit invoke() {
        EventMsg disconnectMsg = EventMsgFactory.createTargetMsg("BleService");
        disconnectMsg.setAction(Action.BLE_EVENT_DISCONNECT_DEVICE);
        disconnectMsg.setData1(deviceId.element);
        EventBus.getDefault().post(disconnectMsg);
        // Stopping the scan after the disconnect leaves no scan running for the device that was
        // just dropped.
        BleDeviceConnector.stopScan();
        return Unit.INSTANCE;
    }
}
