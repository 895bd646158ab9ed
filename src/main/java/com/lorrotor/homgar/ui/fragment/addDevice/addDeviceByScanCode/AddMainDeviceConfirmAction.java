/*
 * Handles a confirm tap on the main-device add screen's hint dialog. It reports the attempt over
 * UDP once, under the same isSend lock as the AP-mode action, then stops and resets the presenter.
 * If the fragment has collected devices, it resends to them, dismisses the dialog and starts a
 * background thread. Otherwise it dismisses the dialog and posts a follow-up task to the UI thread
 * of the fragment's activity.
 */
package com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode;

import android.app.Activity;

import androidx.activity.UiActionRunnable;

import com.lorrotor.homgar.api.udp.UdpUtils;
import com.lorrotor.homgar.bean.AddWifiDevBean;
import com.lorrotor.homgar.ui.widget.CountDownProgress;
import com.lorrotor.homgar.ui.widget.dialog.HintDialog;

import app.adddevice.AddMainDeviceDelayedTask;
import app.activity.ReactViewUtils;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class AddMainDeviceConfirmAction extends Lambda implements Function1 {
    public final AddMainDeviceFragment fragment;

    public AddMainDeviceConfirmAction(AddMainDeviceFragment addMainDeviceFragment) {
        super(1);
        this.fragment = addMainDeviceFragment;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object o) {
        HintDialog hintDialog = (HintDialog) o;
        Intrinsics.checkNotNullParameter(hintDialog, "it");
        // The flag is checked and set under this lock, so holders of the same lock cannot send a
        // second report.
        synchronized (this.fragment.addWifiDevBean) {
            if (!this.fragment.addWifiDevBean.isSend()) {
                AddWifiDevBean addWifiDevBean = this.fragment.addWifiDevBean;
                CountDownProgress countDownProgress = this.fragment.countDownProgress;
                // Throws before any bean field changes if the countdown view was never set.
                if (countDownProgress == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("countDownProgress");
                    throw null;
                }
                addWifiDevBean.setScanDuration(countDownProgress.getElapsedTime());
                this.fragment.addWifiDevBean.setSuc(2);
                UdpUtils.INSTANCE.sendUdpMessage(this.fragment.addWifiDevBean.toString());
                this.fragment.addWifiDevBean.setSend(true);
            }
            Unit unit = Unit.INSTANCE;
        }
        // Stop runs before reset. Both run even when the report was already sent.
        this.fragment.getPresenter().stop();
        this.fragment.getPresenter().reset();
        // A list of one or more devices takes this branch. An empty list goes to the else branch.
        if (this.fragment.devices.size() != 0) {
            this.fragment.getPresenter().sendToDevices(null, "", this.fragment.devices);
            hintDialog.dismiss();
            // UiActionRunnable, built with the fragment and 18, runs on a new plain thread here.
            // The other branch posts its task to the UI thread.
            Thread thread = new Thread(new UiActionRunnable(this.fragment, 18));
            thread.start();
        } else {
            hintDialog.dismiss();
            Activity activity = ReactViewUtils.getHomGarActivity(this.fragment);
            // When getHomGarActivity returns null, the delayed task is skipped, and the dismiss is
            // the only effect of this branch.
            if (activity != null) {
                activity.runOnUiThread(new AddMainDeviceDelayedTask(this.fragment, 1));
            }
        }
        return Unit.INSTANCE;
    }
}
