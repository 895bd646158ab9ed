/*
 * Confirms the rename dialog for a sub-device of the _P variant. A text whose trimmed length
 * MiscUtils reports as zero only produces the error toast. Any other text goes to the presenter's
 * renameSubDevice together with the current home id, the main device's IoT id and the fragment's
 * sub-device, after which the dialog is closed.
 */
package com.lorrotor.homgar.ui.fragment.device.HCS999FRF;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.ui.widget.dialog.EditDialog;

import app.dialog.MiscUtils;
import app.helpers.AppUtils;
import app.text.ToastUtil;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;

public final class HCS999FRF_PSettingsEditConfirm extends Lambda implements Function2 {

    public final String errorText;

    public final HCS999FRF_PSettingsFragment settingsFragment;

    public HCS999FRF_PSettingsEditConfirm(String errorText, HCS999FRF_PSettingsFragment settingsFragment) {
        // Arity 2 corresponds to the dialog and entered text handed to invoke.
        super(2);
        this.errorText = errorText;
        this.settingsFragment = settingsFragment;
    }

    @Override
    public final Object invoke(Object o, Object o1) {
        EditDialog dialog = (EditDialog) o;
        String value = (String) o1;

        // An empty name only shows the error text and keeps the dialog open
        if (MiscUtils.getTrimmedTextLength(dialog, "dialog", value, "value", value) == 0) {
            ToastUtil.showShortToast(errorText);
        } else {

            settingsFragment.getPresenter().renameSubDevice(
                    AppUtils.getHomeId(Business.INSTANCE),
                    settingsFragment.mainDevice.getIotId(),
                    value,
                    settingsFragment.subDevice
            );

            // The dialog stays open on the error branch; only a non-empty name closes it, and it
            // does so after the request is made.
            dialog.dismiss();
        }
        return Unit.INSTANCE;
    }
}
