/*
 * UI-thread block that shows a fixed upgrade error. It resolves the BLE_UPDATE_ERR_5 text through
 * the shared string lookup and passes it to the fragment's showUpgradeFailed. The Context receiver
 * is only null-checked, never used.
 */
package com.lorrotor.homgar.ui.fragment.device.HTV124B;

import android.content.Context;

import text.StringKey;
import app.text.StringResources;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

/**
 * Shows the BLE upgrade error text on the firmware fragment.
 */
public final class FirmwareErrorUiAction extends Lambda implements Function1 {
    public final BleControllerFirmwareFragment fragment;

    @Override
    public final Object invoke(Object p1) {
        Context runOnUiThread = (Context) p1;
        Intrinsics.checkNotNullParameter(runOnUiThread, "$this$runOnUiThread");
        BleControllerFirmwareFragment bleControllerFirmwareFragment = this.fragment;
        StringResources.StringLookup stringLookup = StringResources.lookup;
        StringKey stringKey = StringKey.BLE_UPDATE_ERR_5;
        // getClass() only forces a null check on lookup; the text itself comes from the static
        // getText.
        stringLookup.getClass();
        String mappedValue = StringResources.StringLookup.getText(stringKey);
        bleControllerFirmwareFragment.showUpgradeFailed(mappedValue);
        return Unit.INSTANCE;
    }

    public FirmwareErrorUiAction(BleControllerFirmwareFragment bleControllerFirmwareFragment) {
        super(1);
        this.fragment = bleControllerFirmwareFragment;
    }
}
