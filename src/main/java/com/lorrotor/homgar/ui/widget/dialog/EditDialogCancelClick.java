/*
 * Cancel click for the edit dialog. It dismisses the dialog first and only then runs the
 * no-argument listener, so the listener always runs with the dialog already dismissed.
 */
package com.lorrotor.homgar.ui.widget.dialog;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class EditDialogCancelClick extends Lambda implements Function1 {
    public final EditDialog.DialogBuilder builder;
    public final Function0<?> listener;

    @Override
    public final Object invoke(Object obj) {
        Intrinsics.checkNotNullParameter(obj, "it");
        this.builder.getDialog().dismiss();
        this.listener.invoke();
        return Unit.INSTANCE;
    }

    public EditDialogCancelClick(EditDialog.DialogBuilder dialogBuilder, Function0<?> listener) {
        super(1);
        this.builder = dialogBuilder;
        this.listener = listener;
    }
}
