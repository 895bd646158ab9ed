/*
 * Dialog callback that receives a HintDialog and asks the fragment's presenter to set mode 0 with
 * duration 0 for the fragment's address, port and mid. It stores the returned task in
 * fragment.saveTask and then dismisses the dialog.
 */
package app.ui.adapter2;

import com.lorrotor.homgar.ui.fragment.device.HTV103FRF.ControllerPortFragment;
import com.lorrotor.homgar.ui.widget.dialog.HintDialog;

import kotlin.Unit;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Lambda;

public final class ControllerResetConfirmAction extends Lambda implements Function1 {
    public final ControllerPortFragment fragment;

    public ControllerResetConfirmAction(ControllerPortFragment fragment) {
        // Passes 1 as the arity, matching the single argument invoke takes.
        super(1);
        this.fragment = fragment;
    }

    @Override
    public final Object invoke(Object value) {
        HintDialog dialog = (HintDialog) value;
        ControllerPortFragment fragment = this.fragment;
        // An empty string is sent when there is no main device or its iot id is null.
        fragment.saveTask = fragment.getPresenter().setDeviceMode(this.fragment.addr, this.fragment.port, 0, 0, this.fragment.mid, this.fragment.mainDevice == null || (this.fragment.mainDevice.getIotId()) == null ? "" : this.fragment.mainDevice.getIotId());
        dialog.dismiss();
        return Unit.INSTANCE;
    }
}
