/*
 * Handles a chosen channel number. When it differs from the main device's recich, it shows a
 * channel hint dialog whose OK button runs SetChannelHandler with that number. Choosing the
 * current channel does nothing.
 */
package com.lorrotor.homgar.ui.fragment.device.HWS388WRF_V7;

import com.lorrotor.homgar.bean.MainDevice;
import com.lorrotor.homgar.ui.widget.dialog.HintDialog;

import app.dialog.MiscUtils;
import text.StringKey;
import app.text.TextManager;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class ChannelSelectHandler extends Lambda implements Function1 {
    public final HWS388WRF_V7SettingsFragment fragment;
    public ChannelSelectHandler(HWS388WRF_V7SettingsFragment fragment) {
        super(1);
        this.fragment = fragment;
    }
    @Override
    public final Object invoke(Object p1) {
        // Any Number is accepted and reduced to an int.
        int value = ((Number) p1).intValue();
        MainDevice mainDevice = this.fragment.mainDevice;
        // A null main device counts as not current, so the dialog still appears. With recich 3,
        // choosing 3 skips the dialog and choosing 5 shows it.
        boolean isCurrent = mainDevice != null && value == mainDevice.getRecich();
        if (!isCurrent) {
            HintDialog.DialogBuilder builder = new HintDialog.DialogBuilder(this.fragment.getAppContext());
            MiscUtils.showHintDialog(TextManager.Companion, StringKey.DEVICE_CHANNEL_HINT, builder);
            builder.setPositiveButton(TextManager.Companion.getText(StringKey.BUTTON_OK_TEXT),
                    new SetChannelHandler(this.fragment, value));
            builder.create(false).show();
        }
        return Unit.INSTANCE;
    }
}
