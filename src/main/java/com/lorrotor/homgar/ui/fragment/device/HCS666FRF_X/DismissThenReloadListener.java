package com.lorrotor.homgar.ui.fragment.device.HCS666FRF_X;

import fi.m_2;
import pi.l_2;
import qi.j_2;

public final class DismissThenReloadListener extends j_2 implements l_2 {
    public final HCS666FRF_XStyleFragment fragment;

    public DismissThenReloadListener(HCS666FRF_XStyleFragment fragment) {
        super(1);
        this.fragment = fragment;
    }

    @Override
    public final Object invoke(Object o) {
        // The dialog argument is ignored; all handling is left to the fragment's static
        // onHintConfirmed.
        HCS666FRF_XStyleFragment.onHintConfirmed(this.fragment);
        return m_2.a;
    }
}
