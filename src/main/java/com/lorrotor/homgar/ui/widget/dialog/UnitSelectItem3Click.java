/*
 * Click handler for a unit select dialog option. The dialog is dismissed before the listener
 * receives the fixed index 3.
 */
package com.lorrotor.homgar.ui.widget.dialog;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class UnitSelectItem3Click extends Lambda implements Function1 {
    public final UnitSelectDialog.DialogBuilder builder;
    public final Function1<Integer, Unit> listener;

    @Override
    public final Object invoke(Object obj) {
        // Throws on a null argument; otherwise the argument plays no part in the result.
        Intrinsics.checkNotNullParameter(obj, "it");
        this.builder.getDialog().dismiss();
        this.listener.invoke(3);
        return Unit.INSTANCE;
    }

    public UnitSelectItem3Click(UnitSelectDialog.DialogBuilder dialogBuilder, Function1<? super Integer, ?> listener) {
        super(1);
        this.builder = dialogBuilder;
        this.listener = (Function1<Integer, Unit>) listener;
    }
}
