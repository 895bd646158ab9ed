/*
 * Click handler of arity one that sets singleButtonMode on the builder's dialog and then passes
 * that same dialog to the given callback.
 */
package com.lorrotor.homgar.ui.widget.dialog;

import android.view.View;

import app.text.UpgradeConfirmAction;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class HintDialogAccept extends Lambda implements Function1 {
    public final HintDialog.DialogBuilder $dialogBuilder;
    public final Function1<HintDialog, Unit> $callback;

    /**
     * The callback arrives as an UpgradeConfirmAction and is stored as a Function1 that takes the
     * dialog.
     */
    public HintDialogAccept(HintDialog.DialogBuilder dialogBuilder, UpgradeConfirmAction callback) {
        super(1);
        this.$dialogBuilder = dialogBuilder;
        this.$callback = callback;
    }

    // Marks the dialog without dismissing it; the callback decides what happens next.
    @Override
    public final Object invoke(Object it) {
        Intrinsics.checkNotNullParameter((View) it, "it");
        HintDialog dialog = this.$dialogBuilder.dialog;
        // The flag is set first, so the callback already sees singleButtonMode as true when it
        // receives the dialog.
        dialog.singleButtonMode = true;
        this.$callback.invoke(dialog);
        return Unit.INSTANCE;
    }
}
