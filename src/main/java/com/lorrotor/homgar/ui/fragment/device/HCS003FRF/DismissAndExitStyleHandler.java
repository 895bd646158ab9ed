package com.lorrotor.homgar.ui.fragment.device.HCS003FRF;

import android.app.Dialog;

import com.lorrotor.homgar.ui.widget.dialog.HintDialog;
import com.qmuiteam.qmui.arch.QMUIFragment;

import fi.m_2;

import pi.l_2;

import qi.i_2;
import qi.j_2;

/**
 * Hint-dialog callback for the style fragment. It closes the dialog first, then calls R2 on the
 * fragment it was built with.
 */
public final class DismissAndExitStyleHandler extends j_2 implements l_2 {
    public final HCS003FRFStyleFragment fragment;

    @Override
    public final Object invoke(Object obj) {
        Dialog dialog = (HintDialog) obj;
        i_2.f(dialog, "it");
        dialog.dismiss();
        QMUIFragment qmuiFragment = this.fragment;
        int i = HCS003FRFStyleFragment.DEFAULT_VALUE;
        qmuiFragment.R2();
        return m_2.a;
    }

    public DismissAndExitStyleHandler(HCS003FRFStyleFragment FragSelf) {
        super(1);
        this.fragment = FragSelf;
    }
}
