package com.lorrotor.homgar.ui.fragment.device.HCS003FRF;

import com.lorrotor.homgar.ui.widget.dialog.HintDialog;

import fi.m_2;

import pi.l_2;

import qi.i_2;
import qi.j_2;

/**
 * Hint-dialog callback that only runs saveStyle on its fragment. It does not dismiss the dialog
 * itself.
 */
public final class DeleteStyleHandler extends j_2 implements l_2 {
    public final HCS003FRFStyleFragment fragment;

    @Override
    public final Object invoke(Object obj) {
        HintDialog hintDialog = (HintDialog) obj;
        i_2.f(hintDialog, "it");
        HCS003FRFStyleFragment.saveStyle(this.fragment);
        return m_2.a;
    }

    public DeleteStyleHandler(HCS003FRFStyleFragment FragSelf) {
        super(1);
        this.fragment = FragSelf;
    }
}
