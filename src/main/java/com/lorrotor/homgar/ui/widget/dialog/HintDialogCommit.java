/*
 * Click handler of arity one that sets singleButtonMode on the builder's dialog, dismisses it, and
 * then hands the same dialog to the callback.
 */
package com.lorrotor.homgar.ui.widget.dialog;

import android.view.View;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class HintDialogCommit extends Lambda implements Function1 {
    public final HintDialog.DialogBuilder $dialogBuilder;
    public final Function1<HintDialog, Unit> $callback;

    public HintDialogCommit(HintDialog.DialogBuilder dialogBuilder, Function1<? super HintDialog, ?> callback) {
        super(1);
        this.$dialogBuilder = dialogBuilder;
        this.$callback = (Function1<HintDialog, Unit>) callback;
    }

    @Override
    public final Object invoke(Object it) {
        Intrinsics.checkNotNullParameter((View) it, "it");
        // The flag is written first, so it is already true by the time dismiss() runs and the
        // callback receives the dialog.
        this.$dialogBuilder.dialog.singleButtonMode = true;
        this.$dialogBuilder.dialog.dismiss();
        this.$callback.invoke(this.$dialogBuilder.dialog);
        return Unit.INSTANCE;
    }
}
