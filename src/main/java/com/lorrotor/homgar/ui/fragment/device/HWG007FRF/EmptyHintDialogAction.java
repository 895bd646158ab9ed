/*
 * Shared dialog callback that only requires a non-null HintDialog argument and returns Unit. It
 * neither dismisses the dialog nor touches any state, so it can stand wherever a no-op listener is
 * needed.
 */
package com.lorrotor.homgar.ui.fragment.device.HWG007FRF;

import com.lorrotor.homgar.ui.widget.dialog.HintDialog;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class EmptyHintDialogAction extends Lambda implements Function1 {
    /**
     * The class is stateless, so this one instance can serve every caller.
     */
    public static final EmptyHintDialogAction INSTANCE = new EmptyHintDialogAction();

    public EmptyHintDialogAction() {
        super(1);
    }

    @Override
    public final Object invoke(Object o1) {

        final HintDialog it = (HintDialog) o1;
        Intrinsics.checkNotNullParameter(it, "it");
        return Unit.INSTANCE;
    }
}
