/*
 * A Kotlin one-argument click callback that forwards a row click to the owning AlarmAdapter's
 * switchListener with the position and alarm fixed at construction. Nothing is forwarded while
 * that listener is null, and Unit is returned either way.
 */
package app.ui.adapter;

import android.view.View;

import com.lorrotor.homgar.bean.AlarmBean;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class AlarmClickAction extends Lambda implements Function1 {

    public final AlarmBean $alarm;
    /**
     * The position is fixed when the action is built, so it does not follow later moves of the
     * row.
     */
    public final int $position;
    public final AlarmAdapter owner;

    @Override // Function1
    public final Object invoke(Object obj) {
        Intrinsics.checkNotNullParameter((View) obj, "it");
        // The listener is read from the adapter on every click, so setting or clearing it after
        // binding affects existing rows.
        AlarmAdapter.OnAlarmSwitchListener onAlarmSwitchListener = this.owner.switchListener;
        if (onAlarmSwitchListener != null) {
            onAlarmSwitchListener.onItemAction(this.$position, this.$alarm);
        }
        return Unit.INSTANCE;
    }

    public AlarmClickAction(AlarmAdapter alarmAdapter, int i, AlarmBean alarmBean) {
        super(1);
        this.owner = alarmAdapter;
        this.$position = i;
        this.$alarm = alarmBean;
    }
}
