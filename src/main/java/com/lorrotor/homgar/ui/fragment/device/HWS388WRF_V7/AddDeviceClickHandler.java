/*
 * Runs three checks before the add-device action starts SmartConfigActivity with
 * ChooseRealDeviceFragment. onConfirm first requires the current home to have owner 1 or, failing
 * that, right code 1. Next, the fragment's main device must have enabled 1. Finally, its panel
 * must report isTakeOn. A failed check shows a toast or a hint dialog with an OK button and stops,
 * and only when every check passes is the activity launched with the device MID.
 */
package com.lorrotor.homgar.ui.fragment.device.HWS388WRF_V7;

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

import app.dialog.DeviceSelectDialog;
import app.dialog.MiscUtils;
import app.device.CommonUtils;
import text.StringKey;
import app.text.TextManager;

public final class AddDeviceClickHandler implements DeviceSelectDialog.OnConfirmListener {
    public final HWS388WRF_V7Fragment fragment;
    public AddDeviceClickHandler(HWS388WRF_V7Fragment fragment) {
        this.fragment = fragment;
    }
    public final void onConfirm() {
        Business business = Business.INSTANCE;
        Home home = business.getMHome();
        Integer owner;
        // A null home or null owner counts as not owner, and only the value 1 passes. For example,
        // owner 0 falls through to the right-code check.
        boolean isOwner = home != null && (owner = home.getOwner()) != null && owner.intValue() == 1;
        if (!isOwner) {
            Home home1 = business.getMHome();
            Integer rightCode;
            // The right code follows the same rule: null or any value other than 1 shows the
            // non-admin toast and returns.
            boolean isAdmin = home1 != null && (rightCode = home1.getRightCode()) != null && rightCode.intValue() == 1;
            if (!isAdmin) {
                MiscUtils.showToast(TextManager.Companion, StringKey.NON_ADMIN_ADD_DEVICE_HINT);
                return;
            }
        }
        MainDevice device = this.fragment.mainDevice;
        Integer enabled;
        // Enabled must be exactly 1. A null device or a null flag also shows the gateway-disabled
        // hint.
        boolean isEnabled = device != null && (enabled = device.getEnabled()) != null && enabled.intValue() == 1;
        if (!isEnabled) {
            HintDialog.DialogBuilder builder = new HintDialog.DialogBuilder(this.fragment.getAppContext());
            MiscUtils.showHintDialog(TextManager.Companion, StringKey.GATEWAY_DISABLE_HINT, builder);
            CommonUtils.showHintDialog(StringKey.BUTTON_OK_TEXT, builder, false);
            return;
        }
        DevicePanel panel = this.fragment.mainDevicePanel;
        // A null panel is treated like one that is not taken on and shows the offline hint.
        if (panel != null && panel.isTakeOn()) {
            Bundle argsBundle = new Bundle();
            // The device MID is put in the bundle under the key MID, and intentOf passes that
            // bundle together with ChooseRealDeviceFragment.
            argsBundle.putString("MID", this.fragment.deviceMid);
            Intent intent = QMUIFragmentActivity.intentOf(this.fragment.getAppContext(), SmartConfigActivity.class,
                    ChooseRealDeviceFragment.class, argsBundle);
            this.fragment.startActivity(intent);
        } else {
            HintDialog.DialogBuilder builder = new HintDialog.DialogBuilder(this.fragment.getAppContext());
            MiscUtils.showHintDialog(TextManager.Companion, StringKey.DEVICE_OFFLINE, builder);
            CommonUtils.showHintDialog(StringKey.BUTTON_OK_TEXT, builder, false);
        }
    }
}
