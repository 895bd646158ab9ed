/*
 * Click handler of arity one that dismisses the builder's dialog and then passes that dialog to
 * the callback.
 */
package com.lorrotor.homgar.ui.widget.dialog;

import android.view.View;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class HintDialogConfirm extends Lambda implements Function1 {
    public final HintDialog.DialogBuilder $dialogBuilder;
    public final Function1<HintDialog, Unit> $callback;

    public HintDialogConfirm(HintDialog.DialogBuilder dialogBuilder, Function1<? super HintDialog, ?> callback) {
        super(1);
        this.$dialogBuilder = dialogBuilder;
        this.$callback = (Function1<HintDialog, Unit>) callback;
    }

    @Override
    public final Object invoke(Object it) {
        Intrinsics.checkNotNullParameter((View) it, "it");
        // Unlike the handlers that set singleButtonMode, this one leaves that flag untouched, so
        // the callback sees whatever value it already had.
        this.$dialogBuilder.dialog.dismiss();
        this.$callback.invoke(this.$dialogBuilder.dialog);
        return Unit.INSTANCE;
    }
}
