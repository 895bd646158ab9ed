/*
 * Duration picker callback for port 1. A value of zero is refused: a short-duration hint is
 * dispatched and nothing is stored. Any other value is set on the ControllerPortParam, the param's
 * port string is stored on the SubDevice as port 1's parameter, and tvDuration1 shows the param's
 * duration text.
 */
package com.lorrotor.homgar.ui.fragment.device.HTV0537FRF;

import android.widget.TextView;

import com.lorrotor.homgar.bean.ControllerPortParam;
import com.lorrotor.homgar.bean.SubDevice;

import text.StringKey;
import app.text.StringResources;
import app.ui.adapter.UtilityHelper;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class TiCoreControllerPort1DurationAction extends Lambda<Unit> implements Function1<Integer, Unit> {
    /**
     * May be null. Then setDuration is skipped, "" is stored as the port parameter and tvDuration1
     * is set to null.
     */
    public final ControllerPortParam param;
    public final SubDevice device;
    public final TiCoreControllerSettingsFragment fragment;

    public TiCoreControllerPort1DurationAction(ControllerPortParam controllerPortParam, SubDevice subDevice, TiCoreControllerSettingsFragment tiCoreControllerSettingsFragment) {
        super(1);
        this.param = controllerPortParam;
        this.device = subDevice;
        this.fragment = tiCoreControllerSettingsFragment;
    }

    @Override
    public final Unit invoke(Integer it) {
        // it is unboxed for this comparison, so a null Integer throws NullPointerException before
        // anything changes.
        if (it == 0) {
            UtilityHelper.dispatchResult(StringResources.INSTANCE, StringKey.CONTROLLER_IRRIGATION_DURATION_SHORT_HINT);
        } else {
            // setDuration runs before getParamByPort is read. For example, picking 10 sets
            // duration 10 first, and only then is the port string taken for setPortParam.
            ControllerPortParam controllerPortParam = this.param;
            if (controllerPortParam != null) {
                controllerPortParam.setDuration(it);
            }
            String paramByPort;
            if (this.param == null || (paramByPort = this.param.getParamByPort()) == null) {
                paramByPort = "";
            }
            // Port index 1 is used here. The port 2 to 4 duration actions differ only in this
            // index and the TextView they update.
            this.device.setPortParam(paramByPort, 1);
            TextView textView = this.fragment.tvDuration1;
            if (textView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("tvDuration1");
            }
            ControllerPortParam controllerPortParam2 = this.param;
            textView.setText(controllerPortParam2 != null ? controllerPortParam2.getDurationParam() : null);
        }
        return Unit.INSTANCE;
    }
}
