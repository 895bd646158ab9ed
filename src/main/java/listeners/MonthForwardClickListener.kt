package listeners

import android.view.View
import com.lorrotor.homgar.ui.fragment.device.PlanCalendarFragment

/**
 * The next-month button of PlanCalendarFragment moves the calendar one month on (the back button
 * moves it one month back). [index] is the button's number on the screen.
 */
class MonthForwardClickListener(private val fragment: PlanCalendarFragment, private val index: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        fragment.calendarView.scrollToNext()
    }
}
