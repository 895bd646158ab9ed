/*
 * Confirm click for the edit dialog. It hands the dialog itself and the current text of its edit
 * field to a two-argument callback. It never dismisses the dialog, so closing it, for example
 * after checking the text, is left to the callback.
 */
package com.lorrotor.homgar.ui.widget.dialog;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class EditDialogConfirmClick extends Lambda implements Function1 {
    public final Function2<EditDialog, String, Unit> listener;
    public final EditDialog.DialogBuilder builder;

    @Override
    public final Object invoke(Object obj) {
        Intrinsics.checkNotNullParameter(obj, "it");
        Function2<EditDialog, String, Unit> callback = this.listener;
        EditDialog editDialog = this.builder.getDialog();
        // The text is read at click time, so it holds whatever is in the field at that moment,
        // including an empty string.
        callback.invoke(editDialog, editDialog.getEditText().getText().toString());
        return Unit.INSTANCE;
    }

    public EditDialogConfirmClick(Function2<? super EditDialog, ? super String, ?> listener, EditDialog.DialogBuilder dialogBuilder) {
        super(1);
        this.listener = (Function2<EditDialog, String, Unit>) listener;
        this.builder = dialogBuilder;
    }
}
