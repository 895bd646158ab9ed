package com.lorrotor.homgar.ui.fragment.device.HCS666FRF_X;

import com.lorrotor.homgar.ui.widget.dialog.HintDialog;

import fi.m_2;
import pi.l_2;
import qi.j_2;

public final class DismissAndExitListener extends j_2 implements l_2 {
    public final HCS666FRF_XStyleFragment fragment;

    public DismissAndExitListener(HCS666FRF_XStyleFragment fragment) {
        super(1);
        this.fragment = fragment;
    }

    @Override
    public final Object invoke(Object o) {
        HintDialog it = (HintDialog) o;
        // The dialog is closed before R2 runs, so it is gone whatever R2 does.
        it.dismiss();
        this.fragment.R2();
        return m_2.a;
    }
}
