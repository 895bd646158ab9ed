package com.lorrotor.homgar.ui.fragment.device.HTV103FRF;

import com.lorrotor.homgar.ui.widget.dialog.HintDialog;

import fi.m_2;
import pi.l_2;
import qi.i_2;
import qi.j_2;

/**
 * Handles the exit prompt on the mist mode screen by closing the dialog and then calling R2.
 */
public final class MistModeExitDialogListener extends j_2 implements l_2 {
    public final MistModeSettingsFragment fragment;

    public MistModeExitDialogListener(MistModeSettingsFragment mistModeSettingsFragment) {
        super(1);
        this.fragment = mistModeSettingsFragment;
    }

    @Override
    public final Object invoke(Object o) {
        HintDialog hintDialog = (HintDialog) o;
        i_2.f(hintDialog, "it");
        // The dialog is dismissed before R2 runs.
        hintDialog.dismiss();
        this.fragment.R2();
        return m_2.a;
    }
}
