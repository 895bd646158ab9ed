/*
 * One View click listener that routes each click to one of seven screens, chosen by an integer
 * fixed at construction, with a target object cast to that screen's class. Depending on the type,
 * a click toggles a collapsible section and turns its chevron, pages a calendar back or forward,
 * steps a warning threshold up, zooms a map in, or flips one entry in a repeat dialog. Each branch
 * reads and writes the target's fields directly and then returns. View fields that are still null
 * raise Kotlin's UninitializedPropertyAccessException rather than a plain NullPointerException.
 */
package app.ui.listener;

import android.view.View;

import com.lorrotor.homgar.ui.fragment.device.HCS021FRF.SecondSensorCorrectionFragment;
import com.lorrotor.homgar.ui.fragment.device.HTV0537FRF.TiCoreControllerSettingsFragment;
import com.lorrotor.homgar.ui.fragment.device.HTV124B.BlePlanCalendarFragment;
import com.lorrotor.homgar.ui.fragment.device.Plan801CalendarFragment;
import com.lorrotor.homgar.ui.fragment.device.WarningValueSettingsFragment;
import com.lorrotor.homgar.ui.fragment.GoogleMapFragment;
import com.haibin.calendarview.CalendarView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;

import app.dialog.RepeatCustomDialog;

import kotlin.jvm.internal.Intrinsics;

import java.math.BigDecimal;

/**
 * One listener serves several screens. type selects the branch, and target must be the class that
 * branch casts to, or a ClassCastException is thrown. Any type other than 0 to 6 does nothing.
 */
public final class ClickDispatcher implements View.OnClickListener {
    /**
     * Typed as OnCreateContextMenuListener, which every target class must implement to be stored
     * here. Each branch's cast recovers the concrete class.
     */
    public final View.OnCreateContextMenuListener target;
    /**
     * Final branch selector, read on every click.
     */
    public final int type;

    public ClickDispatcher(View.OnCreateContextMenuListener onCreateContextMenuListener, int i) {
        this.target = onCreateContextMenuListener;
        this.type = i;
    }

    @Override
    public final void onClick(View view) {
        int i;
        int i2;
        // Each type handles the click for a different screen held in target.
        switch (this.type) {
            case 0:
                SecondSensorCorrectionFragment secondSensorCorrectionFragment = (SecondSensorCorrectionFragment) this.target;
                Intrinsics.checkNotNullParameter(secondSensorCorrectionFragment, "this$0");
                // If canEdit is false the click is ignored and nothing changes.
                if (secondSensorCorrectionFragment.canEdit) {
                    View view2 = secondSensorCorrectionFragment.temperaturePickerLayout;
                    if (view2 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("rlTempCorrection");
                        throw null;
                    }
                    // 0 is View.VISIBLE and 8 is View.GONE. A picker left INVISIBLE (4) matches
                    // neither branch, so the click leaves it as is.
                    int visibility = view2.getVisibility();
                    if (visibility != 0) {
                        if (visibility == 8) {
                            View view3 = secondSensorCorrectionFragment.temperaturePickerLayout;
                            if (view3 == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("rlTempCorrection");
                                throw null;
                            }
                            // Opening the temperature picker also collapses the illumination
                            // picker and resets its chevron, so this handler never leaves both
                            // open.
                            view3.setVisibility(0);
                            View view4 = secondSensorCorrectionFragment.temperatureChevron;
                            if (view4 == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("ivChevron1");
                                throw null;
                            }
                            // A chevron at 90 degrees marks an open section and 0 degrees a closed
                            // one.
                            view4.setRotation(90.0f);
                            View view5 = secondSensorCorrectionFragment.illuminationPickerLayout;
                            if (view5 == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("rlIlluminationCorrection");
                                throw null;
                            }
                            view5.setVisibility(8);
                            View view6 = secondSensorCorrectionFragment.illuminationChevron;
                            if (view6 != null) {
                                view6.setRotation(0.0f);
                            } else {
                                Intrinsics.throwUninitializedPropertyAccessException("ivChevron2");
                                throw null;
                            }
                        }
                    } else {
                        // Collapsing touches only the temperature section. The illumination
                        // section keeps whatever state it had.
                        View view7 = secondSensorCorrectionFragment.temperaturePickerLayout;
                        if (view7 == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("rlTempCorrection");
                            throw null;
                        }
                        view7.setVisibility(8);
                        View view8 = secondSensorCorrectionFragment.temperatureChevron;
                        if (view8 != null) {
                            view8.setRotation(0.0f);
                        } else {
                            Intrinsics.throwUninitializedPropertyAccessException("ivChevron1");
                            throw null;
                        }
                    }
                }
                return;
            case 1:
                TiCoreControllerSettingsFragment tiCoreControllerSettingsFragment = (TiCoreControllerSettingsFragment) this.target;
                i2 = TiCoreControllerSettingsFragment.DEFAULT_POSITION;
                Intrinsics.checkNotNullParameter(tiCoreControllerSettingsFragment, "this$0");
                // Unlike case 0, there is no canEdit check here, so the section toggles whenever
                // it is clicked.
                View linearLayout = tiCoreControllerSettingsFragment.llContent3;
                if (linearLayout == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("llContent3");
                    throw null;
                }
                // Same toggle rule as case 0: VISIBLE closes, GONE opens, and INVISIBLE is left
                // alone. This branch sets the chevron before the visibility.
                int visibility2 = linearLayout.getVisibility();
                if (visibility2 != 0) {
                    if (visibility2 == 8) {
                        View imageView = tiCoreControllerSettingsFragment.iv3Chevron1;
                        if (imageView == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("iv3Chevron1");
                            throw null;
                        }
                        imageView.setRotation(90.0f);
                        View linearLayout2 = tiCoreControllerSettingsFragment.llContent3;
                        if (linearLayout2 != null) {
                            linearLayout2.setVisibility(0);
                        } else {
                            Intrinsics.throwUninitializedPropertyAccessException("llContent3");
                            throw null;
                        }
                    }
                } else {
                    View imageView2 = tiCoreControllerSettingsFragment.iv3Chevron1;
                    if (imageView2 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("iv3Chevron1");
                        throw null;
                    }
                    imageView2.setRotation(0.0f);
                    View linearLayout3 = tiCoreControllerSettingsFragment.llContent3;
                    if (linearLayout3 != null) {
                        linearLayout3.setVisibility(8);
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("llContent3");
                        throw null;
                    }
                }
                return;
            case 2:
                BlePlanCalendarFragment blePlanCalendarFragment = (BlePlanCalendarFragment) this.target;
                Intrinsics.checkNotNullParameter(blePlanCalendarFragment, "this$0");
                // Pages the calendar to its previous view. Case 3 pages forward, but on a
                // different fragment class.
                CalendarView calendarView2 = blePlanCalendarFragment.calendarView;
                if (calendarView2 != null) {
                    calendarView2.scrollToPre();
                    return;
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("mCalendarView");
                    throw null;
                }
            case 3:
                Plan801CalendarFragment plan801CalendarFragment = (Plan801CalendarFragment) this.target;
                i2 = Plan801CalendarFragment.DEFAULT_INDEX;
                Intrinsics.checkNotNullParameter(plan801CalendarFragment, "this$0");
                CalendarView calendarView3 = plan801CalendarFragment.calendarView;
                if (calendarView3 != null) {
                    // Moves the calendar to its next view.
                    calendarView3.scrollToNext();
                    return;
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("mCalendarView");
                    throw null;
                }
            case 4:
                WarningValueSettingsFragment warningValueSettingsFragment = (WarningValueSettingsFragment) this.target;
                i = WarningValueSettingsFragment.TYPE_TEMPERATURE;
                Intrinsics.checkNotNullParameter(warningValueSettingsFragment, "this$0");
                // Step the high value up by one unit of the current precision, capped at the range maximum.
                float f = warningValueSettingsFragment.highValue;
                // The step is 10^-scale. For example, scale 2 gives 0.01, and scale 0 gives 1.
                float pow = 1.0f / ((float) Math.pow((double) 10.0f, (double) warningValueSettingsFragment.scale));
                // The float sum goes through String.valueOf, so BigDecimal starts from the printed
                // digits rather than the float's exact binary value.
                String str = String.valueOf(pow + f);
                // Rounding mode 4 is BigDecimal.ROUND_HALF_UP; it removes float noise from the
                // sum. For example, with scale 2, 9.99 plus 0.01 rounds to 10.0.
                float floatValue = new BigDecimal(str).setScale(warningValueSettingsFragment.scale, 4).floatValue();
                // A step that would pass rangeMax leaves highValue unchanged. With rangeMax 10,
                // 10.0 is accepted, but a further step to 10.01 is not.
                if (floatValue <= warningValueSettingsFragment.rangeMax) {
                    warningValueSettingsFragment.highValue = floatValue;
                }
                // Runs even when the value was not changed.
                warningValueSettingsFragment.refreshValues(true);
                return;
            case 5:
                GoogleMapFragment googleMapFragment = (GoogleMapFragment) this.target;
                Intrinsics.checkNotNullParameter(googleMapFragment, "this$0");
                GoogleMap map = googleMapFragment.googleMap;
                // A null googleMap makes the click do nothing instead of throwing, unlike the view
                // fields in the other branches.
                if (map != null) {
                    // CameraUpdateFactory.zoomIn raises the zoom level by one, animated.
                    map.animateCamera(CameraUpdateFactory.zoomIn());
                }
                return;
            case 6:
                RepeatCustomDialog repeatCustomDialog = (RepeatCustomDialog) this.target;
                i = RepeatCustomDialog.ZERO;
                Intrinsics.checkNotNullParameter(repeatCustomDialog, "this$0");
                Boolean[] boolArr = repeatCustomDialog.repeatDays;
                // Flips entry 6 of repeatDays. The array needs at least seven elements, and that
                // entry must be non-null, or unboxing throws.
                boolArr[6] = Boolean.valueOf(!boolArr[6].booleanValue());
                // Redraws the dialog so it reflects the flipped entry.
                repeatCustomDialog.refreshSelection();
                return;
        }
    }
}
