/*
 * Callback for a chosen duration. Values below 60 only show a "duration too short" hint. Other
 * values send this action's mode and the duration to the presenter, and the resulting task is
 * stored in fragment.saveTask.
 */
package app.ui.adapter2;

import com.lorrotor.homgar.ui.fragment.device.HTV103FRF.ControllerPortFragment;

import kotlin.Unit;

import text.StringKey;
import app.text.TextManager;
import app.ui.adapter.UtilityHelper;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Lambda;

public final class IrrigationDurationAction extends Lambda implements Function1 {
    public final ControllerPortFragment fragment;
    public final int mode;

    public IrrigationDurationAction(ControllerPortFragment fragment, int mode) {
        super(1);
        this.fragment = fragment;
        this.mode = mode;
    }

    @Override
    public final Object invoke(Object value) {
        // The value arrives boxed as a Number and is truncated to an int.
        int duration = ((Number)value).intValue();
        // For example, 45 shows the hint and sends nothing, while 60 passes and is sent.
        if(duration < 60) {
            UtilityHelper.dispatchResult(TextManager.lookup, StringKey.CONTROLLER_IRRIGATION_DURATION_SHORT_HINT);
        }
        else {
            ControllerPortFragment fragment = this.fragment;
            // The iot id falls back to an empty string when the main device or its id is null.
            fragment.saveTask = fragment.getPresenter().setDeviceMode(this.fragment.addr, this.fragment.port, this.mode, duration, this.fragment.mid, this.fragment.mainDevice == null || (this.fragment.mainDevice.getIotId()) == null ? "" : this.fragment.mainDevice.getIotId());
        }

        return Unit.INSTANCE;
    }
}
