/*
 * A dialog callback that leaves the dialog open. It asks the Wi-Fi fragment to check BLE
 * permission and passes a new WifiRefreshAction as the follow-up.
 */
package com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode;

import com.lorrotor.homgar.ui.widget.dialog.HintDialog;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class WifiRefreshHintAction extends Lambda implements Function1 {
    public final AddMainDeviceWifiFragment fragment;

    public WifiRefreshHintAction(AddMainDeviceWifiFragment addMainDeviceWifiFragment) {
        super(1);
        this.fragment = addMainDeviceWifiFragment;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object o) {
        Intrinsics.checkNotNullParameter((HintDialog) o, "it");
        // Each invocation builds a new action holding the same fragment.
        this.fragment.checkBlePermission(new WifiRefreshAction(this.fragment));
        return Unit.INSTANCE;
    }
}
