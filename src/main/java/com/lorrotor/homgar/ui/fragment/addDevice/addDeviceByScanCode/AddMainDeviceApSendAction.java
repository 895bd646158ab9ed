/*
 * Closes the AP-mode add-device screen from a hint dialog. If the pairing attempt has not been
 * reported yet, it reports it over UDP first. It locks the fragment's addWifiDevBean and checks
 * the bean's isSend flag. The report records the countdown's elapsed time and result code 2. The
 * fragment is then closed, whether or not a report was sent.
 */
package com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode;

import com.lorrotor.homgar.api.udp.UdpUtils;
import com.lorrotor.homgar.bean.AddWifiDevBean;
import com.lorrotor.homgar.ui.widget.CountDownProgress;
import com.lorrotor.homgar.ui.widget.dialog.HintDialog;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class AddMainDeviceApSendAction extends Lambda implements Function1 {
    public final AddMainDeviceApFragment fragment;

    public AddMainDeviceApSendAction(AddMainDeviceApFragment addMainDeviceApFragment) {
        super(1);
        this.fragment = addMainDeviceApFragment;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object o) {
        HintDialog hintDialog = (HintDialog) o;
        Intrinsics.checkNotNullParameter(hintDialog, "it");
        // Locking the bean makes the isSend check and setSend(true) one step for every code path
        // that takes the same lock, so those paths cannot both send.
        synchronized (this.fragment.addWifiDevBean) {
            if (!this.fragment.addWifiDevBean.isSend()) {
                AddWifiDevBean addWifiDevBean = this.fragment.addWifiDevBean;
                CountDownProgress countDownProgress = this.fragment.countDownProgress;
                // countDownProgress is a late-initialized property. If it is not set yet, this
                // throws and no report is sent.
                if (countDownProgress == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("countDownProgress");
                    throw null;
                }
                addWifiDevBean.setScanDuration(countDownProgress.getElapsedTime());
                this.fragment.addWifiDevBean.setSuc(2);
                UdpUtils.INSTANCE.sendUdpMessage(this.fragment.addWifiDevBean.toString());
                // The flag is set only after sendUdpMessage returns. If that call throws, the flag
                // stays false and a later call sends again.
                this.fragment.addWifiDevBean.setSend(true);
            }
            Unit unit = Unit.INSTANCE;
        }
        // Runs outside the lock and on both branches.
        this.fragment.closeFragment();
        return Unit.INSTANCE;
    }
}
