package com.lorrotor.homgar.ui.fragment.device.HTV103FRF;

import com.lorrotor.homgar.ui.widget.dialog.HintDialog;

import fi.m_2;
import pi.l_2;
import qi.i_2;
import qi.j_2;

/**
 * Handles the confirm button on the style screen. Dismissing the dialog is left to the save path.
 */
public final class ControllerStyleConfirmListener extends j_2 implements l_2 {
    public final ControllerStyleFragment fragment;

    public ControllerStyleConfirmListener(ControllerStyleFragment controllerStyleFragment) {
        super(1);
        this.fragment = controllerStyleFragment;
    }

    @Override
    public final Object invoke(Object o) {
        i_2.f((HintDialog) o, "it");
        // The dialog argument is checked but not otherwise used.
        ControllerStyleFragment.saveStyle(this.fragment);
        return m_2.a;
    }
}
