/*
 * Handles clicks from the device-select dialog's card grid. The add button notifies the dialog's
 * confirm listener. A card tap opens the device through DeviceNavigator, but only when the panel
 * is a hub model. Both paths then dismiss the dialog, except when a fragment-hosted dialog can't
 * find its host activity.
 */
package app.dialog;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.lorrotor.homgar.base.HomGarBaseActivity;
import com.lorrotor.homgar.bean.DevicePanel;
import com.lorrotor.homgar.ui.activity.RnActivity;
import com.lorrotor.homgar.utils.GlobalModelUtils;

import java.util.ArrayList;

import app.activity.ReactViewUtils;
import navigation.DeviceNavigator;
import app.ui.adapter.DeviceCardAdapter;

public final class DeviceSelectListener implements DeviceCardAdapter.OnDeviceClickListener {
    public final DeviceSelectDialog dialog;

    @Override
    public void onAddClicked() {
        // The listener is optional. The dialog is dismissed whether or not one was set.
        DeviceSelectDialog.OnConfirmListener listener = dialog.confirmListener;
        if (null != listener) {
            listener.onConfirm();
        }

        dialog.dismiss();
    }

    @Override
    public void onDeviceClicked(int position, DevicePanel devicePanel) {
        DeviceCardAdapter adapter = this.dialog.adapter;
        // The position is checked against the adapter's current list. A tap on a position past a
        // shrunken list does no navigation but still dismisses.
        int size = adapter != null && adapter.devicePanels != null ? adapter.devicePanels.size():0;
        if (position < size) {
            Bundle bundle = new Bundle();
            DeviceCardAdapter adapter1 = this.dialog.adapter;
            ArrayList<DevicePanel> panels = adapter1 != null ? adapter1.devicePanels : null;
            DevicePanel panel;
            if (null != panels) {
                panel = panels.get(position);
            } else {
                panel = null;
            }

            if (panel != null) {
                String id = panel.getID();
                bundle.putString("id", id);
                // The port is always 1 here. The product code goes in alongside the panel ID.
                bundle.putInt("port", 1);
                bundle.putInt("pCode", panel.getPCode());

                // Non-hub panels are not opened; the dialog simply closes.
                if (GlobalModelUtils.Companion.isHubModel(panel.getModelCode())) {
                    Fragment fragment = this.dialog.fragment;
                    // The fragment's host activity is preferred. Only a dialog without a fragment
                    // falls back to its RnActivity.
                    if (fragment != null ) {
                        HomGarBaseActivity hostActivity = ReactViewUtils.getHomGarActivity(fragment);
                        if (null == hostActivity) {
                            // Returns before dismiss, so the dialog stays open when no host
                            // activity is found.
                            return;
                        }
                        DeviceNavigator.navigateToDevice(hostActivity, panel.getPCode(), panel.getModelCode(), bundle);
                    } else {
                        RnActivity rnActivity = this.dialog.activity;
                        if (rnActivity != null) {
                            DeviceNavigator.navigateToDevice(rnActivity, panel.getPCode(), panel.getModelCode(), bundle);
                        }
                    }
                }

            }
        }

        dialog.dismiss();
    }

    public DeviceSelectListener(DeviceSelectDialog dialog1) {
        this.dialog = dialog1;
    }
}
