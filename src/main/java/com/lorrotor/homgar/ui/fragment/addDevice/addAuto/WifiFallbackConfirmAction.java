/*
 * Dialog callback that passes the wifi fragment a fresh WifiRetryAltAction via setRetryAction;
 * when invoked, that action calls retryWifiConnection on the same fragment.
 */
package com.lorrotor.homgar.ui.fragment.addDevice.addAuto;

import com.lorrotor.homgar.ui.widget.dialog.HintDialog;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import kotlin.Unit;

public final class WifiFallbackConfirmAction extends Lambda implements Function1 {
    public final AddAutoWifiFragment this$0;

    public WifiFallbackConfirmAction(AddAutoWifiFragment addAutoWifiFragment) {
        super(1);
        this.this$0 = addAutoWifiFragment;
    }

    @Override
    public final Object invoke(Object obj) {
        invoke((HintDialog) obj);
        return Unit.INSTANCE;
    }

    public final void invoke(HintDialog it) {
        Intrinsics.checkNotNullParameter(it, "it");
        AddAutoWifiFragment fragment = this.this$0;
        // This action differs from the one WifiConfirmAction installs only in its class; both run
        // the same retry.
        AddAutoWifiFragment.setRetryAction(fragment, new WifiRetryAltAction(fragment));
    }
}
