/*
 * One touch listener for three fragments, chosen by kind: 0 dims the statistics button of
 * HCS008FRFFragment, 1 dims btnMist of ControllerPortFragment, and any other value changes the
 * text color of btnToday in BlePlanCalendarFragment. On press the view is changed, and on release
 * or cancel it is restored. Each branch returns false, so the touch is not consumed and the view's
 * own click handling still runs.
 */
package app.ui;

import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.lorrotor.homgar.R;
import com.lorrotor.homgar.base.BaseFragment;
import com.lorrotor.homgar.ui.fragment.device.HCS008FRF.HCS008FRFFragment;
import com.lorrotor.homgar.ui.fragment.device.HTV103FRF.ControllerPortFragment;
import com.lorrotor.homgar.ui.fragment.device.HTV124B.BlePlanCalendarFragment;

import kotlin.jvm.internal.Intrinsics;

// Dims a button while it is pressed; kind selects the fragment and its button.
public final class TouchHighlightListener implements View.OnTouchListener {
    /**
     * Must match the fragment's class; a mismatched pair is only caught when the first touch casts
     * the fragment and throws ClassCastException.
     */
    public final int kind;
    /**
     * Kept as the common BaseFragment type and cast in the branch that kind selects.
     */
    public final BaseFragment fragment;

    public TouchHighlightListener(BaseFragment baseFragment, int i) {
        this.kind = i;
        this.fragment = baseFragment;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        switch (this.kind) {
            case 0:
                HCS008FRFFragment statisticsFragment = (HCS008FRFFragment) this.fragment;
                int i = HCS008FRFFragment.defaultIndex;
                Intrinsics.checkNotNullParameter(statisticsFragment, "this$0");
                // Only ACTION_DOWN (0), ACTION_UP (1) and ACTION_CANCEL (3) change the button;
                // moves and other actions leave it as it is.
                switch (motionEvent.getAction()) {
                    case 0:
                        View statisticsPressed = statisticsFragment.statisticsButton;
                        if (statisticsPressed != null) {
                            // Half opacity marks the pressed state; the release branch sets it
                            // back to full opacity.
                            statisticsPressed.setAlpha(0.5f);
                            break;
                        } else {
                            // If the view field is still null the listener throws
                            // UninitializedPropertyAccessException instead of ignoring the touch.
                            Intrinsics.throwUninitializedPropertyAccessException("btnStatistics");
                            throw null;
                        }
                    // Cancel is grouped with release so the button does not stay dimmed when a
                    // parent takes over the gesture.
                    case 3:
                    case 1:
                        View statisticsReleased = statisticsFragment.statisticsButton;
                        if (statisticsReleased != null) {
                            statisticsReleased.setAlpha(1.0f);
                            break;
                        } else {
                            Intrinsics.throwUninitializedPropertyAccessException("btnStatistics");
                            throw null;
                        }
                }
                return false;
            case 1:
                ControllerPortFragment portFragment = (ControllerPortFragment) this.fragment;
                int i2 = ControllerPortFragment.ZERO_VALUE;
                Intrinsics.checkNotNullParameter(portFragment, "this$0");
                // Same action handling as kind 0, applied to btnMist.
                switch (motionEvent.getAction()) {
                    case 0:
                        View mistPressed = portFragment.btnMist;
                        if (mistPressed != null) {
                            mistPressed.setAlpha(0.5f);
                            break;
                        } else {
                            Intrinsics.throwUninitializedPropertyAccessException("btnMist");
                            throw null;
                        }
                    case 3:
                    case 1:
                        View mistReleased = portFragment.btnMist;
                        if (mistReleased != null) {
                            mistReleased.setAlpha(1.0f);
                            break;
                        } else {
                            Intrinsics.throwUninitializedPropertyAccessException("btnMist");
                            throw null;
                        }
                }
                return false;
            // Every kind other than 0 and 1, negative values included, lands here.
            default:
                BlePlanCalendarFragment calendarFragment = (BlePlanCalendarFragment) this.fragment;
                Intrinsics.checkNotNullParameter(calendarFragment, "this$0");
                switch (motionEvent.getAction()) {
                    case 0:
                        TextView todayPressed = calendarFragment.btnToday;
                        if (todayPressed != null) {
                            // Pressed text uses the fixed color_666666 resource.
                            todayPressed.setTextColor(calendarFragment.getAppContext().getColor(R.color.color_666666));
                            break;
                        } else {
                            Intrinsics.throwUninitializedPropertyAccessException("btnToday");
                            throw null;
                        }
                    case 3:
                    case 1:
                        // The release color is looked up in the current theme's
                        // app_background_color attribute on each release, so it follows the theme
                        // instead of a fixed value.
                        TypedValue typedValue = new TypedValue();
                        calendarFragment.getAppContext().getTheme().resolveAttribute(R.attr.app_background_color, typedValue, true);
                        TextView todayReleased = calendarFragment.btnToday;
                        if (todayReleased != null) {
                            // resourceId of the resolved attribute is passed to getColor to get
                            // the actual color.
                            todayReleased.setTextColor(calendarFragment.getAppContext().getColor(typedValue.resourceId));
                            break;
                        } else {
                            Intrinsics.throwUninitializedPropertyAccessException("btnToday");
                            throw null;
                        }
                }
                return false;
        }
    }
}
