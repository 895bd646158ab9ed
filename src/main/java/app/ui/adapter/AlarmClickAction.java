package app.ui.adapter;

import android.view.View;

import com.lorrotor.homgar.bean.AlarmBean;

/**
 * The position and alarm are fixed when this action is built, not looked up on click.
 * switchListener is read per click; when null, nothing happens.
 */
public final class AlarmClickAction extends qi.j_2 implements pi.l_2 {

    public final AlarmBean $alarm;
    public final int $position;
    public final AlarmAdapter owner;

    @Override // pi.l_2
    public final Object invoke(Object obj) {
        qi.i_2.f((View) obj, "it");
        AlarmAdapter.OnAlarmSwitchListener onAlarmSwitchListener = this.owner.switchListener;
        if (onAlarmSwitchListener != null) {
            onAlarmSwitchListener.onItemAction(this.$position, this.$alarm);
        }
        return fi.m_2.a;
    }

    public AlarmClickAction(AlarmAdapter alarmAdapter, int i, AlarmBean alarmBean) {
        super(1);
        this.owner = alarmAdapter;
        this.$position = i;
        this.$alarm = alarmBean;
    }
}
