/*
 * Row handler in RepeatDialog that picks a value based on repeatType, reports it through
 * onSelected and dismisses the dialog straight away.
 */
package app.dialog;

import android.view.View;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Unit;

public final class RepeatIntervalClick extends Lambda implements Function1 {
    public final RepeatDialog repeatDialog;

    public RepeatIntervalClick(RepeatDialog repeatDialog2) {
        super(1);
        this.repeatDialog = repeatDialog2;
    }

    @Override
    public final Object invoke(Object obj) {
        Intrinsics.checkNotNullParameter((View) obj, "it");
        RepeatDialog repeatDialog2 = this.repeatDialog;
        // Type 2 yields 1 and every other type yields 4; in updateSelection both values light the
        // fifth icon for their type.
        repeatDialog2.selected = repeatDialog2.repeatType == 2 ? 1 : 4;
        repeatDialog2.onSelected.invoke(Integer.valueOf(repeatDialog2.selected));
        this.repeatDialog.dismiss();
        return Unit.INSTANCE;
    }
}
