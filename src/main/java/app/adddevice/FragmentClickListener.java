/*
 * Dispatches view clicks to per-screen actions: toggling a Wi-Fi guide checkbox, expanding or
 * collapsing a correction section, paging a calendar back, lowering a warning threshold by one
 * step, flipping one repeat day, or dismissing a unit dialog. Each action reads or writes its
 * target's fields directly. Where the screen must reflect the change, it then calls the target's
 * own refresh method.
 */
package app.adddevice;

import android.view.View;
import android.widget.CompoundButton;

import com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode.AddMainDeviceApWifiFragment;
import com.lorrotor.homgar.ui.fragment.device.DeviceCorrectionFragment;
import com.lorrotor.homgar.ui.fragment.device.PlanCalendarFragment;
import com.lorrotor.homgar.ui.fragment.device.WarningValueSettingsFragment;
import com.lorrotor.homgar.ui.widget.dialog.UnitSelectDialog;
import com.haibin.calendarview.CalendarView;

import java.math.BigDecimal;

import app.dialog.RepeatCustomDialog;
import kotlin.jvm.internal.Intrinsics;

/**
 * Handles clicks for several unrelated targets, chosen by mode. Modes 0, 1, 2, 3, 5 and 6 each
 * cast target to their own type; other values do nothing. A mismatched pair throws
 * ClassCastException on the first click.
 */
public final class FragmentClickListener implements View.OnClickListener {
    // Selects which target's click handler this listener runs.
    public final int mode;
    /**
     * The object acted on; its required type depends on mode. It must be non-null, because each
     * branch checks it before use.
     */
    public final Object target;

    public FragmentClickListener(Object obj, int i) {
        this.mode = i;
        this.target = obj;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                AddMainDeviceApWifiFragment apWifiFragment = (AddMainDeviceApWifiFragment) this.target;
                int apWifiIndex = AddMainDeviceApWifiFragment.DEFAULT_INDEX;
                Intrinsics.checkNotNullParameter(apWifiFragment, "this$0");
                CompoundButton checkBox = apWifiFragment.guideCheckBox;
                if (checkBox != null) {
                    // setChecked notifies the checkbox's change listener when the state flips, so
                    // any handler attached to it runs as part of this click.
                    checkBox.setChecked(!checkBox.isChecked());
                    return;
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("cbGuide");
                    throw null;
                }
            case 1:
                DeviceCorrectionFragment correctionFragment = (DeviceCorrectionFragment) this.target;
                Intrinsics.checkNotNullParameter(correctionFragment, "this$0");
                // Without permission the click is ignored.
                if (correctionFragment.getHasPermission()) {
                    View view2 = correctionFragment.rlBacklightCorrection;
                    if (view2 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("rlBacklightCorrection");
                        throw null;
                    }
                    // Visibility 0 (VISIBLE) collapses the backlight section and 8 (GONE) expands
                    // it. Any other value, such as 4 (INVISIBLE), leaves everything as it is.
                    int visibility = view2.getVisibility();
                    if (visibility != 0) {
                        if (visibility == 8) {
                            // Expand the backlight section and collapse the others.
                            View view3 = correctionFragment.rlBacklightCorrection;
                            if (view3 == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("rlBacklightCorrection");
                                throw null;
                            }
                            view3.setVisibility(0);
                            View view4 = correctionFragment.ivChevron4;
                            if (view4 == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("ivChevron4");
                                throw null;
                            }
                            // A chevron at 90 degrees marks the open section and 0 marks closed
                            // ones. After this branch, the backlight section is the only one of
                            // the four left open.
                            view4.setRotation(90.0f);
                            View view5 = correctionFragment.rlTempCorrection;
                            if (view5 == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("rlTempCorrection");
                                throw null;
                            }
                            view5.setVisibility(8);
                            View view6 = correctionFragment.ivChevron1;
                            if (view6 == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("ivChevron1");
                                throw null;
                            }
                            view6.setRotation(0.0f);
                            View view7 = correctionFragment.rlHumidityCorrection;
                            if (view7 == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("rlHumidityCorrection");
                                throw null;
                            }
                            view7.setVisibility(8);
                            View view8 = correctionFragment.ivChevron2;
                            if (view8 == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("ivChevron2");
                                throw null;
                            }
                            view8.setRotation(0.0f);
                            View view9 = correctionFragment.rlAirPressureCorrection;
                            if (view9 == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("rlAirPressureCorrection");
                                throw null;
                            }
                            view9.setVisibility(8);
                            View view10 = correctionFragment.ivChevron3;
                            if (view10 == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("ivChevron3");
                                throw null;
                            }
                            view10.setRotation(0.0f);
                            return;
                        }
                        return;
                    }
                    View view11 = correctionFragment.rlBacklightCorrection;
                    if (view11 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("rlBacklightCorrection");
                        throw null;
                    }
                    // Collapsing resets only the backlight section and its chevron; the other
                    // three sections keep their current state.
                    view11.setVisibility(8);
                    View view12 = correctionFragment.ivChevron4;
                    if (view12 != null) {
                        view12.setRotation(0.0f);
                        return;
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("ivChevron4");
                        throw null;
                    }
                }
                return;
            case 2:
                PlanCalendarFragment calendarFragment = (PlanCalendarFragment) this.target;
                int calendarIndex = PlanCalendarFragment.DEFAULT_POSITION;
                Intrinsics.checkNotNullParameter(calendarFragment, "this$0");
                CalendarView calendarView = calendarFragment.calendarView;
                if (calendarView != null) {
                    // Delegates to the calendar view's scrollToPre; no fragment field changes
                    // here.
                    calendarView.scrollToPre();
                    return;
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("mCalendarView");
                    throw null;
                }
            case 3:
                WarningValueSettingsFragment warningFragment = (WarningValueSettingsFragment) this.target;
                int warningIndex = WarningValueSettingsFragment.TYPE_TEMPERATURE;
                Intrinsics.checkNotNullParameter(warningFragment, "this$0");
                // Step the value down by one unit of its last decimal place.
                float floatValue = new BigDecimal(String.valueOf(warningFragment.lowValue - (1.0f / ((float) Math.pow((double) 10.0f, (double) warningFragment.scale))))).setScale(warningFragment.scale, 4).floatValue();
                // A result below rangeMin is dropped and lowValue stays put. For example, with
                // rangeMin 0 and lowValue 0.0, the result -0.1 is rejected.
                if (floatValue >= warningFragment.rangeMin) {
                    warningFragment.lowValue = floatValue;
                }
                // The refresh runs even when the new value was rejected, so the display is redrawn
                // either way.
                warningFragment.refreshValues(true);
                return;
            case 5:
                RepeatCustomDialog repeatDialog = (RepeatCustomDialog) this.target;
                int repeatIndex = RepeatCustomDialog.ZERO;
                Intrinsics.checkNotNullParameter(repeatDialog, "this$0");
                Boolean[] repeatDays = repeatDialog.repeatDays;
                // Negates only index 3, so the array must hold at least four entries. A null
                // element there would throw while unboxing.
                repeatDays[3] = Boolean.valueOf(repeatDays[3].booleanValue() ^ true);
                // The selection is redrawn from repeatDays after the flip.
                repeatDialog.refreshSelection();
                return;
            case 6:
                UnitSelectDialog unitDialog = (UnitSelectDialog) this.target;
                int unitIndex = UnitSelectDialog.DEFAULT_INDEX;
                Intrinsics.checkNotNullParameter(unitDialog, "this$0");
                // Closes the dialog with no other state change.
                unitDialog.dismiss();
                return;
        }
    }
}
