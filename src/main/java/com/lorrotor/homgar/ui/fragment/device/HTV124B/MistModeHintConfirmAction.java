/*
 * Confirm callback for the mist-mode HintDialog. It passes the captured fragment to the fragment
 * class's static saveSettings and does not dismiss the dialog itself.
 */
package com.lorrotor.homgar.ui.fragment.device.HTV124B;

import com.lorrotor.homgar.ui.widget.dialog.HintDialog;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

/**
 * Saves the mist mode settings when the hint dialog is confirmed.
 */
public final class MistModeHintConfirmAction extends Lambda implements Function1 {
    public final BleMistModeSettingsFragment fragment;

    @Override
    public final Object invoke(Object p1) {
        HintDialog it = (HintDialog) p1;
        // The dialog argument is only null-checked, not otherwise used.
        Intrinsics.checkNotNullParameter(it, "it");
        BleMistModeSettingsFragment.saveSettings(fragment);
        return Unit.INSTANCE;
    }

    public MistModeHintConfirmAction(BleMistModeSettingsFragment bleMistModeSettingsFragment) {
        super(1);
        this.fragment = bleMistModeSettingsFragment;
    }
}
