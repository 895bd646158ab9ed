/*
 * Handles a channel pick on the V2 settings screen. If the picked id differs from the main
 * device's recich, or no main device is loaded, it shows a channel hint dialog whose OK button
 * runs SetChannelConfirmAction with the picked id. Picking the current channel does nothing.
 */
package com.lorrotor.homgar.ui.fragment.device.HWS019WRF_V2;

import com.lorrotor.homgar.bean.MainDevice;
import com.lorrotor.homgar.ui.widget.dialog.HintDialog;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import app.dialog.MiscUtils;

import text.StringKey;
import app.text.TextManager;

public final class ChannelChangeListener extends Lambda implements Function1 {
    public final HWS019WRF_V2SettingsFragment fragment;

    public ChannelChangeListener(HWS019WRF_V2SettingsFragment hWS019WRF_V2SettingsFragment) {
        super(1);
        this.fragment = hWS019WRF_V2SettingsFragment;
    }

    @Override
    public final Object invoke(Object o) {

             final int checkedId = ((Number) o).intValue();

        MainDevice mainDevice = this.fragment.mainDevice;

        Boolean tmp = false;
        // With no main device, tmp stays false, so the dialog still appears; with recich 1 and 1
        // picked, tmp becomes true and no dialog is shown.
        if (mainDevice != null && checkedId == mainDevice.getRecich())tmp = true;

        if (!tmp) {
            HintDialog.DialogBuilder tmp2 = new HintDialog.DialogBuilder(this.fragment.getAppContext());
            MiscUtils.showHintDialog(TextManager.Companion, StringKey.DEVICE_CHANNEL_HINT, tmp2);
            String str = TextManager.TextLookup.getText(StringKey.BUTTON_OK_TEXT);
            // The picked id is captured now; the device's mid and iotId are read later, when OK is
            // pressed.
            Function1 setConfirmListener = new SetChannelConfirmAction(this.fragment, checkedId);
             tmp2.setConfirmListener(str, setConfirmListener);

            tmp2.fitHintGravity(false).show();

        }
        return Unit.INSTANCE;
    }
}
