/*
 * Click handler whose caseIndex selects the target and the action. Index 0 toggles the humidity
 * section of a DeviceCorrectionFragment and collapses the temperature, air pressure and backlight
 * sections when it opens. Index 1 counts taps on a WaterCorrectionFragment for a home owner or
 * admin and reveals its hidden pressure panel after enough taps while a ResetThread it started is
 * alive. Any other index flips repeatDays[1] of a RepeatCustomDialog. The target is cast per
 * click, so it must match the class its index expects.
 */
package listener;

import android.app.Activity;
import android.view.View;


import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.bean.Home;
import com.lorrotor.homgar.ui.fragment.device.DeviceCorrectionFragment;
import com.lorrotor.homgar.ui.fragment.device.WaterCorrectionFragment;

import app.activity.ReactViewUtils;
import app.dialog.RepeatCustomDialog;
import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;

public final class HumiditySectionListener implements View.OnClickListener {
    public final int caseIndex;
    public final View.OnCreateContextMenuListener target;

    public HumiditySectionListener(View.OnCreateContextMenuListener onCreateContextMenuListener, int caseIndex) {
        this.caseIndex = caseIndex;
        this.target = onCreateContextMenuListener;
    }

    @Override
    public final void onClick(View view) {
        switch (this.caseIndex) {
            case 0:
                DeviceCorrectionFragment f = (DeviceCorrectionFragment) this.target;
                Intrinsics.checkNotNullParameter(f, "this$0");
                // Without edit permission the tap does nothing.
                if (f.getHasPermission()) {
                    // An unassigned view raises UninitializedPropertyAccessException; the throw
                    // null after each such call is never reached.
                    if (f.rlHumidityCorrection == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("rlHumidityCorrection");
                        throw null;
                    }
                    int visibility = f.rlHumidityCorrection.getVisibility();
                    // Only VISIBLE (0) and GONE (8) are handled; an INVISIBLE section stays as it
                    // is.
                    if (visibility != 0) {
                        if (visibility == 8) {
                            View view2 = f.rlHumidityCorrection;
                            if (view2 != null) {
                                // Opening humidity closes every other section, as the air pressure
                                // and temperature listeners do for theirs, so at most one section
                                // ends up open. Views change as they are checked, so a later
                                // unassigned view throws after the earlier ones have already
                                // changed.
                                view2.setVisibility(0);
                                View view3 = f.ivChevron2;
                                if (view3 != null) {
                                    view3.setRotation(90.0f);
                                    View view4 = f.rlTempCorrection;
                                    if (view4 != null) {
                                        view4.setVisibility(8);
                                        View view5 = f.ivChevron1;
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
                                        Intrinsics.throwUninitializedPropertyAccessException("ivChevron1");
                                        throw null;
                                    }
                                    Intrinsics.throwUninitializedPropertyAccessException("rlTempCorrection");
                                    throw null;
                                }
                                Intrinsics.throwUninitializedPropertyAccessException("ivChevron2");
                                throw null;
                            }
                            Intrinsics.throwUninitializedPropertyAccessException("rlHumidityCorrection");
                            throw null;
                        }
                    } else {
                        View view10 = f.rlHumidityCorrection;
                        if (view10 != null) {
                            // Closing hides only this section and turns its chevron back to 0
                            // degrees.
                            view10.setVisibility(8);
                            View view11 = f.ivChevron2;
                            if (view11 != null) {
                                view11.setRotation(0.0f);
                                return;
                            }
                            Intrinsics.throwUninitializedPropertyAccessException("ivChevron2");
                            throw null;
                        }
                        Intrinsics.throwUninitializedPropertyAccessException("rlHumidityCorrection");
                        throw null;
                    }
                }
                return;
            case 1:
                WaterCorrectionFragment f2 = (WaterCorrectionFragment) this.target;
                int z = WaterCorrectionFragment.NONE;
                Intrinsics.checkNotNullParameter(f2, "this$0");
                // Access rule: owner equal to 1 passes; otherwise rightCode equal to 1 passes; a
                // null home, owner or rightCode counts as no and the tap is ignored. Example:
                // owner 0 with rightCode 1 goes on, while owner 0 with rightCode 2 returns.
                Business business = Business.INSTANCE;
                Home mHome = business.getMHome();
                Integer owner = mHome != null ? mHome.getOwner() : null;
                boolean isOwner = owner != null && owner.intValue() == 1;
                if (!isOwner) {
                    Home mHome2 = business.getMHome();
                    Integer rightCode = mHome2 != null ? mHome2.getRightCode() : null;
                    boolean isAdmin = rightCode != null && rightCode.intValue() == 1;
                    if (!isAdmin) {
                        return;
                    }
                }
                if (f2.pressurePanel == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("llPressure");
                    throw null;
                }
                // Taps are counted only while the panel is not VISIBLE; once the posted action
                // shows it, later taps fail this check and do nothing.
                if (f2.pressurePanel.getVisibility() != 0) {
                    Thread resetThread = f2.resetThread;
                    // A tap after the previous ResetThread has ended falls through and starts a
                    // new one, so the count only builds up within one thread's lifetime.
                    if (resetThread != null && resetThread.isAlive()) {
                        // Count further taps while the thread runs
                        synchronized (Integer.valueOf(f2.resetCounter)) {
                            // Example: the first tap starts the thread and sets the count to 1.
                            // Five more taps while that thread is alive bring it to 6, and then
                            // the action runs if isAttachedToActivity() allows it.
                            f2.resetCounter++;
                            // While the thread lives, every tap from the sixth on passes this
                            // check again and posts another show action.
                            if (f2.resetCounter >= 6 && f2.isAttachedToActivity()) {
                                Activity activity = ReactViewUtils.getHomGarActivity(f2);
                                // A null activity means nothing is posted, while the count keeps
                                // growing on later taps.
                                if (activity != null) {
                                    activity.runOnUiThread(() -> f2.pressurePanel.setVisibility(View.VISIBLE));
                                }
                            }
                            Unit unit = Unit.INSTANCE;
                        }
                        return;
                    }
                    // The thread starts before the count is set to 1, so this first tap counts as
                    // one.
                    f2.resetThread = f2.new ResetThread();
                    f2.resetThread.start();
                    synchronized (Integer.valueOf(f2.resetCounter)) {
                        f2.resetCounter = 1;
                        Unit unit2 = Unit.INSTANCE;
                    }
                }
                return;
            default:
                RepeatCustomDialog repeatCustomDialog = (RepeatCustomDialog) this.target;
                int state = RepeatCustomDialog.ZERO;
                Intrinsics.checkNotNullParameter(repeatCustomDialog, "this$0");
                Boolean[] boolArr = repeatCustomDialog.repeatDays;
                // The element is unboxed, so repeatDays[1] must be non-null; refreshSelection then
                // redraws the dialog from the updated array.
                boolArr[1] = Boolean.valueOf(!boolArr[1].booleanValue());
                repeatCustomDialog.refreshSelection();
                return;
        }
    }
}
