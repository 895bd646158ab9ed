/*
 * One-argument callback that receives a numeric duration for port 1. Zero shows a short-duration
 * hint and changes nothing. Any other value is set on the captured ControllerPortParam, that
 * param's port string is written to the SubDevice for port 1, and tvDuration1 shows the param's
 * duration text. No dialog is dismissed here.
 */
package com.lorrotor.homgar.ui.fragment.device.HTV103FRF;

import android.widget.TextView;

import com.lorrotor.homgar.bean.ControllerPortParam;
import com.lorrotor.homgar.bean.SubDevice;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import text.StringKey;
import app.text.StringResources;
import app.ui.adapter.UtilityHelper;

public final class ControllerSettingsPort1DurationListener extends Lambda implements Function1 {
    /**
     * May be null; the duration is then not stored, and port 1 gets an empty param string.
     */
    public final ControllerPortParam $portParam;
    public final SubDevice $this_apply;
    public final ControllerSettingsFragment fragment;

    public ControllerSettingsPort1DurationListener(ControllerPortParam controllerPortParam, SubDevice subDevice, ControllerSettingsFragment controllerSettingsFragment) {
        super(1);
        this.$portParam = controllerPortParam;
        this.$this_apply = subDevice;
        this.fragment = controllerSettingsFragment;
    }

    @Override
    public final Object invoke(Object o) {
        // The value arrives boxed as a Number and is truncated to int; only zero is rejected, so
        // negative values pass through.
        int i = ((Number) o).intValue();
        // A duration of zero is rejected with a hint
        if (i == 0) {
            UtilityHelper.dispatchResult(StringResources.INSTANCE, StringKey.CONTROLLER_IRRIGATION_DURATION_SHORT_HINT);
            return Unit.INSTANCE;
        }
        ControllerPortParam portParam = this.$portParam;
        if (portParam != null) {
            portParam.setDuration(i);
        }
        SubDevice subDevice = this.$this_apply;
        String paramByPort;
        // Example: picking 10 with a non-null param calls setDuration(10), and the string from
        // getParamByPort is then written to port 1. A null param or a null string gives "".
        if (portParam == null || (paramByPort = portParam.getParamByPort()) == null) {
            paramByPort = "";
        }
        // The second argument selects the port; this listener always writes port 1.
        subDevice.setPortParam(paramByPort, 1);
        TextView durationText = this.fragment.durationText1;
        String propertyName = "tvDuration1";
        if (durationText == null) {
            Intrinsics.throwUninitializedPropertyAccessException(propertyName);
            throw null;
        }
        // A null param sets the label text to null.
        durationText.setText(portParam != null ? portParam.getDurationParam() : null);
        return Unit.INSTANCE;
    }
}
