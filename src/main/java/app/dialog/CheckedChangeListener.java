/*
 * Reacts to a switch or checkbox flipping on one of two device screens, chosen by an integer kind
 * fixed at construction. Kind 0 treats the owner as the backlight screen. It records the new
 * on/off state on the backlight model, then enables the night time fields and both brightness
 * sliders only when the screen is editable and the switch is on. Any other kind treats the owner
 * as the watering screen. It enables the slider and the disable-time box to match the switch and,
 * when switched off, collapses the duration picker; both paths vibrate.
 */
package app.dialog;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import app.text.VibratorUtils;

import com.lorrotor.homgar.base.BaseFragment;
import com.lorrotor.homgar.ui.fragment.device.HWS388WRF_V7.HWS388WRFBacklightFragment;
import com.lorrotor.homgar.ui.fragment.device.StartWateringHumidityFragment;
import com.lorrotor.homgar.ui.widget.BackLightSlideView;

import kotlin.jvm.internal.Intrinsics;

public final class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
    /**
     * Screen the listener acts on. It is cast to the type its kind selects, so a mismatched pair
     * fails with ClassCastException on the first change.
     */
    public final BaseFragment owner;
    /**
     * 0 selects the backlight screen; every other value selects the watering screen.
     */
    public final int kind;

    public CheckedChangeListener(BaseFragment baseFragment, int i2) {
        this.kind = i2;
        this.owner = baseFragment;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean z) {
        switch (this.kind) {
            case 0:
                HWS388WRFBacklightFragment backlightFragment = (HWS388WRFBacklightFragment) this.owner;
                // Throws when owner is null, before any field is touched.
                Intrinsics.checkNotNullParameter(backlightFragment, "this$0");
                // The model is updated before any view is checked, so it holds the new state even
                // if a later view is unset and the method throws.
                backlightFragment.backlight.setTakeOn(z);
                // Each view is checked in turn. A null one throws
                // UninitializedPropertyAccessException naming it, after the views before it were
                // already updated.
                TextView textView = backlightFragment.nightStartTimeView;
                if (textView != null) {
                    boolean z2 = true;
                    textView.setEnabled(backlightFragment.getCanEdit() && z);
                    TextView textView2 = backlightFragment.nightEndTimeView;
                    if (textView2 != null) {
                        textView2.setEnabled(backlightFragment.getCanEdit() && z);
                        BackLightSlideView backLightSlideView = backlightFragment.nightSlideView;
                        if (backLightSlideView != null) {
                            backLightSlideView.setEnable(backlightFragment.getCanEdit() && z);
                            BackLightSlideView backLightSlideView2 = backlightFragment.daytimeSlideView;
                            if (backLightSlideView2 != null) {
                                // Same rule as the three calls above: true only when editable and
                                // checked. For example, canEdit false with the switch on still
                                // gives false.
                                if (!backlightFragment.getCanEdit() || !z) {
                                    z2 = false;
                                }
                                backLightSlideView2.setEnable(z2);
                                // Runs only once all four views were found and updated.
                                VibratorUtils.vibrate(backlightFragment.getAppContext());
                                return;
                            }
                            Intrinsics.throwUninitializedPropertyAccessException("bsvDaytime");
                            throw null;
                        }
                        Intrinsics.throwUninitializedPropertyAccessException("bsvNight");
                        throw null;
                    }
                    Intrinsics.throwUninitializedPropertyAccessException("tvNightEndTime");
                    throw null;
                }
                Intrinsics.throwUninitializedPropertyAccessException("tvNightStartTime");
                throw null;
            default:
                StartWateringHumidityFragment wateringFragment = (StartWateringHumidityFragment) this.owner;
                int i3 = StartWateringHumidityFragment.DEFAULT_FLAG;
                Intrinsics.checkNotNullParameter(wateringFragment, "this$0");
                View view = wateringFragment.slider;
                if (view != null) {
                    view.setEnabled(z);
                    View view2 = wateringFragment.cbDisableTime;
                    if (view2 != null) {
                        view2.setEnabled(z);
                        // Vibration comes before the collapse, so it happens for both states and
                        // even when dpDuration turns out to be unset.
                        VibratorUtils.vibrate(wateringFragment.getAppContext());
                        // Turning on leaves the picker as it is; turning off hides it and resets
                        // the chevron.
                        if (!z) {
                            View view3 = wateringFragment.dpDuration;
                            if (view3 != null) {
                                // 8 is View.GONE, so the picker also gives up its layout space.
                                view3.setVisibility(8);
                                View view4 = wateringFragment.ivChevron2;
                                if (view4 != null) {
                                    view4.setRotation(0.0f);
                                    return;
                                } else {
                                    Intrinsics.throwUninitializedPropertyAccessException("ivChevron2");
                                    throw null;
                                }
                            } else {
                                Intrinsics.throwUninitializedPropertyAccessException("dpDuration");
                                throw null;
                            }
                        } else {
                            return;
                        }
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("cbDisableTime");
                        throw null;
                    }
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("slider");
                    throw null;
                }
        }
    }
}
