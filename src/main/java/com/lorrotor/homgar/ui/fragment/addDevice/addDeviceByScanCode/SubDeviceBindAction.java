/*
 * When the hint dialog is confirmed, it dismisses the dialog and asks the presenter to cancel the
 * sub-device search. The fragment's mainDeviceId and iotId are passed in. The value the call
 * returns is stored in the fragment's result field.
 */
package com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode;

import com.lorrotor.homgar.ui.widget.dialog.HintDialog;

import app.device.AddSubDevicePresenter;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class SubDeviceBindAction extends Lambda implements Function1 {
    public final AddSubDeviceFragment fragment;

    public SubDeviceBindAction(AddSubDeviceFragment addSubDeviceFragment) {
        super(1);
        this.fragment = addSubDeviceFragment;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object o) {
        HintDialog hintDialog = (HintDialog) o;
        Intrinsics.checkNotNullParameter(hintDialog, "it");
        // Dismissed first, so the dialog closes even if the cancel call throws.
        hintDialog.dismiss();
        AddSubDeviceFragment addSubDeviceFragment = this.fragment;
        AddSubDevicePresenter presenter = addSubDeviceFragment.getPresenter();
        AddSubDeviceFragment addSubDeviceFragment2 = this.fragment;
        // Both ids are read at call time, and the return value replaces any earlier result.
        addSubDeviceFragment.result = presenter.cancelSearchSubDevice(addSubDeviceFragment2.mainDeviceId, addSubDeviceFragment2.iotId);
        return Unit.INSTANCE;
    }
}
