/*
 * When the hint dialog is confirmed, it dismisses the dialog and cancels adding the wired main
 * device. It does this through the fragment's presenter, cast to DeviceAddPresenter, using the
 * fragment's deviceId.
 */
package com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode;

import com.lorrotor.homgar.ui.widget.dialog.HintDialog;

import app.device.DeviceAddPresenter;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class WiredDeviceBindAction extends Lambda implements Function1 {
    public final AddWiredMainDeviceFragment fragment;

    public WiredDeviceBindAction(AddWiredMainDeviceFragment addWiredMainDeviceFragment) {
        super(1);
        this.fragment = addWiredMainDeviceFragment;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object o) {
        HintDialog hintDialog = (HintDialog) o;
        Intrinsics.checkNotNullParameter(hintDialog, "it");
        // The dismiss comes first, so the dialog closes even if the cast or the cancel call then
        // throws.
        hintDialog.dismiss();
        ((DeviceAddPresenter) this.fragment.getPresenter()).cancelAddDevice(this.fragment.deviceId);
        return Unit.INSTANCE;
    }
}
