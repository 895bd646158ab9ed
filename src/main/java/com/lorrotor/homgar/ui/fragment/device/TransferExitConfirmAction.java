/*
 * Confirm callback for a HintDialog in TransferSubDeviceFragment that leaves the screen by popping
 * the back stack of the fragment held since construction.
 */
package com.lorrotor.homgar.ui.fragment.device;

import com.lorrotor.homgar.ui.widget.dialog.HintDialog;
import com.qmuiteam.qmui.arch.QMUIFragment;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class TransferExitConfirmAction extends Lambda implements Function1 {
    public final TransferSubDeviceFragment fragment;

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        // The dialog is only null-checked and is not dismissed here before popBackStack runs.
        Intrinsics.checkNotNullParameter((HintDialog) obj, "it");
        QMUIFragment qMUIFragment = this.fragment;
        int i = TransferSubDeviceFragment.REQUEST_CODE;
        qMUIFragment.popBackStack();
        return Unit.INSTANCE;
    }

    public TransferExitConfirmAction(TransferSubDeviceFragment transferSubDeviceFragment) {
        super(1);
        this.fragment = transferSubDeviceFragment;
    }
}
