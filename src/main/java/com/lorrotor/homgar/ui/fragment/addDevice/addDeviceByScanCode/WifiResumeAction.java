/*
 * A zero-argument callback that calls navigateToStep with its own fragment as the argument. Its
 * body is the same as the reconnect and refresh actions.
 */
package com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class WifiResumeAction extends Lambda implements Function0 {
    public final AddMainDeviceWifiFragment fragment;

    public WifiResumeAction(AddMainDeviceWifiFragment addMainDeviceWifiFragment) {
        super(0);
        this.fragment = addMainDeviceWifiFragment;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        this.fragment.navigateToStep(this.fragment);
        return Unit.INSTANCE;
    }
}
