/*
 * One-argument callback that receives a numeric duration for port 2. Zero shows a short-duration
 * hint and changes nothing. Other values are set on the captured ControllerPortParam, its port
 * string is written to the captured SubDevice for port 2, and tvDuration2 shows the param's
 * duration text.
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

public final class ControllerSettingsPort2DurationListener extends Lambda implements Function1 {
    /**
     * May be null; the duration is then not stored, and port 2 gets an empty param string.
     */
    public final ControllerPortParam $portParam;
    public final SubDevice $this_apply;
    public final ControllerSettingsFragment fragment;

    public ControllerSettingsPort2DurationListener(ControllerPortParam controllerPortParam, SubDevice subDevice, ControllerSettingsFragment controllerSettingsFragment) {
        super(1);
        this.$portParam = controllerPortParam;
        this.$this_apply = subDevice;
        this.fragment = controllerSettingsFragment;
    }

    @Override
    public final Object invoke(Object o) {
        // The boxed Number is truncated to int; only zero is rejected, so negative values are not
        // filtered.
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
        // Example: picking 5 with a non-null param calls setDuration(5), and getParamByPort's
        // string is written to port 2. A null param or a null string gives "".
        if (portParam == null || (paramByPort = portParam.getParamByPort()) == null) {
            paramByPort = "";
        }
        // The second argument selects the port; this listener always writes port 2.
        subDevice.setPortParam(paramByPort, 2);
        TextView durationText = this.fragment.durationText2;
        String propertyName = "tvDuration2";
        if (durationText == null) {
            Intrinsics.throwUninitializedPropertyAccessException(propertyName);
            throw null;
        }
        // The label shows getDurationParam, or null when there is no param.
        durationText.setText(portParam != null ? portParam.getDurationParam() : null);
        return Unit.INSTANCE;
    }
}
