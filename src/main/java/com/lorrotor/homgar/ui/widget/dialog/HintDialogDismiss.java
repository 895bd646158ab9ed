/*
 * Click handler of arity one that only dismisses the builder's dialog; it holds and invokes no
 * callback and leaves singleButtonMode as it was.
 */
package com.lorrotor.homgar.ui.widget.dialog;

import android.view.View;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class HintDialogDismiss extends Lambda implements Function1 {
    public final HintDialog.DialogBuilder $dialogBuilder;

    public HintDialogDismiss(HintDialog.DialogBuilder dialogBuilder) {
        super(1);
        this.$dialogBuilder = dialogBuilder;
    }

    @Override
    public final Object invoke(Object it) {
        // Throws if the clicked view is null, before anything is dismissed.
        Intrinsics.checkNotNullParameter((View) it, "it");
        this.$dialogBuilder.dialog.dismiss();
        return Unit.INSTANCE;
    }
}
