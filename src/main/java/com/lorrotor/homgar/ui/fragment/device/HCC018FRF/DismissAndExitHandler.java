package com.lorrotor.homgar.ui.fragment.device.HCC018FRF;

import android.app.Dialog;

import com.lorrotor.homgar.ui.widget.dialog.HintDialog;
import com.qmuiteam.qmui.arch.QMUIFragment;

import fi.m_2;

import pi.l_2;

import qi.i_2;
import qi.j_2;

/**
 * Hint-dialog callback for the settings fragment. It closes the dialog first, then calls R2 on the
 * fragment it was built with.
 */
public final class DismissAndExitHandler extends j_2 implements l_2 {
    public final HCC018FRFSettingsFragment fragment;

    @Override
    public final Object invoke(Object obj) {
        Dialog dialog = (HintDialog) obj;
        i_2.f(dialog, "it");
        dialog.dismiss();
        QMUIFragment qmuiFragment = this.fragment;
        int i = HCC018FRFSettingsFragment.DEFAULT_ADDR;
        qmuiFragment.R2();
        return m_2.a;
    }

    public DismissAndExitHandler(HCC018FRFSettingsFragment FragSelf) {
        super(1);
        this.fragment = FragSelf;
    }
}
