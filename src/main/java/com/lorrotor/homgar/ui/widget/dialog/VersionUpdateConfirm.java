/*
 * Click handler of arity one that dismisses the version update dialog and then passes that dialog
 * to the callback.
 */
package com.lorrotor.homgar.ui.widget.dialog;

import android.view.View;


import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class VersionUpdateConfirm extends Lambda implements Function1 {
    public final VersionUpdateDialog.DialogBuilder $dialogBuilder;
    public final Function1<VersionUpdateDialog, Unit> $callback;

    public VersionUpdateConfirm(VersionUpdateDialog.DialogBuilder dialogBuilder, Function1<VersionUpdateDialog, Unit> callback) {
        super(1);
        this.$dialogBuilder = dialogBuilder;
        this.$callback = callback;
    }

    @Override
    public final Object invoke(Object it) {
        Intrinsics.checkNotNullParameter((View) it, "it");
        // dismiss() runs first, so by the time the callback receives the dialog, the dialog has
        // already been told to close.
        this.$dialogBuilder.dialog.dismiss();
        this.$callback.invoke(this.$dialogBuilder.dialog);
        return Unit.INSTANCE;
    }
}
