/*
 * Click handler of arity one that closes the unit selection dialog and reports the fixed option
 * value 7 to the callback.
 */
package com.lorrotor.homgar.ui.widget.dialog;

import android.view.View;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class UnitSelectItem7Click extends Lambda implements Function1 {
    public final UnitSelectDialog.DialogBuilder $dialogBuilder;
    public final Function1<Integer, Unit> $callback;

    public UnitSelectItem7Click(UnitSelectDialog.DialogBuilder dialogBuilder, Function1<? super Integer, ?> callback) {
        super(1);
        this.$dialogBuilder = dialogBuilder;
        this.$callback = (Function1<Integer, Unit>) callback;
    }

    @Override
    public final Object invoke(Object it) {
        Intrinsics.checkNotNullParameter((View) it, "it");
        // The dialog is dismissed before the callback runs, and the value passed is always the
        // constant 7, whichever view was clicked.
        this.$dialogBuilder.getDialog().dismiss();
        this.$callback.invoke(7);
        return Unit.INSTANCE;
    }
}
