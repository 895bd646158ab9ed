/*
 * Row handler in RepeatDialog that fixes the selection at 5, reports it through onSelected and
 * closes the dialog in one tap, without waiting for confirm.
 */
package app.dialog;

import android.view.View;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Unit;

public final class RepeatCustomClick extends Lambda implements Function1 {
    public final RepeatDialog repeatDialog;

    public RepeatCustomClick(RepeatDialog repeatDialog2) {
        super(1);
        this.repeatDialog = repeatDialog2;
    }

    @Override
    public final Object invoke(Object obj) {
        Intrinsics.checkNotNullParameter((View) obj, "it");
        RepeatDialog repeatDialog2 = this.repeatDialog;
        // selected is stored before the callback, so the dialog's state already matches the value
        // being reported.
        repeatDialog2.selected = 5;
        repeatDialog2.onSelected.invoke(Integer.valueOf(5));
        this.repeatDialog.dismiss();
        return Unit.INSTANCE;
    }
}
