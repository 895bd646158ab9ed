/*
 * Confirm callback for a HintDialog in WaterShortageCorrectionFragment that runs the fragment's
 * static saveAndExit on the fragment given at construction.
 */
package com.lorrotor.homgar.ui.fragment.device;

import com.lorrotor.homgar.ui.widget.dialog.HintDialog;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class WaterShortageConfirmAction extends Lambda implements Function1 {
    public final WaterShortageCorrectionFragment fragment;

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        // The dialog is only null-checked and is not dismissed here.
        Intrinsics.checkNotNullParameter((HintDialog) obj, "it");
        WaterShortageCorrectionFragment.saveAndExit(this.fragment);
        return Unit.INSTANCE;
    }

    public WaterShortageConfirmAction(WaterShortageCorrectionFragment waterShortageCorrectionFragment) {
        super(1);
        this.fragment = waterShortageCorrectionFragment;
    }
}
