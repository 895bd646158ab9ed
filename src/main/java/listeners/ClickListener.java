package listeners;

import android.view.View;

import com.lorrotor.homgar.ui.fragment.device.WarningValueSettingsFragment;

import java.math.BigDecimal;

/**
 * The low-value plus button of WarningValueSettingsFragment ([caseIndex] 4): steps the low value
 * up by one unit of its last decimal place, rounded half up. A step past the high value is
 * dropped; the values are refreshed either way.
 */
public final class ClickListener implements View.OnClickListener {
    public final WarningValueSettingsFragment fragment;
    public final int caseIndex;

    public ClickListener(WarningValueSettingsFragment fragment, int caseIndex) {
        this.fragment = fragment;
        this.caseIndex = caseIndex;
    }

    @Override
    public final void onClick(View view) {
        float unit = 1.0f / ((float) Math.pow(10.0f, fragment.scale));
        float floatValue = new BigDecimal(String.valueOf(fragment.lowValue + unit)).setScale(fragment.scale, BigDecimal.ROUND_HALF_UP).floatValue();
        if (floatValue <= fragment.highValue) {
            fragment.lowValue = floatValue;
        }
        fragment.refreshValues(true);
    }
}
