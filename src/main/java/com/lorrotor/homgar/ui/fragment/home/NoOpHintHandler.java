/*
 * Shared HintDialog callback whose only work is the null check on its argument; it neither
 * dismisses the dialog nor calls any fragment.
 */
package com.lorrotor.homgar.ui.fragment.home;

import com.lorrotor.homgar.ui.widget.dialog.HintDialog;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import kotlin.Unit;

import org.jetbrains.annotations.NotNull;

public final class NoOpHintHandler extends Lambda implements Function1 {
    /**
     * One instance serves every caller because the handler holds no fields.
     */
    public static final NoOpHintHandler INSTANCE = new NoOpHintHandler();

    public NoOpHintHandler() {
        super(1);
    }

    @Override
    public final Object invoke(Object obj) {
        invoke((HintDialog) obj);
        return Unit.INSTANCE;
    }

    public final void invoke(@NotNull HintDialog hintDialog) {
        Intrinsics.checkNotNullParameter(hintDialog, "it");
    }
}
