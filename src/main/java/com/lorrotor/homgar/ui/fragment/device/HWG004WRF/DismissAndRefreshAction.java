package com.lorrotor.homgar.ui.fragment.device.HWG004WRF;

import fi.m_2;

import pi.l_2;

/**
 * Ignores its argument and applies the fragment's current style settings.
 */
public final class DismissAndRefreshAction extends qi.j_2 implements l_2 {
    public final HWG004WRFStyleFragment fragment;

    public DismissAndRefreshAction(HWG004WRFStyleFragment hWG004WRFStyleFragment) {
        super(1);
        this.fragment = hWG004WRFStyleFragment;
    }

    @Override
    public Object invoke(Object obj) {
        HWG004WRFStyleFragment.applyStyle(this.fragment);
        return m_2.a;
    }
}
