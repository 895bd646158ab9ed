/*
 * Click callback for the fourth snooze row. After a null check on the clicked View, it reports
 * index 3 to the dialog's onValueSelected and then dismisses the dialog.
 */
package app.dialog;

import android.view.View;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class SnoozeOption3Listener extends Lambda implements Function1 {
    public final SnoozeDialog dialog;

    public SnoozeOption3Listener(SnoozeDialog snoozeDialog) {
        super(1);
        this.dialog = snoozeDialog;
    }

    @Override
    public final Object invoke(Object obj) {
        Intrinsics.checkNotNullParameter((View) obj, "it");
        // The choice is reported before dismissal, the reverse of the order used by the plan-type
        // row handlers.
        this.dialog.onValueSelected.invoke(3);
        this.dialog.dismiss();
        return Unit.INSTANCE;
    }
}
