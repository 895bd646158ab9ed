package com.lorrotor.homgar.ui.fragment.device.HCS0530THO;

import fi.m_2;
import pi.l_2;
import qi.j_2;

public final class DismissThenReloadListener extends j_2 implements l_2 {
    public final HCS0530THOStyleFragment fragment;

    public DismissThenReloadListener(HCS0530THOStyleFragment fragment) {
        super(1);
        this.fragment = fragment;
    }

    @Override
    public final Object invoke(Object o) {
        // The dialog argument is ignored; all handling is left to the fragment's static
        // onHintConfirmed.
        HCS0530THOStyleFragment.onHintConfirmed(this.fragment);
        return m_2.a;
    }
}
