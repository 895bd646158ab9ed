/*
 * Reacts to a channel selection. If the picked number differs from the main device's getRecich
 * value, or there is no main device, it shows a confirmation hint. The hint's OK button runs
 * HIS019SettingsChannelApply with that number.
 */
package com.lorrotor.homgar.ui.fragment.device.HIS019WRF_V3;

import com.lorrotor.homgar.bean.MainDevice;
import com.lorrotor.homgar.ui.widget.dialog.HintDialog;

import app.dialog.MiscUtils;
import text.StringKey;
import app.text.StringResources;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class HIS019SettingsChannelChange extends Lambda implements Function1 {

    public final HIS019WRF_V3SettingsFragment fragment;

    public HIS019SettingsChannelChange(HIS019WRF_V3SettingsFragment fragment) {
        super(1);
        this.fragment = fragment;
    }

    @Override
    public final Object invoke(Object o) {
        int it = ((Number) o).intValue();
        MainDevice mainDevice = fragment.mainDevice;
        // Ask for confirmation unless the selected channel is already the device's one
        if (!(mainDevice != null && it == mainDevice.getRecich())) {
            HintDialog.DialogBuilder dialogBuilder = new HintDialog.DialogBuilder(fragment.getAppContext());
            MiscUtils.showHintDialog(StringResources.lookup, StringKey.DEVICE_CHANNEL_HINT, dialogBuilder);
            // No request is sent here; the channel is applied only when OK triggers
            // HIS019SettingsChannelApply.
            dialogBuilder.setConfirmListener(StringResources.TextLookup.getText(StringKey.BUTTON_OK_TEXT),
                    new HIS019SettingsChannelApply(fragment, it));
            dialogBuilder.fitHintGravity(false).show();

        }
        return Unit.INSTANCE;
    }

}
