/*
 * Dialog action that only null-checks the dialog and returns Unit, for a button that needs no
 * extra work.
 */
package app.addauto.listeners;

import com.lorrotor.homgar.ui.widget.dialog.HintDialog;

import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.functions.Function1;

public final class NoOpDialogAction extends Lambda<Unit> implements Function1<HintDialog, Unit> {
    /**
     * One shared instance is enough, since the action holds no state.
     */
    public static final NoOpDialogAction INSTANCE = new NoOpDialogAction();

    public NoOpDialogAction() {
        super(1);
    }

    @Override // kotlin.jvm.functions.Function1
    public Unit invoke(HintDialog hintDialog) {
        Intrinsics.checkNotNullParameter(hintDialog, "it");
        return Unit.INSTANCE;
    }
}
