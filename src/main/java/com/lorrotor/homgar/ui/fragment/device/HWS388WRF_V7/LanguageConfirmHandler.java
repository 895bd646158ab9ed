/*
 * Callback that checks the HintDialog is non-null and calls the static saveSettings on the held
 * language fragment, without dismissing the dialog here. LanguageDismissHandler is the counterpart
 * that closes the dialog and leaves.
 */
package com.lorrotor.homgar.ui.fragment.device.HWS388WRF_V7;

import com.lorrotor.homgar.ui.widget.dialog.HintDialog;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class LanguageConfirmHandler extends Lambda implements Function1 {
    public final HWS388WRFLanguageFragment fragment;
    public LanguageConfirmHandler(HWS388WRFLanguageFragment fragment) {
        super(1);
        this.fragment = fragment;
    }
    @Override
    public final Object invoke(Object p1) {
        HintDialog it = (HintDialog) p1;
        // A null dialog throws here, before saveSettings runs.
        Intrinsics.checkNotNullParameter(it, "it");
        HWS388WRFLanguageFragment.saveSettings(this.fragment);
        return Unit.INSTANCE;
    }
}
