/*
 * A zero-argument callback that calls navigateToStep with its own fragment as the argument.
 * WifiReconnectHintAction passes it to checkBlePermission.
 */
package com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class WifiReconnectAction extends Lambda implements Function0 {
    public final AddMainDeviceWifiFragment fragment;

    public WifiReconnectAction(AddMainDeviceWifiFragment addMainDeviceWifiFragment) {
        super(0);
        this.fragment = addMainDeviceWifiFragment;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        // The fragment is both receiver and argument.
        this.fragment.navigateToStep(this.fragment);
        return Unit.INSTANCE;
    }
}
