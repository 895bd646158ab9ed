/*
 * Click handler whose caseIndex picks both the target object and the action. With index 0 the
 * target is a DeviceCorrectionFragment, and the tap toggles its air pressure section
 * accordion-style: opening it collapses the temperature, humidity and backlight sections. Any
 * other index treats the target as a RepeatCustomDialog and flips its repeatDays[2] flag. The
 * target is cast on each click, so a caseIndex paired with the wrong class throws
 * ClassCastException only when tapped.
 */
package listener;

import android.view.View;

import com.lorrotor.homgar.ui.fragment.device.DeviceCorrectionFragment;

import app.dialog.RepeatCustomDialog;
import kotlin.jvm.internal.Intrinsics;

public final class AirPressureSectionListener implements View.OnClickListener {
    public final int caseIndex;
    /**
     * Must be an instance of the class that caseIndex selects: DeviceCorrectionFragment for 0,
     * RepeatCustomDialog otherwise.
     */
    public final View.OnCreateContextMenuListener target;

    public AirPressureSectionListener(View.OnCreateContextMenuListener onCreateContextMenuListener, int caseIndex) {
        this.caseIndex = caseIndex;
        this.target = onCreateContextMenuListener;
    }

    @Override
    public final void onClick(View view) {
        if (this.caseIndex != 0) {
            RepeatCustomDialog repeatCustomDialog = (RepeatCustomDialog) this.target;
            int state = RepeatCustomDialog.ZERO;
            Intrinsics.checkNotNullParameter(repeatCustomDialog, "this$0");
            Boolean[] boolArr = repeatCustomDialog.repeatDays;
            // The element is unboxed, so repeatDays[2] must be non-null and the array needs at
            // least three entries; refreshSelection then redraws from the updated array.
            boolArr[2] = Boolean.valueOf(!boolArr[2].booleanValue());
            repeatCustomDialog.refreshSelection();
            return;
        }
        DeviceCorrectionFragment f = (DeviceCorrectionFragment) this.target;
        Intrinsics.checkNotNullParameter(f, "this$0");
        // Without edit permission the tap does nothing.
        if (f.getHasPermission()) {
            // An unassigned view raises UninitializedPropertyAccessException, so the throw null
            // after each such call is never reached.
            if (f.rlAirPressureCorrection == null) {
                Intrinsics.throwUninitializedPropertyAccessException("rlAirPressureCorrection");
                throw null;
            }
            int visibility = f.rlAirPressureCorrection.getVisibility();
            // 0 is View.VISIBLE and 8 is View.GONE; an INVISIBLE section matches neither branch
            // and is left unchanged.
            if (visibility != 0) {
                if (visibility == 8) {
                    View view2 = f.rlAirPressureCorrection;
                    if (view2 != null) {
                        // Opening this section hides the other three and turns their chevrons back
                        // to 0, so only air pressure stays open. Example: with temperature open,
                        // the tap leaves air pressure visible with its chevron at 90, and
                        // temperature gone with its chevron at 0.
                        view2.setVisibility(0);
                        View view3 = f.ivChevron3;
                        if (view3 != null) {
                            view3.setRotation(90.0f);
                            // Views change one by one as they are checked, so if a later view is
                            // unassigned, the earlier changes stay applied when the exception is
                            // thrown.
                            View view4 = f.rlTempCorrection;
                            if (view4 != null) {
                                view4.setVisibility(8);
                                View view5 = f.ivChevron1;
                                if (view5 != null) {
                                    view5.setRotation(0.0f);
                                    View view6 = f.rlHumidityCorrection;
                                    if (view6 != null) {
                                        view6.setVisibility(8);
                                        View view7 = f.ivChevron2;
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
                        Intrinsics.throwUninitializedPropertyAccessException("ivChevron3");
                        throw null;
                    }
                    Intrinsics.throwUninitializedPropertyAccessException("rlAirPressureCorrection");
                    throw null;
                }
            } else {
                // Closing hides only this section and resets its chevron; the other sections are
                // not touched.
                View view10 = f.rlAirPressureCorrection;
                if (view10 != null) {
                    view10.setVisibility(8);
                    View view11 = f.ivChevron3;
                    if (view11 != null) {
                        view11.setRotation(0.0f);
                        return;
                    }
                    Intrinsics.throwUninitializedPropertyAccessException("ivChevron3");
                    throw null;
                }
                Intrinsics.throwUninitializedPropertyAccessException("rlAirPressureCorrection");
                throw null;
            }
        }
    }
}
