/*
 * Runs when removal of a sub-device is confirmed. It closes the hint dialog, then asks the
 * fragment's presenter to delete the sub-device by device address, current home id, mid and main
 * device IoT id.
 */
package com.lorrotor.homgar.ui.fragment.device.HCS999FRF;

import android.app.Dialog;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.ui.widget.dialog.HintDialog;

import app.helpers.AppUtils;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class HCS999FRFSettingsRemoveConfirm extends Lambda implements Function1 {

    public final HCS999FRFSettingsFragment fragment;

    public HCS999FRFSettingsRemoveConfirm(HCS999FRFSettingsFragment fragment) {
        super(1);
        this.fragment = fragment;
    }

    @Override
    public final Object invoke(Object o) {
        Dialog dialog = (HintDialog) o;
        // Dismissal comes before the request, so the dialog closes no matter how the delete turns
        // out.
        dialog.dismiss();

        fragment.getPresenter().deleteSubDevice(
                fragment.deviceAddr,
                AppUtils.getHomeId(Business.INSTANCE),
                fragment.mid,
                fragment.mainDevice.getIotId());
        return Unit.INSTANCE;
    }

}
