/*
 * Confirm handler for RepeatDialog that closes the dialog and reports its current selected value
 * through onSelected.
 */
package app.dialog;

import android.view.View;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Unit;

public final class RepeatConfirmClick extends Lambda implements Function1 {
    public final RepeatDialog repeatDialog;

    public RepeatConfirmClick(RepeatDialog repeatDialog2) {
        super(1);
        this.repeatDialog = repeatDialog2;
    }

    @Override
    public final Object invoke(Object obj) {
        Intrinsics.checkNotNullParameter((View) obj, "it");
        // Dismissal comes before the callback, so the callback runs with the dialog already
        // closed; selected is still read from the dialog object afterwards.
        this.repeatDialog.dismiss();
        RepeatDialog repeatDialog2 = this.repeatDialog;
        repeatDialog2.onSelected.invoke(Integer.valueOf(repeatDialog2.selected));
        return Unit.INSTANCE;
    }
}
