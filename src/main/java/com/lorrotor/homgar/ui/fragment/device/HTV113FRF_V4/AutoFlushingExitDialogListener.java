/*
 * Closes the auto-flushing screen once the user confirms a hint dialog. The fragment hands this
 * callback to a HintDialog, and invoke pops the fragment off the back stack.
 */
package com.lorrotor.homgar.ui.fragment.device.HTV113FRF_V4;

import com.lorrotor.homgar.ui.widget.dialog.HintDialog;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class AutoFlushingExitDialogListener extends Lambda<Unit> implements Function1<HintDialog, Unit> {
    public final HTV113FRF_V4AutoFlushingFragment fragment;
    public AutoFlushingExitDialogListener(HTV113FRF_V4AutoFlushingFragment fragment) {
        // The 1 passed to Lambda is the arity of invoke, which takes only the dialog.
        super(1);
        this.fragment = fragment;
    }

    @Override
    public final Unit invoke(HintDialog dialog) {
        Intrinsics.checkNotNullParameter(dialog, "it");
        // This callback does not dismiss the dialog; it only pops the back stack.
        fragment.popBackStack();
        return Unit.INSTANCE;
    }
}
