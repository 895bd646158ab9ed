/*
 * Dialog callback that passes the wifi fragment a fresh WifiRetryAction via setRetryAction; when
 * invoked, that action calls retryWifiConnection on the same fragment.
 */
package com.lorrotor.homgar.ui.fragment.addDevice.addAuto;

import com.lorrotor.homgar.ui.widget.dialog.HintDialog;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import kotlin.Unit;

public final class WifiConfirmAction extends Lambda implements Function1 {
    public final AddAutoWifiFragment this$0;

    public WifiConfirmAction(AddAutoWifiFragment addAutoWifiFragment) {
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
        // A new action object is built on each click; the dialog argument itself is not used.
        AddAutoWifiFragment.setRetryAction(fragment, new WifiRetryAction(fragment));
    }
}
