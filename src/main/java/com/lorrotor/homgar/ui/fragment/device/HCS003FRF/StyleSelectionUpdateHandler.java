package com.lorrotor.homgar.ui.fragment.device.HCS003FRF;

import fi.m_2;

import pi.l_2;

import qi.j_2;

public final class StyleSelectionUpdateHandler extends j_2 implements l_2 {
    public final HCS003FRFStyleFragment fragment;

    @Override
    public final Object invoke(Object obj) {
        // Any Number is accepted and truncated by intValue. For example, 12.7 becomes transparency
        // 12 before refreshStyle runs.
        int intValue = ((Number) obj).intValue();
        HCS003FRFStyleFragment styleFragment = this.fragment;
        styleFragment.transparency = intValue;
        styleFragment.refreshStyle();
        return m_2.a;
    }

    public StyleSelectionUpdateHandler(HCS003FRFStyleFragment FragSelf) {
        super(1);
        this.fragment = FragSelf;
    }
}
