package com.lorrotor.homgar.ui.fragment.device.HCS0528ARF;

import fi.m_2;
import pi.l_2;
import qi.j_2;

public final class DismissThenReloadListener extends j_2 implements l_2 {
    public final HCS0528ARFStyleFragment fragment;

    public DismissThenReloadListener(HCS0528ARFStyleFragment fragment) {
        super(1);
        this.fragment = fragment;
    }

    @Override
    public final Object invoke(Object o) {
        // The dialog argument is ignored; all handling is left to the fragment's static
        // onHintConfirmed.
        HCS0528ARFStyleFragment.onHintConfirmed(this.fragment);
        return m_2.a;
    }
}
