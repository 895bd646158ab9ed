/*
 * Handles confirmed removal of a sub-device. The hint dialog is dismissed first, then the
 * presenter's deleteSubDevice receives the fragment's address, the current home id, mid and the
 * main device IoT id.
 */
package com.lorrotor.homgar.ui.fragment.device.HCS999FRF;

import android.app.Dialog;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.ui.widget.dialog.HintDialog;

import app.helpers.AppUtils;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class HCS999FRF_PSettingsRemoveConfirm extends Lambda implements Function1 {

    public final HCS999FRF_PSettingsFragment fragment;

    public HCS999FRF_PSettingsRemoveConfirm(HCS999FRF_PSettingsFragment fragment) {
        super(1);
        this.fragment = fragment;
    }

    @Override
    public final Object invoke(Object o) {
        Dialog dialog = (HintDialog) o;
        // Closing the dialog before the request means it never waits on the delete call.
        dialog.dismiss();

        fragment.getPresenter().deleteSubDevice(
                fragment.address,
                AppUtils.getHomeId(Business.INSTANCE),
                fragment.mid,
                fragment.mainDevice.getIotId());
        return Unit.INSTANCE;
    }

}
