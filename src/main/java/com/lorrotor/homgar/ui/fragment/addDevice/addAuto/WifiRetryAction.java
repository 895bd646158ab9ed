/*
 * No-argument action that retries the wifi connection of the fragment it holds by calling the
 * fragment's static access$retryWifiConnection.
 */
package com.lorrotor.homgar.ui.fragment.addDevice.addAuto;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Lambda;

import kotlin.Unit;

public final class WifiRetryAction extends Lambda implements Function0 {
    public final AddAutoWifiFragment this$0;

    public WifiRetryAction(AddAutoWifiFragment addAutoWifiFragment) {
        super(0);
        this.this$0 = addAutoWifiFragment;
    }

    @Override
    public final Object invoke() {
        // Returns Unit only to fit Function0.
        AddAutoWifiFragment.access$retryWifiConnection(this.this$0);
        return Unit.INSTANCE;
    }
}
