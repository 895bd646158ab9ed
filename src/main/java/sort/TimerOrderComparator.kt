package sort

import com.lorrotor.homgar.bean.Member
import com.lorrotor.homgar.bean.TimerBean

/**
 * The list orders of the member and timer lists: mode 1 orders members (the owner first, then by
 * the time they joined), mode 3 orders timers by their time of day.
 */
class TimerOrderComparator(private val mode: Int) : Comparator<Any?> {

    override fun compare(first: Any?, second: Any?): Int = when (mode) {
        1 -> {
            val a = first as Member
            val b = second as Member
            if (a.owner != b.owner) b.owner.compareTo(a.owner) else a.createTime.compareTo(b.createTime)
        }
        else -> {
            val a = first as TimerBean
            val b = second as TimerBean
            (a.hour * 60 + a.minute).compareTo(b.hour * 60 + b.minute)
        }
    }
}
