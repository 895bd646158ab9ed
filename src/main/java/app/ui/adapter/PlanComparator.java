/*
 * Orders PlanBeanNew items by time of day, using minutes since midnight (hour*60+minute). The kind
 * value set at construction picks a switch branch, but every branch computes the same key. So kind
 * 0, kind 1 and any other value sort in the same way.
 */
package app.ui.adapter;

import com.lorrotor.homgar.bean.PlanBeanNew;
import com.lorrotor.homgar.ui.fragment.device.HTV124B.BlePlanSettingsFragment;
import com.lorrotor.homgar.ui.fragment.device.PlanFragment;

import java.util.Comparator;
import kotlin.jvm.internal.Intrinsics;

public final class PlanComparator implements Comparator {

    public final int kind;

    public PlanComparator(int i) {
        this.kind = i;
    }

    @Override // java.util.Comparator
    public final int compare(Object obj, Object obj2) {
        switch (this.kind) {
            case 0:
                PlanBeanNew planBeanNew = (PlanBeanNew) obj;
                PlanBeanNew planBeanNew2 = (PlanBeanNew) obj2;
                // For example, 07:30 gives 450 and 13:05 gives 785, so 07:30 sorts first. Equal
                // times compare as 0, so a stable sort keeps their order.
                int i = (planBeanNew.getHour() * 60) + planBeanNew.getMinute();
                return Intrinsics.compare(i, (planBeanNew2.getHour() * 60) + planBeanNew2.getMinute());
            case 1:
                PlanBeanNew planBeanNew3 = (PlanBeanNew) obj;
                PlanBeanNew planBeanNew4 = (PlanBeanNew) obj2;
                int i3 = (planBeanNew3.getHour() * 60) + planBeanNew3.getMinute();
                return Intrinsics.compare(i3, (planBeanNew4.getHour() * 60) + planBeanNew4.getMinute());
            default:
                PlanBeanNew planBeanNew5 = (PlanBeanNew) obj;
                PlanBeanNew planBeanNew6 = (PlanBeanNew) obj2;
                int i4 = PlanFragment.DEFAULT_INDEX;
                int i5 = (planBeanNew5.getHour() * 60) + planBeanNew5.getMinute();
                return Intrinsics.compare(i5, (planBeanNew6.getHour() * 60) + planBeanNew6.getMinute());
        }
    }
}
