/*
 * Dialog callback that asks ConsoleSettingsPresenter to set the device mode, using the settings
 * fragment's mid and its main device's iotId. The returned subscription is stored in the
 * fragment's disposable. With no main device it does nothing, and the dialog argument is only
 * null-checked, never dismissed.
 */
package com.lorrotor.homgar.ui.fragment.device.HWS019WRF_V2;

import com.lorrotor.homgar.bean.MainDevice;
import com.lorrotor.homgar.ui.widget.dialog.HintDialog;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class RefreshSettingsAction extends Lambda implements Function1 {
    public final HWS019WRF_V2SettingsFragment fragment;

    public RefreshSettingsAction(HWS019WRF_V2SettingsFragment hWS019WRF_V2SettingsFragment) {
        super(1);
        this.fragment = hWS019WRF_V2SettingsFragment;
    }

    @Override
    public final Object invoke(Object o) {
        HintDialog it = (HintDialog) o;
        Intrinsics.checkNotNullParameter(it, "<anonymous parameter 0>");
        HWS019WRF_V2SettingsFragment  tmp = this.fragment;
        MainDevice device = tmp.mainDevice;
        if (device != null) {
            // The main device is read when the dialog is confirmed, and its iotId is passed even
            // if null.
            tmp.disposable = tmp.getPresenter().setDeviceMode(tmp.mid, device.getIotId());
        }
        return Unit.INSTANCE;
    }
}
