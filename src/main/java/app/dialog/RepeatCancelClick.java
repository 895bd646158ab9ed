/*
 * Cancel handler for RepeatDialog: it dismisses the dialog without calling onSelected, so any
 * change to selected made while it was open is not reported.
 */
package app.dialog;

import android.view.View;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Unit;

public final class RepeatCancelClick extends Lambda implements Function1 {
    public final RepeatDialog repeatDialog;

    public RepeatCancelClick(RepeatDialog repeatDialog2) {
        super(1);
        this.repeatDialog = repeatDialog2;
    }

    @Override
    public final Object invoke(Object obj) {
        // The clicked view is checked for null and otherwise unused.
        Intrinsics.checkNotNullParameter((View) obj, "it");
        this.repeatDialog.dismiss();
        return Unit.INSTANCE;
    }
}
