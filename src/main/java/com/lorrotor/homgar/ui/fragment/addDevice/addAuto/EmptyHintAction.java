/*
 * Dialog callback that does nothing beyond rejecting a null dialog.
 */
package com.lorrotor.homgar.ui.fragment.addDevice.addAuto;

import com.lorrotor.homgar.ui.widget.dialog.HintDialog;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import kotlin.Unit;

public final class EmptyHintAction extends Lambda implements Function1 {
    /**
     * Holds no state, so a single shared instance can serve all callers.
     */
    public static final EmptyHintAction INSTANCE = new EmptyHintAction();

    public EmptyHintAction() {
        super(1);
    }

    @Override
    public final Object invoke(Object obj) {
        invoke((HintDialog) obj);
        return Unit.INSTANCE;
    }

    public final void invoke(HintDialog it) {
        Intrinsics.checkNotNullParameter(it, "it");
    }
}
