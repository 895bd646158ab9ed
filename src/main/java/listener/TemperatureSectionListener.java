package listener;

import android.view.View;

import com.lorrotor.homgar.ui.fragment.device.DeviceCorrectionFragment;

/**
 * Tapping the temperature row of DeviceCorrectionFragment opens or closes its correction section.
 * Opening it closes the other sections and resets their chevrons, so only one section stays
 * open; without the right to edit, the tap does nothing. [caseIndex] is the screen's row number.
 */
public final class TemperatureSectionListener implements View.OnClickListener {
    public final DeviceCorrectionFragment fragment;
    public final int caseIndex;

    public TemperatureSectionListener(DeviceCorrectionFragment fragment, int caseIndex) {
        this.fragment = fragment;
        this.caseIndex = caseIndex;
    }

    @Override
    public final void onClick(View view) {
        if (!fragment.getHasPermission()) {
            return;
        }
        if (fragment.rlTempCorrection.getVisibility() == View.GONE) {
            fragment.rlTempCorrection.setVisibility(View.VISIBLE);
            fragment.ivChevron1.setRotation(90.0f);
            fragment.rlHumidityCorrection.setVisibility(View.GONE);
            fragment.ivChevron2.setRotation(0.0f);
            fragment.rlAirPressureCorrection.setVisibility(View.GONE);
            fragment.ivChevron3.setRotation(0.0f);
            fragment.rlBacklightCorrection.setVisibility(View.GONE);
            fragment.ivChevron4.setRotation(0.0f);
        } else if (fragment.rlTempCorrection.getVisibility() == View.VISIBLE) {
            fragment.rlTempCorrection.setVisibility(View.GONE);
            fragment.ivChevron1.setRotation(0.0f);
        }
    }
}
