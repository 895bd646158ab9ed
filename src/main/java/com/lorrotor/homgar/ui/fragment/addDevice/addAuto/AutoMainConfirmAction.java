/*
 * Dialog callback that ends the automatic device-adding flow by calling finishAddingDevices on the
 * fragment it was created with.
 */
package com.lorrotor.homgar.ui.fragment.addDevice.addAuto;

import com.lorrotor.homgar.ui.widget.dialog.HintDialog;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import kotlin.Unit;

public final class AutoMainConfirmAction extends Lambda implements Function1 {
    public final AddAutoMainFragment this$0;

    public AutoMainConfirmAction(AddAutoMainFragment addAutoMainFragment) {
        super(1);
        this.this$0 = addAutoMainFragment;
    }

    @Override
    public final Object invoke(Object obj) {
        // The cast means any argument other than a HintDialog throws ClassCastException.
        invoke((HintDialog) obj);
        return Unit.INSTANCE;
    }

    public final void invoke(HintDialog it) {
        // The dialog is only null-checked; nothing is read from it.
        Intrinsics.checkNotNullParameter(it, "it");
        this.this$0.finishAddingDevices();
    }
}
