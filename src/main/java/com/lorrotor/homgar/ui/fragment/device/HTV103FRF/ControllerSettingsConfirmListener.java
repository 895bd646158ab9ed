package com.lorrotor.homgar.ui.fragment.device.HTV103FRF;

import com.lorrotor.homgar.ui.widget.dialog.HintDialog;

import fi.m_2;
import pi.l_2;
import qi.i_2;
import qi.j_2;

/**
 * Handles the confirm button of the settings prompt. Unlike the exit listener, it leaves
 * dismissing the dialog to the save path.
 */
public final class ControllerSettingsConfirmListener extends j_2 implements l_2 {
    public final ControllerSettingsFragment fragment;

    public ControllerSettingsConfirmListener(ControllerSettingsFragment controllerSettingsFragment) {
        super(1);
        this.fragment = controllerSettingsFragment;
    }

    @Override
    public final Object invoke(Object o) {
        i_2.f((HintDialog) o, "it");
        // The dialog argument is not used beyond the check; only the fragment is saved.
        ControllerSettingsFragment.saveSettings(this.fragment);
        return m_2.a;
    }
}
