/*
 * Click handler of arity one that sets singleButtonMode on the builder's dialog, dismisses that
 * dialog, and then passes it to the callback.
 */
package com.lorrotor.homgar.ui.widget.dialog;

import android.view.View;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class HintDialogCommitAlt extends Lambda implements Function1 {
    public final HintDialog.DialogBuilder $dialogBuilder;
    public final Function1<HintDialog, Unit> $callback;

    public HintDialogCommitAlt(HintDialog.DialogBuilder dialogBuilder, Function1<? super HintDialog, ?> callback) {
        super(1);
        this.$dialogBuilder = dialogBuilder;
        this.$callback = (Function1<HintDialog, Unit>) callback;
    }

    @Override
    public final Object invoke(Object it) {
        Intrinsics.checkNotNullParameter((View) it, "it");
        // The flag is written before dismiss() and before the callback, so it is already true when
        // each of them runs against the dialog.
        this.$dialogBuilder.dialog.singleButtonMode = true;
        this.$dialogBuilder.dialog.dismiss();
        this.$callback.invoke(this.$dialogBuilder.dialog);
        return Unit.INSTANCE;
    }
}
