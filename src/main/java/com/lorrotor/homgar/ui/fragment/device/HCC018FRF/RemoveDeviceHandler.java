package com.lorrotor.homgar.ui.fragment.device.HCC018FRF;

import com.lorrotor.homgar.ui.widget.dialog.HintDialog;

import fi.m_2;

import pi.l_2;

import qi.i_2;
import qi.j_2;

/**
 * Hint-dialog callback that only runs saveSettings on its fragment. Unlike its sibling handlers,
 * it never dismisses the dialog itself.
 */
public final class RemoveDeviceHandler extends j_2 implements l_2 {
    public final HCC018FRFSettingsFragment fragment;

    @Override
    public final Object invoke(Object obj) {
        HintDialog hintDialog = (HintDialog) obj;
        i_2.f(hintDialog, "it");
        HCC018FRFSettingsFragment.saveSettings(this.fragment);
        return m_2.a;
    }

    public RemoveDeviceHandler(HCC018FRFSettingsFragment FragSelf) {
        super(1);
        this.fragment = FragSelf;
    }
}
