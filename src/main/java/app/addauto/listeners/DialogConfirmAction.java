/*
 * Adapts a no-argument callback to a dialog button action: invoke ignores the dialog beyond a null
 * check and runs the callback once per call.
 */
package app.addauto.listeners;

import com.lorrotor.homgar.ui.widget.dialog.HintDialog;

import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class DialogConfirmAction extends Lambda<Unit> implements Function1<HintDialog, Unit> {
    /**
     * Runs on each invoke; its result is discarded and Unit is returned.
     */
    public final Function0<Unit> $callback;

    public DialogConfirmAction(Function0<Unit> function0) {
        super(1);
        this.$callback = function0;
    }

    @Override // kotlin.jvm.functions.Function1
    public Unit invoke(HintDialog hintDialog) {
        Intrinsics.checkNotNullParameter(hintDialog, "it");
        this.$callback.invoke();
        return Unit.INSTANCE;
    }
}
