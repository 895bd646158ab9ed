package com.lorrotor.homgar.ui.fragment.device.HCC018FRF;

import android.app.Dialog;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.base.BaseMvpFragment;
import com.lorrotor.homgar.bean.MainDevice;
import com.lorrotor.homgar.bean.SubDevice;
import com.lorrotor.homgar.ui.widget.dialog.HintDialog;

import app.device.TokenClientPresenter;

import fi.m_2;

import app.helpers.AppUtils;

import mvp.DeviceUnbindView;

import pi.l_2;

import presenter.BaseView;

import qi.i_2;
import qi.j_2;

/**
 * Confirm callback for unbinding. It dismisses the dialog, gathers the home, main-device and
 * sub-device identifiers, then shows loading on the presenter's view.
 */
public final class ConfirmUnbindHandler extends j_2 implements l_2 {
    public final HCC018FRFSettingsFragment fragment;

    @Override
    public final Object invoke(Object obj) {
        Dialog dialog = (HintDialog) obj;
        i_2.f(dialog, "it");
        dialog.dismiss();
        BaseMvpFragment baseMvpFragment = this.fragment;
        int i = HCC018FRFSettingsFragment.DEFAULT_ADDR;
        TokenClientPresenter tokenClientPresenter = (TokenClientPresenter) baseMvpFragment.getPresenter();
        String homeId = AppUtils.getHomeId(Business.INSTANCE);
        String mid = this.fragment.mid;
        MainDevice mainDevice = this.fragment.mainDevice;
        // mainDevice and subDevice must already be set when this runs, because their getters are
        // called with no null fallback.
        i_2.c(mainDevice);
        String iotId = mainDevice.getIotId();
        SubDevice subDevice = this.fragment.subDevice;
        i_2.c(subDevice);
        int addr = subDevice.getAddr();
        i_2.f(homeId, "HID");
        i_2.f(mid, "MID");
        i_2.f(iotId, "iotId");
        BaseView baseView = (DeviceUnbindView) tokenClientPresenter.view;
        // With no attached view, the loading call is skipped.
        if (baseView != null) {
            baseView.showLoading();
        }
        return m_2.a;
    }

    public ConfirmUnbindHandler(HCC018FRFSettingsFragment FragSelf) {
        super(1);
        this.fragment = FragSelf;
    }
}
