/*
 * Handles a channel pick for a gateway device. It compares the picked id with the device's stored
 * recich value. Only when they differ does it show a confirmation hint dialog, whose OK button
 * runs SetChannelAction with the picked id. Picking the channel the device already has does
 * nothing.
 */
package com.lorrotor.homgar.ui.fragment.device.HWG007FRF;

import com.lorrotor.homgar.bean.MainDevice;
import com.lorrotor.homgar.ui.widget.dialog.HintDialog;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import app.dialog.MiscUtils;

import text.StringKey;
import app.text.TextManager;

public final class ChannelSelectAction extends Lambda implements Function1 {

    public final MainDevice device;
    public final GatewaySettingsFragment fragment;

    public ChannelSelectAction(MainDevice device, GatewaySettingsFragment gatewaySettingsFragment) {
        super(1);
        this.device = device;
        this.fragment = gatewaySettingsFragment;
 
    }

    @Override
    public final Object invoke(Object o1) {


        // The picked id arrives boxed as a Number, so any other argument type throws
        // ClassCastException here.
        final int checkedId = ((Number) o1).intValue();

        final  int currCheckedId = this.device.getRecich();
        // For example, with the device stored on 2, picking 3 shows the dialog, while picking 2
        // skips straight to returning Unit.
        if (checkedId != currCheckedId) {

            HintDialog.DialogBuilder tmp = new HintDialog.DialogBuilder(this.fragment.getAppContext() );

            MiscUtils.showHintDialog(TextManager.Companion, StringKey.DEVICE_CHANNEL_HINT, tmp);




           String str = TextManager.TextLookup.getText(StringKey.BUTTON_OK_TEXT);
           // The picked id is fixed into the confirm action now, so the request sends the value
           // chosen at this moment.
           tmp.setConfirmListener(str, new SetChannelAction(this.fragment, this.device, checkedId));

            tmp.fitHintGravity(false).show();

          }

        return Unit.INSTANCE;

    }
}
