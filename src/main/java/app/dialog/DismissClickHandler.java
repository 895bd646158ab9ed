/*
 * Click callback for the cancel view of a PlanTypeDialog. Given the clicked View, it throws if
 * that view is null, otherwise dismisses the dialog and returns Unit, as a Kotlin one-argument
 * function must.
 */
package app.dialog;

import android.view.View;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class DismissClickHandler extends Lambda implements Function1 {
    public final PlanTypeDialog dialog;

    public DismissClickHandler(PlanTypeDialog planTypeDialog) {
        super(1);
        this.dialog = planTypeDialog;
    }

    @Override
    public final Object invoke(Object obj) {
        Intrinsics.checkNotNullParameter((View) obj, "it");
        this.dialog.dismiss();
        return Unit.INSTANCE;
    }
}
