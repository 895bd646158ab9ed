/*
 * Confirms the rename dialog for the main device. A text whose trimmed length is zero only shows
 * the error toast. Any other text is sent to renameDevice with the device's mid and IoT id, and
 * then the dialog is closed.
 */
package com.lorrotor.homgar.ui.fragment.device.HIS019WRF_V3;

import com.lorrotor.homgar.bean.MainDevice;
import com.lorrotor.homgar.ui.widget.dialog.EditDialog;

import app.dialog.MiscUtils;
import app.text.ToastUtil;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;

public final class HIS019SettingsNameEditConfirm extends Lambda implements Function2 {

    public final String errorText;

    public final HIS019WRF_V3SettingsFragment settingsFragment;
    /**
     * The device to rename is fixed at construction, so later reassignment of the fragment's
     * mainDevice does not change which device this dialog renames.
     */
    public final MainDevice device;

    public HIS019SettingsNameEditConfirm(String errorText, HIS019WRF_V3SettingsFragment settingsFragment, MainDevice device) {
        super(2);
        this.errorText = errorText;
        this.settingsFragment = settingsFragment;
        this.device = device;
    }

    @Override
    public final Object invoke(Object o, Object o1) {
        EditDialog dialog = (EditDialog) o;
        String value = (String) o1;

        // An empty name only shows the error text and keeps the dialog open
        if (MiscUtils.getTrimmedTextLength(dialog, "dialog", value, "value", value) == 0) {
            ToastUtil.showShortToast(errorText);
        } else {
            // The returned handle replaces whatever request handle the fragment's shared
            // disposable held.
            settingsFragment.disposable = settingsFragment.getPresenter()
                    .renameDevice(device.getMid(), device.getIotId(), value);
            dialog.dismiss();
        }
        return Unit.INSTANCE;
    }
}
