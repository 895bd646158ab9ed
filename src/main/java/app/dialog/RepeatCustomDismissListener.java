/*
 * Cancel handler for RepeatCustomDialog: it dismisses the dialog without touching repeatDays or
 * calling the confirm listener, and its untyped invoke casts to View and returns Unit.INSTANCE.
 */
package app.dialog;

import android.view.View;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kotlin.Unit;

/**
 *  重复周期 关闭
 */
public final class RepeatCustomDismissListener extends Lambda implements Function1 {
    public final RepeatCustomDialog dialog;

    public RepeatCustomDismissListener(RepeatCustomDialog repeatCustomDialog) {
        super(1);
        dialog = repeatCustomDialog;
    }

    @Override
    public Object invoke(Object view) {
        this.invoke((View)view);
        return Unit.INSTANCE;
    }

    public final void invoke(@org.jetbrains.annotations.NotNull View it) {
        dialog.dismiss();
    }
}
