package helper

import com.lorrotor.homgar.bean.PlanBeanNew

/**
 * Orders a port's plans by start time of day (minutes since midnight); plans starting at the same
 * minute compare equal, so a stable sort keeps their order. [listKind] names the caller's list
 * (0 controller port plans, 1 BLE plans); both are ordered the same way.
 */
class PlanSortComparator(val listKind: Int) : Comparator<PlanBeanNew> {
    override fun compare(first: PlanBeanNew, second: PlanBeanNew): Int =
        (first.hour * 60 + first.minute).compareTo(second.hour * 60 + second.minute)
}
