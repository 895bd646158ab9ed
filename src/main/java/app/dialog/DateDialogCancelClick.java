/*
 * Cancel handler for DatePickerDialog that dismisses it without calling onConfirm, so no date is
 * reported back.
 */
package app.dialog;

import android.view.View;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Unit;

public final class DateDialogCancelClick extends Lambda implements Function1 {
    public final DatePickerDialog dateDialog;

    public DateDialogCancelClick(DatePickerDialog datePickerDialog) {
        super(1);
        this.dateDialog = datePickerDialog;
    }

    @Override
    public final Object invoke(Object obj) {
        // The clicked view is only null-checked and nothing else uses it.
        Intrinsics.checkNotNullParameter((View) obj, "it");
        this.dateDialog.dismiss();
        return Unit.INSTANCE;
    }
}
