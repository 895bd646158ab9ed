/*
 * Click handler of arity one that closes the version update dialog and then hands that same dialog
 * to the callback.
 */
package com.lorrotor.homgar.ui.widget.dialog;

import android.view.View;


import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class VersionUpdateDismiss extends Lambda implements Function1 {
    public final VersionUpdateDialog.DialogBuilder $dialogBuilder;
    public final Function1<VersionUpdateDialog, Unit> $callback;

    public VersionUpdateDismiss(VersionUpdateDialog.DialogBuilder dialogBuilder, Function1<VersionUpdateDialog, Unit> callback) {
        super(1);
        this.$dialogBuilder = dialogBuilder;
        this.$callback = callback;
    }

    @Override
    public final Object invoke(Object it) {
        Intrinsics.checkNotNullParameter((View) it, "it");
        // The order is dismiss() first and the callback second, so the callback only ever sees an
        // already dismissed dialog.
        this.$dialogBuilder.dialog.dismiss();
        this.$callback.invoke(this.$dialogBuilder.dialog);
        return Unit.INSTANCE;
    }
}
