package com.lorrotor.homgar.ui.fragment.device.HTV103FRF;

import fi.m_2;
import pi.l_2;
import qi.i_2;
import qi.j_2;

/**
 * Takes a picked text colour string and reapplies the style.
 */
public final class ControllerStyleStringListener extends j_2 implements l_2 {
    public final ControllerStyleFragment fragment;

    public ControllerStyleStringListener(ControllerStyleFragment controllerStyleFragment) {
        super(1);
        this.fragment = controllerStyleFragment;
    }

    @Override
    public final Object invoke(Object o) {
        String str = (String) o;
        i_2.f(str, "it");
        // The field is assigned before applyStyle runs, and the value is stored without
        // validation.
        this.fragment.textColor = str;
        this.fragment.applyStyle();
        return m_2.a;
    }
}
