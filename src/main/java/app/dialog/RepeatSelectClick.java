/*
 * Row handler in RepeatDialog that changes the selection and refreshes the check icons, but leaves
 * the dialog open and reports nothing itself.
 */
package app.dialog;

import android.view.View;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Unit;

public final class RepeatSelectClick extends Lambda implements Function1 {
    public final RepeatDialog repeatDialog;

    public RepeatSelectClick(RepeatDialog repeatDialog2) {
        super(1);
        this.repeatDialog = repeatDialog2;
    }

    @Override
    public final Object invoke(Object obj) {
        Intrinsics.checkNotNullParameter((View) obj, "it");
        RepeatDialog repeatDialog2 = this.repeatDialog;
        // Type 2 stores 4 and every other type 3; for types 0, 1 and 2 either value lights the
        // fourth icon.
        repeatDialog2.selected = repeatDialog2.repeatType != 2 ? 3 : 4;
        repeatDialog2.updateSelection();
        return Unit.INSTANCE;
    }
}
