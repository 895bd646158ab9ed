/*
 * Confirm-click handler of arity one that reports the dialog's selected duration to the callback
 * and then dismisses the dialog.
 */
package com.lorrotor.homgar.ui.widget.dialog;

import android.view.View;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class RainDelaySelectConfirm extends Lambda implements Function1 {
    public final Function1<RainDelaySelectDialog.Duration, Unit> $callback;
    public final RainDelaySelectDialog.DialogBuilder $dialogBuilder;

    public RainDelaySelectConfirm(Function1<? super RainDelaySelectDialog.Duration, Unit> callback, RainDelaySelectDialog.DialogBuilder dialogBuilder) {
        super(1);
        this.$callback = (Function1<RainDelaySelectDialog.Duration, Unit>) callback;
        this.$dialogBuilder = dialogBuilder;
    }

    @Override
    public final Object invoke(Object it) {
        Intrinsics.checkNotNullParameter((View) it, "it");
        // getDuration() is read before dismiss(), so the value comes from the dialog while it is
        // still showing and the callback runs before it closes.
        this.$callback.invoke(this.$dialogBuilder.dialog.getDuration());
        this.$dialogBuilder.dialog.dismiss();
        return Unit.INSTANCE;
    }
}
