/*
 * One-argument callback that takes a HintDialog, dismisses it and pops the style fragment off the
 * back stack. It does not call save, so unsaved style changes are left behind.
 */
package com.lorrotor.homgar.ui.fragment.device.HTV103FRF;

import com.lorrotor.homgar.ui.widget.dialog.HintDialog;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class ControllerStyleExitDialogListener extends Lambda implements Function1 {
    public final ControllerStyleFragment fragment;

    public ControllerStyleExitDialogListener(ControllerStyleFragment controllerStyleFragment) {
        super(1);
        this.fragment = controllerStyleFragment;
    }

    @Override
    public final Object invoke(Object o) {
        HintDialog hintDialog = (HintDialog) o;
        Intrinsics.checkNotNullParameter(hintDialog, "it");
        // The dialog is dismissed first, so it does not stay open once the screen navigates back.
        hintDialog.dismiss();
        this.fragment.popBackStack();
        return Unit.INSTANCE;
    }
}
