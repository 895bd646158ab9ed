/*
 * Click callback for the fifth snooze row, labelled 20 minutes. After a null check on the clicked
 * View, it sends index 4 to the dialog's onValueSelected and then dismisses the dialog.
 */
package app.dialog;

import android.view.View;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class SnoozeOption4Listener extends Lambda implements Function1 {
    public final SnoozeDialog dialog;

    public SnoozeOption4Listener(SnoozeDialog snoozeDialog) {
        super(1);
        this.dialog = snoozeDialog;
    }

    @Override
    public final Object invoke(Object obj) {
        Intrinsics.checkNotNullParameter((View) obj, "it");
        // The choice is reported first, so the callback runs while the dialog is still showing.
        this.dialog.onValueSelected.invoke(4);
        this.dialog.dismiss();
        return Unit.INSTANCE;
    }
}
