/*
 * Check that startConnect uses before showing the connecting dialog. It reads pcode through the
 * shared IntRef, so it sees the value the connector picked.
 */
package app.text;

import com.lorrotor.homgar.constant.ProductModel;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref.IntRef;

public final class ConnectCheckCondition extends Lambda<Boolean> implements Function0<Boolean> {
    public final IntRef pcode;
    public final BleDeviceConnector connector;

    public ConnectCheckCondition(IntRef pcode, BleDeviceConnector connector) {
        super(0);
        this.pcode = pcode;
        this.connector = connector;
    }

    /** The in-use check only applies to the two BLE models, and not on the settings screen. */
    @Override
    public final Boolean invoke() {
        // For example, pcode 0 (no device resolved) matches neither BLE model, so the result is
        // true without asking isDeviceFree.
        return ProductModel.BLE_SUB_MODEL.getPCode() != this.pcode.element && ProductModel.BLE_MAIN_MODEL.getPCode() != this.pcode.element
            || Intrinsics.areEqual(connector.currentScreen, "SettingsScreen")
            || connector.isDeviceFree();
    }
}
