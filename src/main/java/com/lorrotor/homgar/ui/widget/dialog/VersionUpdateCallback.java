/*
 * Click handler of arity one that passes the builder's version update dialog to the callback
 * without dismissing it.
 */
package com.lorrotor.homgar.ui.widget.dialog;

import android.view.View;


import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class VersionUpdateCallback extends Lambda implements Function1 {
    public final Function1<VersionUpdateDialog, Unit> $callback;
    public final VersionUpdateDialog.DialogBuilder $dialogBuilder;

    public VersionUpdateCallback(VersionUpdateDialog.DialogBuilder dialogBuilder, Function1<VersionUpdateDialog, Unit> callback) {
        super(1);
        this.$callback = callback;
        this.$dialogBuilder = dialogBuilder;
    }

    @Override
    public final Object invoke(Object it) {
        Intrinsics.checkNotNullParameter((View) it, "it");
        // Any closing of the dialog is left to the callback, which receives the dialog itself.
        this.$callback.invoke(this.$dialogBuilder.dialog);
        return Unit.INSTANCE;
    }
}
