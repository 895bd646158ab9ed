/*
 * OK action of the channel hint dialog opened by ChannelChangeListener. It calls
 * ConsoleSettingsPresenter.setDeviceChannel with the captured channel id and the main device's mid
 * and iotId, then stores the returned disposable in the fragment. A missing device, or a null mid
 * or iotId, is sent as an empty string.
 */
package com.lorrotor.homgar.ui.fragment.device.HWS019WRF_V2;

import com.lorrotor.homgar.bean.MainDevice;
import com.lorrotor.homgar.ui.widget.dialog.HintDialog;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import app.device.ConsoleSettingsPresenter;

public final class SetChannelConfirmAction extends Lambda implements Function1 {
    public final int checkedId;
    public final HWS019WRF_V2SettingsFragment fragment;

    public SetChannelConfirmAction(HWS019WRF_V2SettingsFragment hWS019WRF_V2SettingsFragment, int i) {
        super(1);
        this.fragment = hWS019WRF_V2SettingsFragment;
        this.checkedId = i;
    }

    @Override
    public final Object invoke(Object o) {
        HintDialog it = (HintDialog) o;
        Intrinsics.checkNotNullParameter(it, "<anonymous parameter 0>");
        ConsoleSettingsPresenter tmp = this.fragment.getPresenter();
        int i = this.checkedId;
        String mid = "";


        // The device is read from the fragment when OK is pressed, not at construction; for
        // example, with no device loaded and channel 3 picked, the call is setDeviceChannel(3, "",
        // "").
        MainDevice mainDevice = this.fragment.mainDevice;
        if(mainDevice !=null) mid = mainDevice.getMid();
         if(mid==null) mid = "";

        String iotId="";
        if(this.fragment.mainDevice!=null){
             iotId = this.fragment.mainDevice.getIotId();
        }
        if(iotId==null)iotId="";


        this.fragment.disposable = tmp.setDeviceChannel(i, mid, iotId);
        return Unit.INSTANCE;
    }
}
