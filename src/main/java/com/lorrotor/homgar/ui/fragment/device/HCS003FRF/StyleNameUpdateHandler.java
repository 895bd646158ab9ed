package com.lorrotor.homgar.ui.fragment.device.HCS003FRF;

import fi.m_2;

import pi.l_2;

import qi.i_2;
import qi.j_2;

public final class StyleNameUpdateHandler extends j_2 implements l_2 {
    public final HCS003FRFStyleFragment fragment;

    @Override
    public final Object invoke(Object obj) {
        String it = (String) obj;
        i_2.f(it, "it");
        HCS003FRFStyleFragment styleFragment = this.fragment;
        // fontColor is assigned before refreshStyle is called, so the refresh runs with the new
        // string in place.
        styleFragment.fontColor = it;
        styleFragment.refreshStyle();
        return m_2.a;
    }

    public StyleNameUpdateHandler(HCS003FRFStyleFragment FragSelf) {
        super(1);
        this.fragment = FragSelf;
    }
}
