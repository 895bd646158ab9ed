/*
 * No-argument callback that opens the mist mode settings screen for the fragment's current port.
 * It passes the port's parameter string, the port, launcher type 1, the MID and the address as
 * fragment arguments. It always dismisses the duration picker dialog, whether or not navigation
 * happened.
 */
package app.ui.adapter2;

import android.os.Bundle;

import com.lorrotor.homgar.bean.SubDevice;
import com.lorrotor.homgar.ui.fragment.device.HTV103FRF.ControllerPortFragment;
import com.lorrotor.homgar.ui.fragment.device.HTV103FRF.MistModeSettingsFragment;

import kotlin.Unit;

import app.dialog.DurationPickerDialog;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Lambda;

public final class OpenMistSettingsAction extends Lambda implements Function0 {
    public final ControllerPortFragment fragment;
    public final DurationPickerDialog dialog;

    public OpenMistSettingsAction(ControllerPortFragment fragment, DurationPickerDialog dialog) {
        // Passes 0 as the arity, matching the argument-less invoke.
        super(0);
        this.fragment = fragment;
        this.dialog = dialog;
    }

    @Override
    public final Object invoke() {
        ControllerPortFragment fragment = this.fragment;
        SubDevice device = fragment.subDevice;
        // Without a loaded sub-device, the settings screen is not opened, but the dialog below is
        // still dismissed.
        if(device != null) {
            Bundle bundle = new Bundle();
            // The stored parameter string for the fragment's port is passed under the "data" key.
            bundle.putString("data", device.getPortParamByPort(fragment.port));
            bundle.putInt("port", fragment.port);
            bundle.putInt("launcher_type", 1);
            bundle.putString("MID", fragment.mid);
            bundle.putInt("addr", fragment.addr);
            MistModeSettingsFragment settingsFragment = new MistModeSettingsFragment();
            settingsFragment.setArguments(bundle);
            fragment.startFragment(settingsFragment);
        }

        // Runs on both paths, so the picker never stays open after this action.
        this.dialog.dismiss();
        return Unit.INSTANCE;
    }
}
