/*
 * Decides what happens when the user confirms a DeviceSelectDialog to add a device under the
 * gateway shown by HWG004WRFFragment. onConfirm runs its checks in a fixed order: home permission,
 * then the gateway's enabled flag, then whether mainPanel is taken on. The first check that fails
 * shows a toast or hint dialog and stops. For the HWG004WRF model with a high enough firmware
 * build it opens SubdeviceTypeDialog, whose choice AddDeviceResultHandler handles; every other
 * case opens ChooseRealDeviceFragment in SmartConfigActivity.
 */
package com.lorrotor.homgar.ui.fragment.device.HWG004WRF;

import android.content.Intent;
import android.os.Bundle;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.bean.DevicePanel;
import com.lorrotor.homgar.bean.Home;
import com.lorrotor.homgar.bean.MainDevice;
import com.lorrotor.homgar.constant.ProductModel;
import com.lorrotor.homgar.ui.activity.SmartConfigActivity;
import com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode.ChooseRealDeviceFragment;
import com.lorrotor.homgar.ui.widget.dialog.HintDialog;
import com.qmuiteam.qmui.arch.QMUIFragmentActivity;

import app.dialog.DeviceSelectDialog;
import app.dialog.SubdeviceTypeDialog;

import app.dialog.MiscUtils;
import app.device.CommonUtils;
import text.StringKey;
import app.text.TextManager;

import java.util.List;
import java.util.regex.Pattern;

import kotlin.text.StringsKt;

public final class AddDeviceClickHandler implements DeviceSelectDialog.OnConfirmListener {
    /**
     * The fragment's mainDevice, mainPanel and mid fields are read at confirm time, so the checks
     * see their current values.
     */
    public final HWG004WRFFragment fragment;

    public AddDeviceClickHandler(HWG004WRFFragment hWG004WRFFragment) {
        this.fragment = hWG004WRFFragment;
    }

    @Override
    public final void onConfirm() {
        Business business = Business.INSTANCE;
        Home mHome = business.getMHome();
        // A null home, or an owner value other than 1, falls through to the rightCode check; the
        // user may go on if either value equals 1.
        boolean isOwner = false;
        if (mHome != null) {
            Integer owner = mHome.getOwner();
            if (owner != null && owner.intValue() == 1) {
                isOwner = true;
            }
        }
        if (!isOwner) {
            Home mHome2 = business.getMHome();
            boolean isAdmin = false;
            if (mHome2 != null) {
                Integer rightCode = mHome2.getRightCode();
                if (rightCode != null && rightCode.intValue() == 1) {
                    isAdmin = true;
                }
            }
            if (!isAdmin) {
                MiscUtils.showToast(TextManager.lookup, StringKey.NON_ADMIN_ADD_DEVICE_HINT);
                return;
            }
        }
        MainDevice mainDevice = this.fragment.mainDevice;
        boolean isEnabled = false;
        if (mainDevice != null) {
            Integer enabled = mainDevice.getEnabled();
            if (enabled != null && enabled.intValue() == 1) {
                isEnabled = true;
            }
        }
        // A null mainDevice counts as disabled, so this dialog also appears when no device data is
        // present.
        if (!isEnabled) {
            HintDialog.DialogBuilder dialogBuilder = new HintDialog.DialogBuilder(this.fragment.getAppContext());
            MiscUtils.showHintDialog(TextManager.lookup, StringKey.GATEWAY_DISABLE_HINT, dialogBuilder);
            CommonUtils.showHintDialog(StringKey.BUTTON_OK_TEXT, dialogBuilder, false);
            return;
        }
        DevicePanel devicePanel = this.fragment.mainPanel;
        // A null panel gets the same offline hint as one that is not taken on.
        if (devicePanel == null || !devicePanel.isTakeOn()) {
            HintDialog.DialogBuilder dialogBuilder = new HintDialog.DialogBuilder(this.fragment.getAppContext());
            MiscUtils.showHintDialog(TextManager.lookup, StringKey.DEVICE_OFFLINE, dialogBuilder);
            CommonUtils.showHintDialog(StringKey.BUTTON_OK_TEXT, dialogBuilder, false);
        } else {
            MainDevice mainDevice2 = this.fragment.mainDevice;
            boolean isModel = false;
            // Only this model goes through the firmware check; another model code or a null device
            // goes straight to the default flow below.
            if (mainDevice2 != null && mainDevice2.getModelCode() == ProductModel.HWG004WRF.getModelCode()) {
                isModel = true;
            }
            if (isModel) {
                MainDevice mainDevice3 = this.fragment.mainDevice;
                String softVer = mainDevice3 != null ? mainDevice3.getSoftVer() : null;
                boolean isEmpty = true;
                if (softVer != null && softVer.length() != 0) {
                    isEmpty = false;
                }
                if (!isEmpty) {
                    List parts = StringsKt.split(softVer, new String[]{"."}, false, 0);
                    if (parts.size() == 3) {
                        try {
                            // Third version part with all non-digits removed
                            CharSequence build = (CharSequence) parts.get(2);
                            Pattern pattern = Pattern.compile("\\D");
                            String digits = pattern.matcher(build).replaceAll("");
                            // Trace: "1.0.1010b" leaves "1010", which is at least 1007, so the
                            // dialog opens and the method returns. A part with no digits, such as
                            // "rc", leaves an empty string, so parseInt throws, the catch logs it
                            // and the default flow runs.
                            if (Integer.parseInt(digits) >= 1007) {
                                new SubdeviceTypeDialog(this.fragment.getAppContext(), new AddDeviceResultHandler(this.fragment)).show();
                                return;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            // Default flow for every case that did not return above: the gateway's mid travels
            // under the "MID" key.
            Bundle bundle = new Bundle();
            bundle.putString("MID", this.fragment.mid);
            Intent intent = QMUIFragmentActivity.intentOf(this.fragment.getAppContext(), SmartConfigActivity.class, ChooseRealDeviceFragment.class, bundle);
            this.fragment.startActivity(intent);
        }
    }
}
