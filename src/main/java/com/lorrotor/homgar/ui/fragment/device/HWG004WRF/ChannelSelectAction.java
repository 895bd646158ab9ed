/*
 * Handles a value picked for the device's recich setting in HWG004WRFSettingsFragment. Picking the
 * current value does nothing. Any other value shows a hint dialog whose OK button runs
 * SetChannelAction with the picked value, so no request is sent until the user confirms.
 */
package com.lorrotor.homgar.ui.fragment.device.HWG004WRF;

import com.lorrotor.homgar.bean.MainDevice;
import com.lorrotor.homgar.ui.widget.dialog.HintDialog;

import app.dialog.MiscUtils;
import text.StringKey;
import app.text.TextManager;

import kotlin.Unit;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class ChannelSelectAction extends Lambda implements Function1 {
    public final MainDevice device;
    public final HWG004WRFSettingsFragment fragment;

    public ChannelSelectAction(MainDevice mainDevice, HWG004WRFSettingsFragment hWG004WRFSettingsFragment) {
        super(1);
        this.device = mainDevice;
        this.fragment = hWG004WRFSettingsFragment;
    }

    @Override
    public Object invoke(Object obj) {
        int intValue = ((Number) obj).intValue();
        // Picking 2 when recich is already 2 skips both the dialog and the request.
        if (intValue != this.device.getRecich()) {
            HWG004WRFSettingsFragment hWG004WRFSettingsFragment = this.fragment;
            HintDialog.DialogBuilder dialogBuilder = new HintDialog.DialogBuilder(hWG004WRFSettingsFragment.getAppContext());
            MiscUtils.showHintDialog(TextManager.lookup, StringKey.DEVICE_CHANNEL_HINT, dialogBuilder);
            dialogBuilder.setConfirmListener(TextManager.TextLookup.getText(StringKey.BUTTON_OK_TEXT), new SetChannelAction(this.fragment, this.device, intValue));
            dialogBuilder.fitHintGravity(false).show();
        }
        return Unit.INSTANCE;
    }
}
