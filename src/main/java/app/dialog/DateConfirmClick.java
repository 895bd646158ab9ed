/*
 * Confirm handler for DatePickerDialog: it reads the picker's year, month and day, hands them to
 * the dialog's onConfirm callback, then dismisses the dialog.
 */
package app.dialog;

import android.view.View;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Unit;

public final class DateConfirmClick extends Lambda implements Function1 {
    public final DatePickerDialog dateDialog;

    public DateConfirmClick(DatePickerDialog datePickerDialog) {
        super(1);
        this.dateDialog = datePickerDialog;
    }

    @Override
    public final Object invoke(Object obj) {
        Intrinsics.checkNotNullParameter((View) obj, "it");
        DatePickerDialog datePickerDialog = this.dateDialog;
        // The year goes out as an offset from 2020, the inverse of setDate's addition, so 2024 is
        // reported as 4; month and day pass through as the picker returns them.
        datePickerDialog.onConfirm.invoke(Integer.valueOf(datePickerDialog.datePicker.getYear() - 2020), Integer.valueOf(this.dateDialog.datePicker.getMonth()), Integer.valueOf(this.dateDialog.datePicker.getDay()));
        this.dateDialog.dismiss();
        return Unit.INSTANCE;
    }
}
