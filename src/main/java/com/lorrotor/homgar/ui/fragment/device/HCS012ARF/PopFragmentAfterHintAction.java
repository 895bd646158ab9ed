/*
 * Confirm callback for a hint dialog on the HCS012ARF style fragment. It closes the dialog and
 * then leaves the fragment through popBackStack.
 */
package com.lorrotor.homgar.ui.fragment.device.HCS012ARF;

import com.lorrotor.homgar.ui.widget.dialog.HintDialog;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class PopFragmentAfterHintAction extends Lambda<Unit> implements Function1<HintDialog, Unit> {
    public final HCS012ARFStyleFragment fragment;

    public PopFragmentAfterHintAction(HCS012ARFStyleFragment fragment) {
        super(1);
        this.fragment = fragment;
    }

    @Override
    public Unit invoke(HintDialog hintDialog) {
        onConfirm(hintDialog);
        return Unit.INSTANCE;
    }

    public final void onConfirm(HintDialog it) {
        Intrinsics.checkNotNullParameter(it, "it");
        // The dialog is closed first and the fragment popped second. A null dialog fails the check
        // above before either step runs.
        it.dismiss();
        this.fragment.popBackStack();
    }
}
