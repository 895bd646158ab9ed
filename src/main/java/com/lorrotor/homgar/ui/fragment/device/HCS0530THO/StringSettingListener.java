package com.lorrotor.homgar.ui.fragment.device.HCS0530THO;

import fi.m_2;
import pi.l_2;
import qi.j_2;

public final class StringSettingListener extends j_2 implements l_2 {
    public final HCS0530THOStyleFragment fragment;

    public StringSettingListener(HCS0530THOStyleFragment fragment) {
        super(1);
        this.fragment = fragment;
    }

    @Override
    public final Object invoke(Object o) {
        String it = (String) o;
        // The string is stored unchanged before applyStyle is called, so every update is followed
        // by a restyle.
        this.fragment.textColor = it;
        this.fragment.applyStyle();
        return m_2.a;
    }
}
