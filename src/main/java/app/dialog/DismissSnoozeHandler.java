/*
 * Click callback that closes a SnoozeDialog without reporting any choice. It rejects a null
 * clicked View, dismisses the dialog, and returns Unit so it fits the Function1 contract.
 */
package app.dialog;

import android.view.View;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class DismissSnoozeHandler extends Lambda implements Function1 {
    public final SnoozeDialog dialog;

    public DismissSnoozeHandler(SnoozeDialog snoozeDialog) {
        super(1);
        this.dialog = snoozeDialog;
    }

    @Override
    public final Object invoke(Object obj) {
        Intrinsics.checkNotNullParameter((View) obj, "it");
        this.dialog.dismiss();
        return Unit.INSTANCE;
    }
}
