/*
 * A Kotlin click callback that forwards a row click to the owning TimerAdapter's switchListener
 * with the position and timer captured at construction. Nothing is forwarded while that listener
 * is null, and Unit is returned either way.
 */
package app.ui.adapter;

import android.view.View;

import com.lorrotor.homgar.bean.TimerBean;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class TimerClickAction extends Lambda implements Function1 {

    /**
     * The position is fixed when the action is built, unlike the holder lookup used for plans.
     */
    public final int $position;
    public final TimerBean $timer;
    public final TimerAdapter owner;

    @Override // Function1
    public final Object invoke(Object obj) {
        Intrinsics.checkNotNullParameter((View) obj, "it");
        // The listener is read on every click, so later changes apply to existing rows.
        TimerAdapter.OnTimerSwitchListener onTimerSwitchListener = this.owner.switchListener;
        if (onTimerSwitchListener != null) {
            onTimerSwitchListener.onItemAction(this.$position, this.$timer);
        }
        return Unit.INSTANCE;
    }

    public TimerClickAction(TimerAdapter timerAdapter, int i, TimerBean timerBean) {
        super(1);
        this.owner = timerAdapter;
        this.$position = i;
        this.$timer = timerBean;
    }
}
