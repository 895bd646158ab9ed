package com.lorrotor.homgar.ui.fragment.device.HWG004WRF;

import fi.m_2;

import pi.l_2;

public final class SetIntAndRefreshAction extends qi.j_2 implements l_2 {
    public final HWG004WRFStyleFragment fragment;

    public SetIntAndRefreshAction(HWG004WRFStyleFragment hWG004WRFStyleFragment) {
        super(1);
        this.fragment = hWG004WRFStyleFragment;
    }

    @Override
    public Object invoke(Object obj) {
        // The argument must be a Number. Its int value becomes alpha before the preview is
        // redrawn.
        this.fragment.alpha = ((Number) obj).intValue();
        this.fragment.refreshPreview();
        return m_2.a;
    }
}
