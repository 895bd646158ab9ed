/*
 * Guards adding a device from the main device screen. On confirm it checks, in order, the user's
 * rights in the current home, the main device's enabled flag and whether the device panel reports
 * isTakeOn. Only when all three pass does it start SmartConfigActivity on ChooseRealDeviceFragment
 * with the fragment's mid. Each failed check ends in its own message: a non-admin hint, a
 * gateway-disabled dialog or a device-offline dialog.
 */
package com.lorrotor.homgar.ui.fragment.device.HIS019WRF_V3;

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

import app.ui.adapter.UtilityHelper;
import app.device.CommonUtils;
import app.dialog.MiscUtils;
import app.dialog.DeviceSelectDialog;
import text.StringKey;
import app.text.StringResources;

public final class HIS019AddDeviceClickHandler implements DeviceSelectDialog.OnConfirmListener {

    public final HIS019WRF_V3Fragment fragment;

    public HIS019AddDeviceClickHandler(HIS019WRF_V3Fragment fragment) {
        this.fragment = fragment;
    }


    @Override
    public final void onConfirm() {
        // Only the home owner or a member with right code 1 may add devices
        boolean canAdd;
        Home home = Business.INSTANCE.getMHome();
        Integer owner;
        // An owner value of exactly 1 grants access at once; a null home or a null owner falls
        // through to the right code check instead of failing.
        if (home != null && (owner = home.getOwner()) != null && owner.intValue() == 1) {
            canAdd = true;
        } else {
            Home home1 = Business.INSTANCE.getMHome();
            Integer rightCode;
            // A right code of 1 also grants access; any other value, or null, leads to the
            // non-admin hint.
            if (home1 != null && (rightCode = home1.getRightCode()) != null && rightCode.intValue() == 1)
                canAdd = true;
            else
                canAdd = false;
        }
        if (!canAdd)
            UtilityHelper.dispatchResult(StringResources.lookup, StringKey.NON_ADMIN_ADD_DEVICE_HINT);
        else {
            boolean ready;
            boolean isEnabled;
            MainDevice mainDevice = fragment.mainDevice;
            Integer enabled;
            // Only an enabled value of exactly 1 counts; null or 0 shows the gateway-disabled
            // dialog instead.
            if (mainDevice != null && (enabled = mainDevice.getEnabled()) != null && enabled.intValue() == 1) {
                isEnabled = true;
            } else
                isEnabled = false;
            if (isEnabled) {
                DevicePanel devicePanel = fragment.devicePanel;
                // A missing panel is treated the same as one whose isTakeOn is false, so both lead
                // to the offline dialog.
                if (devicePanel == null || !devicePanel.isTakeOn())
                    ready = false;
                else
                    ready = true;
                if (ready) {

                    Bundle bundle = new Bundle();
                    // The mid goes into the bundle under the key "MID", which is passed to
                    // ChooseRealDeviceFragment through intentOf.
                    bundle.putString("MID", fragment.mid);

                    Intent intent = QMUIFragmentActivity.intentOf(fragment.getAppContext(), SmartConfigActivity.class,
                            ChooseRealDeviceFragment.class, bundle);
                    fragment.startActivity(intent);
                } else {
                    HintDialog.DialogBuilder dialogBuilder = new HintDialog.DialogBuilder(fragment.getAppContext());
                    MiscUtils.showHintDialog(StringResources.lookup, StringKey.DEVICE_OFFLINE, dialogBuilder);
                    // Both failure dialogs follow the same sequence: the message is set first,
                    // then the OK text and the false flag.
                    CommonUtils.showHintDialog(StringKey.BUTTON_OK_TEXT, dialogBuilder, false);
                }
            } else {
                HintDialog.DialogBuilder dialogBuilder = new HintDialog.DialogBuilder(fragment.getAppContext());
                MiscUtils.showHintDialog(StringResources.lookup, StringKey.GATEWAY_DISABLE_HINT, dialogBuilder);
                CommonUtils.showHintDialog(StringKey.BUTTON_OK_TEXT, dialogBuilder, false);
            }

        }
    }
}
