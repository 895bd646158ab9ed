package com.lorrotor.homgar.ui.fragment.device.HTV103FRF;

import fi.m_2;
import pi.l_2;
import qi.j_2;

/**
 * Takes a picked transparency value and reapplies the style.
 */
public final class ControllerStyleIntListener extends j_2 implements l_2 {
    public final ControllerStyleFragment fragment;

    public ControllerStyleIntListener(ControllerStyleFragment controllerStyleFragment) {
        super(1);
        this.fragment = controllerStyleFragment;
    }

    @Override
    public final Object invoke(Object o) {
        int i = ((Number) o).intValue();
        // The value is stored as given, with no range check, before applyStyle runs.
        this.fragment.transparency = i;
        this.fragment.applyStyle();
        return m_2.a;
    }
}
