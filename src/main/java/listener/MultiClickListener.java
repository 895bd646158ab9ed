/*
 * Click handler serving six unrelated screens, with caseIndex choosing both the target class and
 * the action. Indices 0 and 1 toggle correction sections accordion-style. Index 2 toggles a single
 * collapsible block, 3 calls the calendar's scrollToPre, 4 flips repeatDays[0] of a
 * RepeatCustomDialog and 5 toggles a camera scan torch. The target is stored as Object and cast on
 * each click, so a caseIndex paired with the wrong class throws ClassCastException only when the
 * view is tapped. Expanded sections show their chevron at 90 degrees, collapsed ones at 0.
 */
package listener;

import android.view.View;

import com.lorrotor.homgar.ui.fragment.device.DeviceCorrectionFragment;
import com.lorrotor.homgar.ui.fragment.device.HCS021FRF.SecondSensorCorrectionFragment;
import com.lorrotor.homgar.ui.fragment.device.HTV0537FRF.TiCoreControllerSettingsFragment;
import com.lorrotor.homgar.ui.fragment.device.Plan801CalendarFragment;
import com.haibin.calendarview.CalendarView;
import com.king.camera.scan.BaseCameraScanFragment;
import com.king.camera.scan.CameraScan;

import app.dialog.RepeatCustomDialog;
import kotlin.jvm.internal.Intrinsics;

public final class MultiClickListener implements View.OnClickListener {
    public final int caseIndex;
    /**
     * Must be an instance of the class that the case for caseIndex casts to.
     */
    public final Object target;

    public MultiClickListener(Object obj, int caseIndex) {
        this.caseIndex = caseIndex;
        this.target = obj;
    }

    @Override
    public final void onClick(View view) {
        // Only 0 to 5 have their own case. Any other index does nothing.
        switch (this.caseIndex) {
            // Temperature section of the same four-section accordion that HumiditySectionListener
            // and AirPressureSectionListener drive for their own sections.
            case 0:
                DeviceCorrectionFragment f = (DeviceCorrectionFragment) this.target;
                Intrinsics.checkNotNullParameter(f, "this$0");
                // Without edit permission the tap is ignored.
                if (f.getHasPermission()) {
                    // Each unassigned view raises UninitializedPropertyAccessException; the throw
                    // null after it is never reached.
                    if (f.rlTempCorrection == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("rlTempCorrection");
                        throw null;
                    }
                    int visibility = f.rlTempCorrection.getVisibility();
                    // 0 is View.VISIBLE and 8 is View.GONE; an INVISIBLE section matches neither
                    // branch and stays unchanged.
                    if (visibility != 0) {
                        if (visibility == 8) {
                            View view2 = f.rlTempCorrection;
                            if (view2 != null) {
                                // Opening temperature collapses the humidity, air pressure and
                                // backlight sections and zeroes their chevrons. Example: with
                                // humidity open, a tap on temperature leaves temperature visible
                                // at 90 degrees and humidity gone at 0. Views change as they are
                                // checked, so a later unassigned view throws after the earlier
                                // changes were applied.
                                view2.setVisibility(0);
                                View view3 = f.ivChevron1;
                                if (view3 != null) {
                                    view3.setRotation(90.0f);
                                    View view4 = f.rlHumidityCorrection;
                                    if (view4 != null) {
                                        view4.setVisibility(8);
                                        View view5 = f.ivChevron2;
                                        if (view5 != null) {
                                            view5.setRotation(0.0f);
                                            View view6 = f.rlAirPressureCorrection;
                                            if (view6 != null) {
                                                view6.setVisibility(8);
                                                View view7 = f.ivChevron3;
                                                if (view7 != null) {
                                                    view7.setRotation(0.0f);
                                                    View view8 = f.rlBacklightCorrection;
                                                    if (view8 != null) {
                                                        view8.setVisibility(8);
                                                        View view9 = f.ivChevron4;
                                                        if (view9 != null) {
                                                            view9.setRotation(0.0f);
                                                            return;
                                                        }
                                                        Intrinsics.throwUninitializedPropertyAccessException("ivChevron4");
                                                        throw null;
                                                    }
                                                    Intrinsics.throwUninitializedPropertyAccessException("rlBacklightCorrection");
                                                    throw null;
                                                }
                                                Intrinsics.throwUninitializedPropertyAccessException("ivChevron3");
                                                throw null;
                                            }
                                            Intrinsics.throwUninitializedPropertyAccessException("rlAirPressureCorrection");
                                            throw null;
                                        }
                                        Intrinsics.throwUninitializedPropertyAccessException("ivChevron2");
                                        throw null;
                                    }
                                    Intrinsics.throwUninitializedPropertyAccessException("rlHumidityCorrection");
                                    throw null;
                                }
                                Intrinsics.throwUninitializedPropertyAccessException("ivChevron1");
                                throw null;
                            }
                            Intrinsics.throwUninitializedPropertyAccessException("rlTempCorrection");
                            throw null;
                        }
                    } else {
                        View view10 = f.rlTempCorrection;
                        if (view10 != null) {
                            // Closing touches only this section and its chevron.
                            view10.setVisibility(8);
                            View view11 = f.ivChevron1;
                            if (view11 != null) {
                                view11.setRotation(0.0f);
                                return;
                            }
                            Intrinsics.throwUninitializedPropertyAccessException("ivChevron1");
                            throw null;
                        }
                        Intrinsics.throwUninitializedPropertyAccessException("rlTempCorrection");
                        throw null;
                    }
                }
                return;
            // Works on SecondSensorCorrectionFragment's illumination and temperature layouts only.
            case 1:
                SecondSensorCorrectionFragment f2 = (SecondSensorCorrectionFragment) this.target;
                Intrinsics.checkNotNullParameter(f2, "this$0");
                // canEdit gates this case the way getHasPermission gates case 0; when it is false
                // nothing happens.
                if (f2.canEdit) {
                    if (f2.illuminationPickerLayout == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("rlIlluminationCorrection");
                        throw null;
                    }
                    int visibility2 = f2.illuminationPickerLayout.getVisibility();
                    // Only VISIBLE and GONE are handled; INVISIBLE leaves the layout as it is.
                    if (visibility2 != 0) {
                        if (visibility2 == 8) {
                            View view12 = f2.illuminationPickerLayout;
                            if (view12 != null) {
                                // Opening illumination collapses only the temperature layout and
                                // resets its chevron, so at most one of the pair is open.
                                view12.setVisibility(0);
                                View view13 = f2.illuminationChevron;
                                if (view13 != null) {
                                    view13.setRotation(90.0f);
                                    View view14 = f2.temperatureLayout;
                                    if (view14 != null) {
                                        view14.setVisibility(8);
                                        View view15 = f2.temperatureChevron;
                                        if (view15 != null) {
                                            view15.setRotation(0.0f);
                                            return;
                                        }
                                        Intrinsics.throwUninitializedPropertyAccessException("ivChevron1");
                                        throw null;
                                    }
                                    Intrinsics.throwUninitializedPropertyAccessException("rlTempCorrection");
                                    throw null;
                                }
                                Intrinsics.throwUninitializedPropertyAccessException("ivChevron2");
                                throw null;
                            }
                            Intrinsics.throwUninitializedPropertyAccessException("rlIlluminationCorrection");
                            throw null;
                        }
                    } else {
                        View view16 = f2.illuminationPickerLayout;
                        if (view16 != null) {
                            // Closing hides illumination and resets its chevron; temperature is
                            // not reopened.
                            view16.setVisibility(8);
                            View view17 = f2.illuminationChevron;
                            if (view17 != null) {
                                view17.setRotation(0.0f);
                                return;
                            }
                            Intrinsics.throwUninitializedPropertyAccessException("ivChevron2");
                            throw null;
                        }
                        Intrinsics.throwUninitializedPropertyAccessException("rlIlluminationCorrection");
                        throw null;
                    }
                }
                return;
            // Toggles TiCoreControllerSettingsFragment's llContent4 block alone. There is no
            // permission check and no other block is collapsed.
            case 2:
                TiCoreControllerSettingsFragment f3 = (TiCoreControllerSettingsFragment) this.target;
                int position = TiCoreControllerSettingsFragment.DEFAULT_POSITION;
                Intrinsics.checkNotNullParameter(f3, "this$0");
                if (f3.llContent4 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("llContent4");
                    throw null;
                }
                int visibility3 = f3.llContent4.getVisibility();
                if (visibility3 != 0) {
                    // GONE (8) opens the block; INVISIBLE matches neither branch and does nothing.
                    if (visibility3 == 8) {
                        // The chevron turns before the block is shown, so an unassigned block
                        // leaves the chevron at 90 when the exception is thrown.
                        View view18 = f3.iv4Chevron1;
                        if (view18 != null) {
                            view18.setRotation(90.0f);
                            View view19 = f3.llContent4;
                            if (view19 != null) {
                                view19.setVisibility(0);
                                return;
                            }
                            Intrinsics.throwUninitializedPropertyAccessException("llContent4");
                            throw null;
                        }
                        Intrinsics.throwUninitializedPropertyAccessException("iv4Chevron1");
                        throw null;
                    }
                } else {
                    // VISIBLE closes the block, again turning the chevron back to 0 before hiding
                    // the content.
                    View view20 = f3.iv4Chevron1;
                    if (view20 != null) {
                        view20.setRotation(0.0f);
                        View view21 = f3.llContent4;
                        if (view21 != null) {
                            view21.setVisibility(8);
                            return;
                        }
                        Intrinsics.throwUninitializedPropertyAccessException("llContent4");
                        throw null;
                    }
                    Intrinsics.throwUninitializedPropertyAccessException("iv4Chevron1");
                    throw null;
                }
                return;
            case 3:
                Plan801CalendarFragment f4 = (Plan801CalendarFragment) this.target;
                int i3 = Plan801CalendarFragment.DEFAULT_INDEX;
                Intrinsics.checkNotNullParameter(f4, "this$0");
                CalendarView calendarView = f4.calendarView;
                // A null calendarView throws UninitializedPropertyAccessException instead of
                // scrolling.
                if (calendarView != null) {
                    calendarView.scrollToPre();
                    return;
                }
                Intrinsics.throwUninitializedPropertyAccessException("mCalendarView");
                throw null;
            case 4:
                RepeatCustomDialog repeatCustomDialog = (RepeatCustomDialog) this.target;
                int state = RepeatCustomDialog.ZERO;
                Intrinsics.checkNotNullParameter(repeatCustomDialog, "this$0");
                Boolean[] boolArr = repeatCustomDialog.repeatDays;
                // The element is unboxed, so repeatDays[0] must be non-null; refreshSelection then
                // redraws from the updated array.
                boolArr[0] = Boolean.valueOf(!boolArr[0].booleanValue());
                repeatCustomDialog.refreshSelection();
                return;
            case 5:
                BaseCameraScanFragment baseCameraScanFragment = (BaseCameraScanFragment) this.target;
                CameraScan cameraScan = baseCameraScanFragment.getCameraScan();
                // With no CameraScan yet, the tap does nothing and the flashlight view keeps its
                // selected state.
                if (cameraScan != null) {
                    boolean isTorchEnabled = cameraScan.isTorchEnabled();
                    CameraScan cameraScan2 = baseCameraScanFragment.getCameraScan();
                    // The negated value is passed to enableTorch() and also set as the view's selected
                    // state, so the two stay in step.
                    boolean turnOn = !isTorchEnabled;
                    cameraScan2.enableTorch(turnOn);
                    // The fragment's flashlight view (ivFlashlight, looked up by getFlashlightId()).
                    View rootView = baseCameraScanFragment.getRootView();
                    // If the root view is null or holds no view with that id, the torch still
                    // toggles but no view's selected state changes.
                    View view22 = rootView != null ? rootView.findViewById(baseCameraScanFragment.getFlashlightId()) : null;
                    if (view22 != null) {
                        view22.setSelected(turnOn);
                        return;
                    }
                    return;
                }
                return;
        }
    }
}
