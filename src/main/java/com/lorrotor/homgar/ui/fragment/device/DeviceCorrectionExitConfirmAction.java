/*
 * Confirm callback for a HintDialog in DeviceCorrectionFragment that closes the dialog and then
 * leaves the screen by popping the back stack, without calling saveCorrection.
 */
package com.lorrotor.homgar.ui.fragment.device;

import com.lorrotor.homgar.ui.widget.dialog.HintDialog;
import com.qmuiteam.qmui.arch.QMUIFragment;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class DeviceCorrectionExitConfirmAction extends Lambda implements Function1 {
    public final DeviceCorrectionFragment fragment;

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        HintDialog hintDialog = (HintDialog) obj;
        Intrinsics.checkNotNullParameter(hintDialog, "it");
        // The dialog is dismissed before the pop, so it is closed even after the fragment leaves
        // the stack.
        hintDialog.dismiss();
        QMUIFragment qMUIFragment = this.fragment;
        qMUIFragment.popBackStack();
        return Unit.INSTANCE;
    }

    public DeviceCorrectionExitConfirmAction(DeviceCorrectionFragment deviceCorrectionFragment) {
        super(1);
        this.fragment = deviceCorrectionFragment;
    }
}
