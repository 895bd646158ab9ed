/*
 * Stops an in-progress sub-device BLE pairing when the hint dialog is confirmed. Steps run in this
 * order: dismiss the dialog, stop the countdown and post a stop-scan event addressed to
 * "BleService". Then it asks for a disconnect when the device id is known, refreshes the UI and
 * marks stopRequested.
 */
package com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode;

import com.lorrotor.homgar.bean.BleDeviceInfo;
import com.lorrotor.homgar.msg.Action;
import com.lorrotor.homgar.msg.EventMsg;
import com.lorrotor.homgar.ui.widget.CountDownProgress;
import com.lorrotor.homgar.ui.widget.dialog.HintDialog;

import app.ui.adapter.ViewUtilsKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class SubBleDeviceStopScanAction extends Lambda implements Function1 {
    public final AddSubBleDeviceFragment fragment;

    public SubBleDeviceStopScanAction(AddSubBleDeviceFragment addSubBleDeviceFragment) {
        super(1);
        this.fragment = addSubBleDeviceFragment;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object o) {
        HintDialog hintDialog = (HintDialog) o;
        Intrinsics.checkNotNullParameter(hintDialog, "it");
        hintDialog.dismiss();
        CountDownProgress countDownProgress = this.fragment.countDownProgress;
        // The dialog is already dismissed when this throws, but no event is posted.
        if (countDownProgress == null) {
            Intrinsics.throwUninitializedPropertyAccessException("countDownProgress");
            throw null;
        }
        countDownProgress.stopCountdown();
        EventMsg eventMsg = new EventMsg();
        eventMsg.setTarget("BleService");
        // The target is set before posting, so the event carries it when sent.
        ViewUtilsKt.setActionAndPost(eventMsg, Action.BLE_EVENT_STOP_SCAN, eventMsg);
        BleDeviceInfo bleDeviceInfo = this.fragment.bleDeviceInfo;
        // The disconnect is skipped when either the device info or its did is null. The remaining
        // steps still run.
        if (bleDeviceInfo != null) {
            String did = bleDeviceInfo.getDid();
            if (did != null) {
                AddSubBleDeviceFragment.postDisconnectDevice(did);
            }
        }
        this.fragment.refreshUi();
        // Set after refreshUi, so refreshUi still sees the previous value.
        this.fragment.stopRequested = true;
        return Unit.INSTANCE;
    }
}
