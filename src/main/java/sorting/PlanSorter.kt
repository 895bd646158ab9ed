package sorting

import com.lorrotor.homgar.bean.PlanBean

/**
 * Orders a controller port's plans by start time of day (minutes since midnight); equal starts
 * keep their order in a stable sort. [listKind] names the caller's list; all are ordered alike.
 */
class PlanSorter(val listKind: Int) : Comparator<PlanBean> {
    override fun compare(first: PlanBean, second: PlanBean): Int =
        (first.hour * 60 + first.minute).compareTo(second.hour * 60 + second.minute)
}
