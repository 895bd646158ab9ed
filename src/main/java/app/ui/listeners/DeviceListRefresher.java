/*
 * Runnable that reloads the device list shown by SpDeviceManagerFragment from
 * Business.INSTANCE.getAllDeviceBeans. It replaces the adapter's whole list and asks the adapter
 * to redraw. It then shows either the default view or the list, depending on whether any device
 * came back. If the adapter or either view is still unset, it throws an uninitialized-property
 * exception.
 */
package app.ui.listeners;

import android.view.View;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.smartPlus.ui.fragment.SpDeviceManagerFragment;

import app.devicedata.SubDeviceInfo;
import app.ui.adapter.DeviceListAdapter;

import java.util.ArrayList;

import kotlin.jvm.internal.Intrinsics;

public final class DeviceListRefresher implements Runnable {
    public final SpDeviceManagerFragment fragment;

    public DeviceListRefresher(SpDeviceManagerFragment spDeviceManagerFragment) {
        this.fragment = spDeviceManagerFragment;
    }

    @Override
    public final void run() {
        ArrayList<SubDeviceInfo> allDeviceBeans = Business.INSTANCE.getAllDeviceBeans();
        DeviceListAdapter adapter = this.fragment.adapter;
        if (adapter != null) {
            // Throws on a null list before the adapter's list is cleared, so the old entries stay
            // on failure.
            Intrinsics.checkNotNullParameter(allDeviceBeans, "deviceBeans");
            // Clear then addAll swaps the contents in place, keeping the list object the adapter
            // already holds.
            adapter.deviceList.clear();
            adapter.deviceList.addAll(allDeviceBeans);
            adapter.notifyDataSetChanged();
            if (allDeviceBeans.isEmpty()) {
                View defaultView = this.fragment.clDefalutView;
                if (defaultView != null) {
                    // 0 is View.VISIBLE and 8 is View.GONE, so an empty result shows the default
                    // view and removes the list from the layout.
                    defaultView.setVisibility(0);
                    View listView = this.fragment.rvList;
                    if (listView != null) {
                        listView.setVisibility(8);
                        return;
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("rvList");
                        throw null;
                    }
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("clDefalutView");
                    throw null;
                }
            } else {
                View defaultView = this.fragment.clDefalutView;
                if (defaultView != null) {
                    // With devices present the roles swap: the default view goes and the list is
                    // shown.
                    defaultView.setVisibility(8);
                    View listView = this.fragment.rvList;
                    if (listView != null) {
                        listView.setVisibility(0);
                        return;
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("rvList");
                        throw null;
                    }
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("clDefalutView");
                    throw null;
                }
            }
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("adapter");
            throw null;
        }
    }
}
