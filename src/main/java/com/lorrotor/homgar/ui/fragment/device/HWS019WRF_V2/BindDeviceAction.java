/*
 * Confirm callback that dismisses the dialog and asks ConsoleSettingsPresenter to delete the
 * device. It passes the current home's hid, the fragment's mid and the main device's iotId. A null
 * home, hid, device or iotId each become an empty string, while mid is passed as is.
 */
package com.lorrotor.homgar.ui.fragment.device.HWS019WRF_V2;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.bean.Home;
import com.lorrotor.homgar.ui.widget.dialog.HintDialog;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import app.device.ConsoleSettingsPresenter;

public final class BindDeviceAction extends Lambda implements Function1 {
    public final HWS019WRF_V2SettingsFragment fragment;

    public BindDeviceAction(HWS019WRF_V2SettingsFragment hWS019WRF_V2SettingsFragment) {
        super(1);
        this.fragment = hWS019WRF_V2SettingsFragment;
    }

    @Override
    public final Object invoke(Object o) {
        HintDialog it = (HintDialog) o;
        Intrinsics.checkNotNullParameter(it, "it");
        it.dismiss();
        ConsoleSettingsPresenter tmp = this.fragment.getPresenter();
        Business b = Business.INSTANCE;
        Home mHome = b.getMHome();
        String usrId = "";
        if (mHome!=null)
        usrId = mHome.getHid();
        if(usrId==null)usrId= "";

        HWS019WRF_V2SettingsFragment tmp1 = this.fragment;
        String mid = tmp1.mid;
         String deviceId = tmp1.mainDevice!=null? tmp1.mainDevice.getIotId():"";
        if(deviceId==null)deviceId= "";

         // The argument order is hid, mid, iotId; for example, with no home loaded the call is
         // deleteDevice("", mid, iotId).
         tmp.deleteDevice(usrId, mid, deviceId);

        return Unit.INSTANCE;
    }
}
