/*
 * Shows a month calendar of the irrigation plans for one port of a sub-device and lists the
 * selected day's plans by start time. Each resume calls refreshPlans, which reloads the
 * sub-device, its rain delay date and its plans. It then calls loadMonthSchemes, which rebuilds
 * plansByDate and marks every day from today onward with one scheme per plan that would run.
 * Selecting a day and refreshing both read plansByDate using the calendar day's toString as the
 * key. Month changes and a matching EventBus message rebuild the data, and all listeners rely on
 * views bound in initViews.
 */
package com.lorrotor.homgar.ui.fragment

import app.ui.adapter.PlanListAdapter
import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseFragment
import com.lorrotor.homgar.bean.ControllerPortParam
import com.lorrotor.homgar.bean.PlanBean
import com.lorrotor.homgar.bean.PumpParam
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.bean.T4Date
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.ui.widget.CompactListView
import com.haibin.calendarview.CalendarView
import product.ProductCodes
import app.ui.onClick
import text.StringKey
import app.text.TextManager
import common.ActivityUtils
import ext.DateFormatUtils
import java.text.SimpleDateFormat
import java.util.Calendar

import com.haibin.calendarview.Calendar.Scheme
import com.haibin.calendarview.CalendarUtil
import org.greenrobot.eventbus.Subscribe
class PlanCalendarFragment : BaseFragment() {

    lateinit var backButton: ImageButton
    lateinit var titleView: TextView
    lateinit var todayButton: TextView
    lateinit var planListTitle: TextView
    lateinit var calendarView: CalendarView
    lateinit var dateView: TextView
    lateinit var monthBackButton: ImageButton
    lateinit var monthForwardButton: ImageButton
    lateinit var planListView: CompactListView
    lateinit var noPlanHintLayout: RelativeLayout
    lateinit var noPlanHintView: TextView
    lateinit var detailDateView: TextView

    /**
     * Set by refreshPlans on each refresh. When no sub-device is found for deviceMid and
     * portAddress, the host activity is finished.
     */
    var subDevice: SubDevice? = null
    /**
     * Comes from the port's pump or controller parameters. While open, it hides plans on the days
     * it covers.
     */
    var rainDelayDate: T4Date? = null
    /**
     * Year, month and day of the selected cell. The month is 1-based, as the calendar view uses
     * it, which is why updateDateText subtracts one for java.util.Calendar.
     */
    var selectedYear: Int = 0
    var selectedMonth: Int = 0
    var selectedDay: Int = 0

    lateinit var planAdapter: PlanListAdapter
    val planCache = mutableMapOf<Any, Any>()
    /**
     * Fixed once when the fragment is created, in the home's time zone, so it does not roll over
     * while the fragment stays alive.
     */
    val today = T4Date.getT4DateCurrentTime(Business.mHome?.timeZone ?: "")

    /**
     * Filled from the fragment arguments in onCreate.
     */
    var deviceMid: String = ""
    var portAddress: Int = 1
    var port: Int = 1

    var plans = ArrayList<PlanBean>()
    /**
     * Keyed by a calendar day's toString. Holds only days from today onward in the shown month and
     * its two neighbours, and is rebuilt on every loadMonthSchemes call.
     */
    val plansByDate = HashMap<String, ArrayList<PlanBean>>()

    override fun getLayoutId(): Int = R.layout.fragment_plan_calendar

    override fun initListeners() {
        backButton.onClick { popBackStack() }

        // Smooth scroll back to today's cell, which also moves the selection there.
        todayButton.onClick {
            calendarView.scrollToCalendar(today.year, today.month, today.date, true)
        }

        monthBackButton.setOnClickListener {
            calendarView.scrollToPre()
        }

        monthForwardButton.setOnClickListener {
            calendarView.scrollToNext()
        }

        calendarView.setOnCalendarSelectListener(object : CalendarView.OnCalendarSelectListener {
            override fun onCalendarOutOfRange(calendar: com.haibin.calendarview.Calendar?) {}

            override fun onCalendarSelect(calendar: com.haibin.calendarview.Calendar) {
                calendar.let {
                    selectedYear = it.year
                    selectedMonth = it.month
                    selectedDay = it.day
                    updateDateText()

                    // The key must match the one built in loadMonthSchemes. Past days and days
                    // outside the loaded months give null, so the empty list and the no-plan hint
                    // appear.
                    val plansForDate = plansByDate[it.toString()]

                    // The sort works in place, so it reorders the list stored in plansByDate as
                    // well.
                    planAdapter.dataList = (plansForDate ?: arrayListOf()).apply {
                        sortWith(compareBy<PlanBean> { plan -> plan.startTime })
                    }
                    planAdapter.notifyDataSetChanged()

                    if (plansForDate.isNullOrEmpty()) {
                        noPlanHintLayout.visibility = View.VISIBLE
                    } else {
                        planListView.smoothScrollToPosition(0)
                        noPlanHintLayout.visibility = View.GONE
                    }
                }
            }
        })

        // A new page replaces the schemes and plansByDate for the new month and its neighbours.
        calendarView.setOnMonthChangeListener { year, month ->
            loadMonthSchemes(year, month)
        }
    }

    @Subscribe
    fun dealMessage(msg: EventMsg) {
        // Only this module and action pair reloads plans; every other message is ignored.
        if (msg.module == "multi" && msg.action == Action.UPDATE_HOME_FRAGMENT) {
            refreshPlans()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing "addr" or "port" argument yields 0 from Bundle.getInt, replacing the field
        // defaults of 1.
        deviceMid = requireArguments().getString("MID", "")
        portAddress = requireArguments().getInt("addr")
        port = requireArguments().getInt("port")
    }

    override fun initViews() {
        backButton = requireView().findViewById(R.id.btnBack)
        titleView = requireView().findViewById(R.id.tvTitle)
        todayButton = requireView().findViewById(R.id.btnToday)
        planListTitle = requireView().findViewById(R.id.tvPlanList)
        calendarView = requireView().findViewById(R.id.calendarView)
        dateView = requireView().findViewById(R.id.tvDate)
        monthBackButton = requireView().findViewById(R.id.btnMonthBack)
        monthForwardButton = requireView().findViewById(R.id.btnMonthForward)
        planListView = requireView().findViewById(R.id.lvPlan)
        noPlanHintLayout = requireView().findViewById(R.id.rlNoPlanHint)
        noPlanHintView = requireView().findViewById(R.id.tvNoPlanHint)
        detailDateView = requireView().findViewById(R.id.tvDetailDate)

        // Selectable range runs from the first day of the current month to the end of December
        // thirty years ahead.
        calendarView.setRange(today.year, today.month, 1, today.year + 30, 12, 31)
        // Jumps without animation, and the selected fields are set to today, so the first
        // refreshPlans loads today's month.
        calendarView.scrollToCalendar(today.year, today.month, today.date, false)
        selectedYear = today.year
        selectedMonth = today.month
        selectedDay = today.date
        updateDateText()

        // Starts empty until refreshPlans fills the adapter.
        planAdapter = PlanListAdapter(getHostActivity(), arrayListOf())
        planListView.adapter = planAdapter
    }

    /**
     * Covers three months because the shown page can include days from neighbouring months.
     * Clearing first means only these months hold plans afterwards.
     */
    fun loadMonthSchemes(year: Int, month: Int) {
        val todayDate = com.haibin.calendarview.Calendar().apply {
            year = today.year
            month = today.month
            day = today.date
        }

        plansByDate.clear()

        val scheme = HashMap<String, com.haibin.calendarview.Calendar>()

        // 0: shown month, 1: previous month, 2: next month
        for (i in 0 until 3) {
            var currentYear = year
            var currentMonth = month
            var dayCount: Int

            // Wraps the year at the edges. For month 1 of year Y the previous month is 12 of Y-1,
            // and for month 12 the next month is 1 of Y+1.
            when (i) {
                1 -> {
                    if (month == 1) {
                        currentYear--
                        currentMonth = 12
                    } else {
                        currentMonth--
                    }
                }
                2 -> {
                    if (month == 12) {
                        currentYear++
                        currentMonth = 1
                    } else {
                        currentMonth++
                    }
                }
            }

            dayCount = CalendarUtil.getMonthDaysCount(currentYear, currentMonth)
            for (day in 1..dayCount) {
                val calendarDate = com.haibin.calendarview.Calendar().apply {
                    year = currentYear
                    month = currentMonth
                    this.day = day
                }

                // Days before today get no scheme and no plan entry.
                if (calendarDate.compareTo(todayDate) < 0) {
                    continue
                }

                val date: T4Date = if (calendarDate == todayDate) {
                    today
                } else {
                    T4Date(date = calendarDate.day, month = calendarDate.month, year = calendarDate.year)
                }

                // While the rain delay is open and ends on or after this day, plans are tested
                // against the delay date instead. If the delay date is the 10th, the 8th maps to
                // the 10th and fails the check below, but the 10th itself passes.
                val targetDate = if (rainDelayDate?.isOpen(Business.mHome?.timeZone ?: "") == true &&
                    rainDelayDate!!.compareTo(date) >= 0) {
                    rainDelayDate!!
                } else {
                    date
                }

                // Only days whose target is the day itself are recorded, so days hidden by the
                // rain delay stay unmarked and plan-less.
                if (targetDate.year == calendarDate.year &&
                    targetDate.month == calendarDate.month &&
                    targetDate.date == calendarDate.day) {

                    // A plan counts only when it is switched on and canExecute accepts the target
                    // date.
                    val plansForDate = plans.filter { plan ->
                        plan.isTakeOn && plan.canExecute(targetDate)
                    }

                    // One scheme per plan, so a day with zero plans still gets an entry, just with
                    // no schemes.
                    scheme[calendarDate.toString()] = buildSchemeCalendar(
                        currentYear, currentMonth, day,
                        plansForDate.size
                    )

                    plansByDate[calendarDate.toString()] = ArrayList(plansForDate)
                }
            }
        }

        // Replaces the whole scheme map shown by the calendar.
        calendarView.setSchemeDate(scheme)
    }

    fun refreshPlans() {
        subDevice = Business.getSubDevice(deviceMid, portAddress)

        if (subDevice == null) {
            // The device no longer exists, so the screen closes instead of showing stale plans.
            ActivityUtils.findActivity(this)?.finish()
            return
        }

        // Pumps store the rain delay in PumpParam and other devices in ControllerPortParam. A
        // missing port parameter is parsed as an empty string.
        when (subDevice!!.pCode) {
            ProductCodes.PUMP.code -> {
                val pumpParams = PumpParam.getPumpParam(subDevice!!.getPortParamByPort(port) ?: "")
                rainDelayDate = pumpParams?.rainDelayDate
            }
            else -> {
                val portParams = ControllerPortParam.getPortParam(subDevice!!.getPortParamByPort(port) ?: "")
                rainDelayDate = portParams?.rainDelayDate
            }
        }

        // An unparsable or missing plan parameter leaves an empty plan list.
        plans = PlanBean.getPlansByParam(
            subDevice!!.getPlanParamByPort(port) ?: "",
            port
        ) ?: arrayListOf()

        // Plans on a pump are retyped so the adapter treats them as pump plans.
        if (subDevice!!.pCode == ProductCodes.PUMP.code) {
            plans.forEach { plan ->
                plan.type = PlanBean.PlanType.TYPE_PUMP
            }
        }

        loadMonthSchemes(selectedYear, selectedMonth)

        // Uses the calendar's own selected cell rather than the selected fields to pick the list.
        val plansForDate = plansByDate[calendarView.selectedCalendar.toString()]

        planAdapter.dataList = (plansForDate ?: arrayListOf()).apply {
            sortWith(compareBy<PlanBean> { plan -> plan.startTime })
        }
        planAdapter.notifyDataSetChanged()

        if (plansForDate.isNullOrEmpty()) {
            noPlanHintLayout.visibility = View.VISIBLE
        } else {
            planListView.smoothScrollToPosition(0)
            noPlanHintLayout.visibility = View.GONE
        }
    }

    @SuppressLint("SimpleDateFormat")
    fun updateDateText() {
        // Pads the month to two digits, for example month 3 shows as year.03.
        val monthStr = if (selectedMonth < 10) "0$selectedMonth" else "$selectedMonth"
        val dateStr = "$selectedYear.$monthStr"
        dateView.text = dateStr

        // java.util.Calendar months are 0-based. The time of day stays at now, but only the date
        // is formatted.
        val calendar = Calendar.getInstance().apply {
            set(Calendar.YEAR, selectedYear)
            set(Calendar.MONTH, selectedMonth - 1)
            set(Calendar.DATE, selectedDay)
        }

        // The pattern comes from the home's chosen date format.
        detailDateView.text = SimpleDateFormat(
            DateFormatUtils.getDateFormat(Business.mHome?.dateFormat).format
        ).format(calendar.time)
    }

    override fun onResume() {
        super.onResume()
        // Texts are set on every resume, before the plans are reloaded.
        todayButton.text = TextManager.TextLookup.getText(StringKey.DAY_TODAY)
        titleView.text = TextManager.TextLookup.getText(StringKey.CONTROLLER_PLAN_CALENDAR)
        planListTitle.text = TextManager.TextLookup.getText(StringKey.IRRIGATION_PLANS)
        noPlanHintView.text = TextManager.TextLookup.getText(StringKey.NO_PLAN_TODAY)
        refreshPlans()
    }

    override fun clearData() {
        planCache.clear()
    }

    companion object {
        /**
         * Builds a calendar cell marked with schemeCount empty schemes. For example, a count of 3
         * adds three Scheme objects, and a count of 0 leaves the schemes list as the new Calendar
         * had it.
         */
        fun buildSchemeCalendar(
            year: Int,
            month: Int,
            day: Int,
            schemeCount: Int
        ): com.haibin.calendarview.Calendar {
            val calendar = com.haibin.calendarview.Calendar()
            calendar.year = year
            calendar.month = month
            calendar.day = day
            repeat(schemeCount) {
                val scheme = Scheme()
                // The list is created lazily on the first add, so it is only allocated when there
                // is at least one scheme.
                if (calendar.schemes == null) {
                    calendar.schemes = ArrayList()
                }
                calendar.schemes.add(scheme)
            }
            return calendar
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clears the cache whenever the view is destroyed.
        clearData()
    }
}
