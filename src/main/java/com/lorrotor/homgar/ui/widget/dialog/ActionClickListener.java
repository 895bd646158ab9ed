/*
 * Adapts a no-argument callback to a one-argument click handler. The argument is only null-checked
 * and otherwise ignored; then the wrapped listener runs, and Unit is returned.
 */
package com.lorrotor.homgar.ui.widget.dialog;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class ActionClickListener extends Lambda implements Function1 {
    public final Function0<Unit> listener;

    @Override
    public final Object invoke(Object obj) {
        Intrinsics.checkNotNullParameter(obj, "it");
        this.listener.invoke();
        return Unit.INSTANCE;
    }

    public ActionClickListener(Function0<Unit> listener) {
        super(1);
        this.listener = listener;
    }
}
