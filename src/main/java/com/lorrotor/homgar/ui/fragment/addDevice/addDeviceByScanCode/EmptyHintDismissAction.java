/*
 * A dialog callback that only null-checks the dialog and returns. It neither dismisses nor changes
 * anything, so closing is left to the dialog itself.
 */
package com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode;

import com.lorrotor.homgar.ui.widget.dialog.HintDialog;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class EmptyHintDismissAction extends Lambda implements Function1 {
    /**
     * Holds no state, so one shared instance serves every caller.
     */
    public static final EmptyHintDismissAction INSTANCE = new EmptyHintDismissAction();

    public EmptyHintDismissAction() {
        super(1);
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object o) {
        Intrinsics.checkNotNullParameter((HintDialog) o, "it");
        return Unit.INSTANCE;
    }
}
