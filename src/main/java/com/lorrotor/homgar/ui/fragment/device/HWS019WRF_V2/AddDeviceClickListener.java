/*
 * Confirm handler of a device-select dialog that decides whether a sub-device may be added to the
 * gateway. It checks, in order, home ownership or right code, then whether the gateway is enabled,
 * then whether the device panel is taken on. The first failing check shows a hint and returns: a
 * dispatched text for missing rights, or an OK-only hint dialog for a disabled or offline gateway.
 * Passing all three opens SmartConfigActivity on ChooseRealDeviceFragment with the gateway mid. A
 * missing home, device or panel, and any null number, count as 0 or false and so fail their check.
 */
package com.lorrotor.homgar.ui.fragment.device.HWS019WRF_V2;

import android.content.Intent;
import android.os.Bundle;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.bean.DevicePanel;
import com.lorrotor.homgar.bean.Home;
import com.lorrotor.homgar.bean.MainDevice;
import com.lorrotor.homgar.ui.activity.SmartConfigActivity;
import com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode.ChooseRealDeviceFragment;
import com.lorrotor.homgar.ui.widget.dialog.HintDialog;
import com.qmuiteam.qmui.arch.QMUIFragmentActivity;

import app.device.CommonUtils;

import app.dialog.DeviceSelectDialog;

import app.dialog.MiscUtils;

import text.StringKey;
import app.text.TextManager;

import app.ui.adapter.UtilityHelper;

public final class AddDeviceClickListener implements DeviceSelectDialog.OnConfirmListener {
    public final HWS019WRF_V2Fragment fragment;

    public AddDeviceClickListener(HWS019WRF_V2Fragment hWS019WRF_V2Fragment) {
        this.fragment = hWS019WRF_V2Fragment;
    }

    @Override
    public final void onConfirm() {

        Business business = Business.INSTANCE;
         Home mHome = business.getMHome();
        // A null home or a null owner value both end up as 0, meaning not owner.
        Integer usrOwnership =0;

          if(mHome!=null){
         usrOwnership = mHome.getOwner();
            }

        if(usrOwnership==null){
            usrOwnership = 0;
             }

             boolean isOwner;
        // Only an owner value of exactly 1 counts as owner; for example, 0 or 2 go on to the
        // right-code check.
        if ( usrOwnership.intValue() == 1){
            isOwner = true;}
        else {isOwner = false;}

        if (isOwner == false) {
            Home tmp = business.getMHome();
            Integer ownercode =0;
            if(tmp!=null)
            ownercode=tmp.getRightCode();

            // A non-owner with right code 1 passes; a null code becomes 0 and, like any value
            // other than 1, gets the hint and returns.
            if(ownercode==null)ownercode=0;

            int i = ownercode.intValue();

            // right code that may add devices
            int j = 1;

                 if
            (i != j){

                UtilityHelper.dispatchResult(TextManager.Companion, StringKey.NON_ADMIN_ADD_DEVICE_HINT);
                return;



            }
        }

        MainDevice mainDevice =this.fragment.mainDevice;
        Integer tmp2 = 0;
        if(mainDevice!=null)
        tmp2 =mainDevice.getEnabled();
        // A null device or a null enabled flag counts as 0, so the disabled hint is shown; only
        // exactly 1 proceeds.
        if(tmp2==null)
        tmp2 =0;
         if
        (tmp2.intValue() != 1){
            HintDialog.DialogBuilder tmp = new HintDialog.DialogBuilder(this.fragment.getAppContext());
                MiscUtils.showHintDialog(TextManager.Companion, StringKey.GATEWAY_DISABLE_HINT, tmp);
                CommonUtils.showHintDialog(StringKey.BUTTON_OK_TEXT, tmp,false);
                return;

        }


        DevicePanel mainDevicePanel = this.fragment.mainDevicePanel;
        boolean isTakeOn = false;
        // A null panel reads as not taken on and falls through to the offline hint below.
        if(mainDevicePanel!=null)isTakeOn =mainDevicePanel.isTakeOn();
        if (isTakeOn) {
           Bundle b = new Bundle();
             // The destination fragment receives the gateway mid under the key MID.
             b.putString("MID", this.fragment.mid);
             Intent intent = QMUIFragmentActivity.intentOf(this.fragment.getAppContext(),
                     SmartConfigActivity.class, ChooseRealDeviceFragment.class,
                     b);
            this.fragment.startActivity(intent);
            return;
        }

             // Reached only when the user has rights and the gateway is enabled, but its panel is
             // not taken on.
             HintDialog.DialogBuilder tmp = new HintDialog.DialogBuilder(this.fragment.getAppContext());
                MiscUtils.showHintDialog(TextManager.Companion, StringKey.DEVICE_OFFLINE, tmp);
                CommonUtils.showHintDialog(StringKey.BUTTON_OK_TEXT, tmp, false);

    }
}
