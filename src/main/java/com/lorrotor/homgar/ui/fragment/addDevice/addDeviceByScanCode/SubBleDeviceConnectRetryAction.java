/*
 * Sends the attribute report again on the UI thread with the fragment's current bleDeviceInfo. The
 * body matches the connect action. Each run reads the presenter and device info afresh rather than
 * caching them.
 */
package com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode;

import android.content.Context;

import com.lorrotor.homgar.bean.BleDeviceInfo;

import app.device.AttributeReportPresenter;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class SubBleDeviceConnectRetryAction extends Lambda implements Function1 {
    public final AddSubBleDeviceFragment fragment;

    public SubBleDeviceConnectRetryAction(AddSubBleDeviceFragment addSubBleDeviceFragment) {
        super(1);
        this.fragment = addSubBleDeviceFragment;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object o) {
        Intrinsics.checkNotNullParameter((Context) o, "$this$runOnUiThread");
        // The cast fails at run time unless the fragment's presenter is an
        // AttributeReportPresenter.
        AttributeReportPresenter presenter = (AttributeReportPresenter) this.fragment.getPresenter();
        BleDeviceInfo bleDeviceInfo = this.fragment.bleDeviceInfo;
        // A null bleDeviceInfo throws here, so no report is made.
        Intrinsics.checkNotNull(bleDeviceInfo);
        presenter.reportAttribute(bleDeviceInfo);
        return Unit.INSTANCE;
    }
}
