/*
 * The confirm-button lambda for TimePickerDialog. It hands the dialog's current hour and minute,
 * as last written by the picker's change listener, to the caller's callback. It then dismisses the
 * dialog, so the callback runs while the dialog is still showing.
 */
package app.dialog;

import android.view.View;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class TimeConfirmClickAction extends Lambda implements Function1 {
    public final Function2<Integer, Integer, Unit> callback;
    public final TimePickerDialog dialog;

    @Override
    public Object invoke(Object p1) {
        Intrinsics.checkNotNullParameter((View) p1, "it");
        this.callback.invoke(dialog.hour, dialog.minute);
        this.dialog.dismiss();
        return Unit.INSTANCE;
    }

    @SuppressWarnings("unchecked")
    public TimeConfirmClickAction(Function2<? super Integer, ? super Integer, ?> callback, TimePickerDialog timePickerDialog) {
        super(1);
        // The unchecked cast only narrows the generic type. The callback's return value is
        // ignored.
        this.callback = (Function2<Integer, Integer, Unit>) callback;
        this.dialog = timePickerDialog;
    }
}
