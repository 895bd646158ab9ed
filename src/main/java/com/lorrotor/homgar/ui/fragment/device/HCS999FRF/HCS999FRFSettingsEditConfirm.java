/*
 * Confirms the sub-device rename dialog. It takes the edit dialog and the entered text. If
 * MiscUtils reports a trimmed length of zero, it only shows the error toast. Otherwise it asks the
 * settings fragment's presenter to rename the sub-device under the current home id and the main
 * device's IoT id, then closes the dialog.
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

public final class HCS999FRFSettingsEditConfirm extends Lambda implements Function2 {

    public final String errorText;
    public final HCS999FRFSettingsFragment settingsFragment;

    public HCS999FRFSettingsEditConfirm(String errorText, HCS999FRFSettingsFragment settingsFragment) {
        // Arity 2 matches the two values invoke receives: the EditDialog and the text typed into
        // it.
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

            // The dialog is dismissed only after the rename request is issued, so a rejected name
            // leaves it open for another try.
            dialog.dismiss();
        }
        return Unit.INSTANCE;
    }
}
