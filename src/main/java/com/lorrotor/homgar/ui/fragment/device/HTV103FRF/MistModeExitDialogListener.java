/*
 * One-argument callback that takes a HintDialog, dismisses it and pops the mist mode fragment off
 * the back stack without calling saveSettings, so unsaved changes are dropped.
 */
package com.lorrotor.homgar.ui.fragment.device.HTV103FRF;

import com.lorrotor.homgar.ui.widget.dialog.HintDialog;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class MistModeExitDialogListener extends Lambda implements Function1 {
    public final MistModeSettingsFragment fragment;

    public MistModeExitDialogListener(MistModeSettingsFragment mistModeSettingsFragment) {
        super(1);
        this.fragment = mistModeSettingsFragment;
    }

    @Override
    public final Object invoke(Object o) {
        HintDialog hintDialog = (HintDialog) o;
        Intrinsics.checkNotNullParameter(hintDialog, "it");
        // The dialog is closed before navigating back, so it does not remain over the previous
        // screen.
        hintDialog.dismiss();
        this.fragment.popBackStack();
        return Unit.INSTANCE;
    }
}
