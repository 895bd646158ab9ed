/*
 * Wraps a no-argument action as a function taking a HintDialog, so it can be passed where such a
 * callback is expected. The dialog must be non-null but is otherwise ignored, and the call always
 * returns Unit.
 */
package app.text;

import com.lorrotor.homgar.ui.widget.dialog.HintDialog;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class HintDialogClickAction extends Lambda<Unit> implements Function1<HintDialog, Unit> {
    public final Function0<Unit> action;

    public HintDialogClickAction(Function0<Unit> action) {
        super(1);
        this.action = action;
    }

    @Override // kotlin.jvm.functions.Function1
    public Unit invoke(HintDialog hintDialog) {
        runAction(hintDialog);
        return Unit.INSTANCE;
    }

    private void runAction(HintDialog it) {
        Intrinsics.checkNotNullParameter(it, "it");
        this.action.invoke();
    }
}
