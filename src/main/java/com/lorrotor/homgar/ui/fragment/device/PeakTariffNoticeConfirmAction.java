/*
 * Confirm callback for a HintDialog: it checks that the dialog argument is not null and then calls
 * saveTariff on the owning fragment. It does not dismiss the dialog itself.
 */
package com.lorrotor.homgar.ui.fragment.device;

import com.lorrotor.homgar.ui.widget.dialog.HintDialog;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class PeakTariffNoticeConfirmAction extends Lambda implements Function1 {
    public final PeakTariffNoticeFragment this$0;

    public PeakTariffNoticeConfirmAction(PeakTariffNoticeFragment peakTariffNoticeFragment) {
        super(1);
        this.this$0 = peakTariffNoticeFragment;
    }

    @Override
    public final Object invoke(Object receiver) {
        // A null dialog makes checkNotNullParameter throw before anything is saved.
        Intrinsics.checkNotNullParameter((HintDialog) receiver, "it");
        this.this$0.saveTariff();
        return Unit.INSTANCE;
    }
}
