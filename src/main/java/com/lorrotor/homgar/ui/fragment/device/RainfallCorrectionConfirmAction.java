/*
 * Confirm callback for a HintDialog: once the dialog argument passes the null check, it passes the
 * owning fragment to the static RainfallCorrectionFragment.saveRainfallCorrection. The dialog is
 * left open here.
 */
package com.lorrotor.homgar.ui.fragment.device;

import com.lorrotor.homgar.ui.widget.dialog.HintDialog;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class RainfallCorrectionConfirmAction extends Lambda implements Function1 {
    public final RainfallCorrectionFragment this$0;

    public RainfallCorrectionConfirmAction(RainfallCorrectionFragment rainfallCorrectionFragment) {
        super(1);
        this.this$0 = rainfallCorrectionFragment;
    }

    @Override
    public final Object invoke(Object receiver) {
        Intrinsics.checkNotNullParameter((HintDialog) receiver, "it");
        // Any exception from the save call propagates to whoever invoked this callback.
        RainfallCorrectionFragment.saveRainfallCorrection(this.this$0);
        return Unit.INSTANCE;
    }
}
