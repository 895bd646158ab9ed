/*
 * Lets a dialog call back into one TransferSubDeviceFragment, fixed at construction, as a
 * one-argument Kotlin function that always returns Unit.
 */
package com.lorrotor.homgar.ui.fragment.device;

import com.lorrotor.homgar.ui.widget.dialog.HintDialog;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

/**
 * On confirm, hands off to confirmSaveOrExit on the fragment. The dialog argument is only
 * null-checked.
 */
public final class TransferConfirmAction extends Lambda implements Function1 {
    public final TransferSubDeviceFragment fragment;

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        Intrinsics.checkNotNullParameter((HintDialog) obj, "it");
        // confirmSaveOrExit is static and takes the fragment as its argument. The dialog is
        // neither dismissed nor passed on here.
        TransferSubDeviceFragment.confirmSaveOrExit(this.fragment);
        return Unit.INSTANCE;
    }

    public TransferConfirmAction(TransferSubDeviceFragment transferSubDeviceFragment) {
        super(1);
        this.fragment = transferSubDeviceFragment;
    }
}
