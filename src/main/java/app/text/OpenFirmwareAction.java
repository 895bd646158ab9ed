/*
 * Opens the BLE controller firmware screen inside DeviceActivity, passing a Bundle with the host
 * RnActivity's mid under "MID" and its address under "addr".
 */
package app.text;

import android.content.Intent;
import android.os.Bundle;

import com.lorrotor.homgar.ui.activity.DeviceActivity;
import com.lorrotor.homgar.ui.fragment.device.HTV124B.BleControllerFirmwareFragment;
import com.qmuiteam.qmui.arch.QMUIFragmentActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class OpenFirmwareAction extends Lambda<Unit> implements Function0<Unit> {
    public final BleDeviceConnector connector;

    public OpenFirmwareAction(BleDeviceConnector connector) {
        super(0);
        this.connector = connector;
    }

    @Override
    public final Unit invoke() {
        Bundle bundle = new Bundle();
        // Both values come from the activity when invoke runs, not from the connector's mid and
        // port fields.
        bundle.putString("MID", connector.activity.getMid());
        bundle.putInt("addr", connector.activity.getAddr());
        Intent intent = QMUIFragmentActivity.intentOf(connector.activity, DeviceActivity.class, BleControllerFirmwareFragment.class, bundle);
        connector.activity.startActivity(intent);
        return Unit.INSTANCE;
    }
}
