/*
 * Takes the choice made in the sub-device type dialog that AddDeviceClickHandler opens and sends
 * the user on with the gateway's mid under the "MID" key. A value of 1 pushes
 * TransferSubDeviceFragment from the current fragment. Any other value opens
 * ChooseRealDeviceFragment in SmartConfigActivity, the same target as the click handler's default
 * flow. It returns Unit in both cases.
 */
package com.lorrotor.homgar.ui.fragment.device.HWG004WRF;

import android.content.Intent;
import android.os.Bundle;

import com.lorrotor.homgar.ui.activity.SmartConfigActivity;
import com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode.ChooseRealDeviceFragment;
import com.lorrotor.homgar.ui.fragment.device.TransferSubDeviceFragment;
import com.qmuiteam.qmui.arch.QMUIFragmentActivity;

import kotlin.Unit;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class AddDeviceResultHandler extends Lambda implements Function1 {
    public final HWG004WRFFragment fragment;

    public AddDeviceResultHandler(HWG004WRFFragment hWG004WRFFragment) {
        super(1);
        this.fragment = hWG004WRFFragment;
    }

    @Override
    public Object invoke(Object obj) {
        // The argument must be a Number; any other type throws ClassCastException here, before any
        // navigation.
        if (((Number) obj).intValue() == 1) {
            Bundle bundle = new Bundle();
            bundle.putString("MID", this.fragment.mid);
            HWG004WRFFragment hWG004WRFFragment = this.fragment;
            TransferSubDeviceFragment transferSubDeviceFragment = new TransferSubDeviceFragment();
            transferSubDeviceFragment.setArguments(bundle);
            hWG004WRFFragment.startFragment(transferSubDeviceFragment);
        } else {
            Bundle bundle2 = new Bundle();
            bundle2.putString("MID", this.fragment.mid);
            Intent intent = QMUIFragmentActivity.intentOf(this.fragment.getAppContext(), SmartConfigActivity.class, ChooseRealDeviceFragment.class, bundle2);
            this.fragment.startActivity(intent);
        }
        return Unit.INSTANCE;
    }
}
