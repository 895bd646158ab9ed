/*
 * Sorts schedule entries by time of day in minutes (hour*60+minute), with the element type chosen
 * by kind. Kinds 0 and 2 compare PlanBeanNew, kind 1 compares AlarmBean, and any other value
 * compares TimerBean. The list must hold the type that matches kind, or the casts throw
 * ClassCastException. For timers, a rule on repeat mode is checked before the time comparison.
 */
package app.ui.adapter;

import com.lorrotor.homgar.bean.AlarmBean;
import com.lorrotor.homgar.bean.PlanBeanNew;
import com.lorrotor.homgar.bean.TimerBean;
import com.lorrotor.homgar.ui.fragment.device.AlarmSettingsFragment;
import com.lorrotor.homgar.ui.fragment.device.HTV103FRF.ControllerPortPlanFragment;
import com.lorrotor.homgar.ui.fragment.device.TimerFragment;

import java.util.Comparator;
import kotlin.jvm.internal.Intrinsics;

public final class ScheduleComparator implements Comparator {

    public final int kind;

    public ScheduleComparator(int i) {
        this.kind = i;
    }

    @Override // java.util.Comparator
    public final int compare(Object obj, Object obj2) {
        switch (this.kind) {
            case 0:
                PlanBeanNew planBeanNew = (PlanBeanNew) obj;
                PlanBeanNew planBeanNew2 = (PlanBeanNew) obj2;
                int i = (planBeanNew.getHour() * 60) + planBeanNew.getMinute();
                return Intrinsics.compare(i, (planBeanNew2.getHour() * 60) + planBeanNew2.getMinute());
            case 1:
                AlarmBean alarmBean = (AlarmBean) obj;
                AlarmBean alarmBean2 = (AlarmBean) obj2;
                int i2 = AlarmSettingsFragment.DEFAULT_INDEX;
                return Intrinsics.compare((alarmBean.getHour() * 60) + alarmBean.getMinute(), (alarmBean2.getHour() * 60) + alarmBean2.getMinute());
            case 2:
                PlanBeanNew planBeanNew3 = (PlanBeanNew) obj;
                PlanBeanNew planBeanNew4 = (PlanBeanNew) obj2;
                int i4 = (planBeanNew3.getHour() * 60) + planBeanNew3.getMinute();
                int hour3 = planBeanNew4.getHour();
                return Intrinsics.compare(i4, (hour3 * 60) + planBeanNew4.getMinute());
            default:
                TimerBean timerBean = (TimerBean) obj;
                TimerBean timerBean2 = (TimerBean) obj2;
                int i5 = TimerFragment.ZERO_INDEX;
                // When the repeat modes differ and one of them is 0, the lower mode sorts first
                // whatever the time. For example, mode 0 at 23:00 comes before mode 2 at 06:00.
                if (timerBean.getRepeatMode() != timerBean2.getRepeatMode()) {
                    if (timerBean.getRepeatMode() == 0 || timerBean2.getRepeatMode() == 0) {
                        int repeatMode = timerBean.getRepeatMode();
                        int repeatMode2 = timerBean2.getRepeatMode();
                        if (repeatMode < repeatMode2) {
                            return -1;
                        }
                        return repeatMode == repeatMode2 ? 0 : 1;
                    }
                    // Two different non-zero repeat modes fall back to plain time order, so their
                    // timers interleave by time.
                    return Intrinsics.compare((timerBean.getHour() * 60) + timerBean.getMinute(), (timerBean2.getHour() * 60) + timerBean2.getMinute());
                }
                // With equal repeat modes, time alone decides, and equal times give 0.
                return Intrinsics.compare((timerBean.getHour() * 60) + timerBean.getMinute(), (timerBean2.getHour() * 60) + timerBean2.getMinute());
        }
    }
}
