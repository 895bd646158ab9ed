package com.lorrotor.homgar.ui.fragment.device.HCC018FRF;

import android.app.Dialog;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.base.BaseMvpFragment;
import com.lorrotor.homgar.bean.MainDevice;
import com.lorrotor.homgar.bean.SubDevice;
import com.lorrotor.homgar.ui.widget.dialog.HintDialog;

import app.device.SettingsPresenter;
import app.device.TokenClientPresenter;

import kotlin.Unit;

import app.helpers.AppUtils;

import mvp.DeviceUnbindView;

import kotlin.jvm.functions.Function1;

import app.base.BaseView;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

/**
 * Confirm callback for unbinding. It dismisses the dialog, gathers the home, main-device and
 * sub-device identifiers, shows loading on the presenter's view and sends the delete request.
 */
public final class ConfirmUnbindHandler extends Lambda implements Function1 {
    public final HCC018FRFSettingsFragment fragment;

    @Override
    public final Object invoke(Object obj) {
        Dialog dialog = (HintDialog) obj;
        Intrinsics.checkNotNullParameter(dialog, "it");
        dialog.dismiss();
        BaseMvpFragment baseMvpFragment = this.fragment;
        int i = HCC018FRFSettingsFragment.DEFAULT_ADDR;
        TokenClientPresenter tokenClientPresenter = (TokenClientPresenter) baseMvpFragment.getPresenter();
        String homeId = AppUtils.getHomeId(Business.INSTANCE);
        String mid = this.fragment.mid;
        MainDevice mainDevice = this.fragment.mainDevice;
        // mainDevice and subDevice must already be set when this runs, because their getters are
        // called with no null fallback.
        Intrinsics.checkNotNull(mainDevice);
        String iotId = mainDevice.getIotId();
        SubDevice subDevice = this.fragment.subDevice;
        Intrinsics.checkNotNull(subDevice);
        int addr = subDevice.getAddr();
        Intrinsics.checkNotNullParameter(homeId, "HID");
        Intrinsics.checkNotNullParameter(mid, "MID");
        Intrinsics.checkNotNullParameter(iotId, "iotId");
        BaseView baseView = tokenClientPresenter.view;
        // With no attached view, the loading call is skipped.
        if (baseView != null) {
            baseView.showLoading();
        }
        // Sent as the settings screens send it; once the gateway no longer lists the sub-device,
        // the screen's UPDATE_HOME_FRAGMENT handler closes it.
        SettingsPresenter settingsPresenter = new SettingsPresenter();
        settingsPresenter.view = this.fragment;
        settingsPresenter.deleteSubDevice(mid, addr);
        return Unit.INSTANCE;
    }

    public ConfirmUnbindHandler(HCC018FRFSettingsFragment FragSelf) {
        super(1);
        this.fragment = FragSelf;
    }
}
