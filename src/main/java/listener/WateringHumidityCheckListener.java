package listener;

import android.widget.CompoundButton;

import com.lorrotor.homgar.ui.fragment.device.StartWateringHumidityFragment;

import app.text.VibratorUtils;
import kotlin.jvm.internal.Intrinsics;

/**
 * Check-change handler that gives haptic feedback and then redraws the
 * StartWateringHumidityFragment.
 */
public final class WateringHumidityCheckListener implements CompoundButton.OnCheckedChangeListener {
    public final StartWateringHumidityFragment fragment;

    public WateringHumidityCheckListener(StartWateringHumidityFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        StartWateringHumidityFragment fragment = this.fragment;
        int i = StartWateringHumidityFragment.DEFAULT_FLAG;
        Intrinsics.checkNotNullParameter(fragment, "this$0");
        // Vibration comes first and refreshUi is called on the fragment afterwards; both run on
        // every change, whichever way the button was switched.
        VibratorUtils.vibrate(fragment.getAppContext());
        fragment.refreshUi();
    }
}
