/*
 * Click handler of arity one that closes the dialog held by an EventShowDialog builder; it does
 * nothing else and returns Unit.
 */
package com.lorrotor.homgar.ui.widget.dialog;

import android.view.View;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class EventShowDismissAction extends Lambda implements Function1 {
    public final EventShowDialog.DialogBuilder $dialogBuilder;

    public EventShowDismissAction(EventShowDialog.DialogBuilder dialogBuilder) {
        super(1);
        this.$dialogBuilder = dialogBuilder;
    }

    @Override
    public final Object invoke(Object it) {
        // The cast and the null check both throw before anything is dismissed if the argument is
        // not a non-null View.
        Intrinsics.checkNotNullParameter((View) it, "it");
        this.$dialogBuilder.getDialog().dismiss();
        return Unit.INSTANCE;
    }
}
