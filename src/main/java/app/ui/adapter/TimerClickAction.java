package app.ui.adapter;

import android.view.View;

import com.lorrotor.homgar.bean.TimerBean;

/**
 * The position and timer are fixed when this action is built, not looked up on click.
 * switchListener is read per click; when null, nothing happens.
 */
public final class TimerClickAction extends qi.j_2 implements pi.l_2 {

    public final int $position;
    public final TimerBean $timer;
    public final TimerAdapter owner;

    @Override // pi.l_2
    public final Object invoke(Object obj) {
        qi.i_2.f((View) obj, "it");
        TimerAdapter.OnTimerSwitchListener onTimerSwitchListener = this.owner.switchListener;
        if (onTimerSwitchListener != null) {
            onTimerSwitchListener.onItemAction(this.$position, this.$timer);
        }
        return fi.m_2.a;
    }

    public TimerClickAction(TimerAdapter timerAdapter, int i, TimerBean timerBean) {
        super(1);
        this.owner = timerAdapter;
        this.$position = i;
        this.$timer = timerBean;
    }
}
