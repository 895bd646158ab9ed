package com.lorrotor.homgar.ui.fragment.device.HTV103FRF;

import com.lorrotor.homgar.ui.widget.dialog.HintDialog;

import fi.m_2;
import pi.l_2;
import qi.i_2;
import qi.j_2;

/**
 * Handles the confirm button on the mist mode screen. Dismissing the dialog is left to the save
 * path.
 */
public final class MistModeConfirmListener extends j_2 implements l_2 {
    public final MistModeSettingsFragment fragment;

    public MistModeConfirmListener(MistModeSettingsFragment mistModeSettingsFragment) {
        super(1);
        this.fragment = mistModeSettingsFragment;
    }

    @Override
    public final Object invoke(Object o) {
        i_2.f((HintDialog) o, "it");
        // The dialog argument is checked but not otherwise used.
        MistModeSettingsFragment.saveSettings(this.fragment);
        return m_2.a;
    }
}
