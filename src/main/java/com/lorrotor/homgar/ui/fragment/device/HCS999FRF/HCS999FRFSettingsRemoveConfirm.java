package com.lorrotor.homgar.ui.fragment.device.HCS999FRF;

import android.app.Dialog;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.ui.widget.dialog.HintDialog;

import app.helpers.AppUtils;

/**
 * Confirm handler for removing the sub-device from this main device.
 */
public final class HCS999FRFSettingsRemoveConfirm extends qi.j_2 implements pi.l_2 {

    public final HCS999FRFSettingsFragment fragment;

    public HCS999FRFSettingsRemoveConfirm(HCS999FRFSettingsFragment fragment) {
        super(1);
        this.fragment = fragment;
    }

    @Override
    public final Object invoke(Object o) {
        Dialog dialog = (HintDialog) o;
        // The dialog is closed before the delete request. Note that the address comes before the
        // home id here.
        dialog.dismiss();

        fragment.getPresenter().deleteSubDevice(
                fragment.deviceAddr,
                AppUtils.getHomeId(Business.INSTANCE),
                fragment.mid,
                fragment.mainDevice.getIotId());
        return fi.m_2.a;
    }

}
