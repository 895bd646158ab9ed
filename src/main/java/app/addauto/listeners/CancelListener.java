/*
 * Dialog cancel listener that leaves the Wi-Fi step: cancelling the dialog pops the owning
 * fragment off the back stack.
 */
package app.addauto.listeners;

import android.content.DialogInterface;

import com.lorrotor.homgar.ui.fragment.addDevice.addAuto.AddAutoWifiFragment;
import com.qmuiteam.qmui.arch.QMUIFragment;

import kotlin.jvm.internal.Intrinsics;

public final class CancelListener implements DialogInterface.OnCancelListener {
    public final AddAutoWifiFragment fragment;

    public CancelListener(AddAutoWifiFragment addAutoWifiFragment) {
        this.fragment = addAutoWifiFragment;
    }

    @Override // android.content.DialogInterface.OnCancelListener
    public final void onCancel(DialogInterface dialogInterface) {
        QMUIFragment qmuiFragment = this.fragment;
        AddAutoWifiFragment.Companion companion = AddAutoWifiFragment.Companion;
        Intrinsics.checkNotNullParameter(qmuiFragment, "this$0");
        // Runs on every cancel, so cancelling any dialog that uses this listener closes the
        // fragment as well, not just the dialog.
        qmuiFragment.popBackStack();
    }
}
