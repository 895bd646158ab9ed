package com.lorrotor.homgar.ui.fragment.device;

import com.lorrotor.homgar.ui.widget.dialog.HintDialog;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

/**
 * Callback that receives the HintDialog which fired. It closes that dialog first and then calls popBackStack
 * on the owning fragment.
 */
public final class PeakTariffNoticeDismissAction extends Lambda implements Function1 {
    public final PeakTariffNoticeFragment this$0;

    public PeakTariffNoticeDismissAction(PeakTariffNoticeFragment peakTariffNoticeFragment) {
        super(1);
        this.this$0 = peakTariffNoticeFragment;
    }

    @Override
    public final Object invoke(Object receiver) {
        HintDialog dialog = (HintDialog) receiver;
        Intrinsics.checkNotNullParameter(dialog, "it");
        dialog.dismiss();
        this.this$0.popBackStack();
        return Unit.INSTANCE;
    }
}
