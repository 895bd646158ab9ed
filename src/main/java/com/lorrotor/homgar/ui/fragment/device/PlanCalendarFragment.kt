/*
 * Shows one device port's watering plans on a month calendar that starts at the current month,
 * marks each day that has plans it can run, and lists the chosen day's plans below. Arguments set
 * the device id, address and port, and onResume calls refreshPlans. refreshPlans loads the
 * sub-device, its rain delay and its plans, then buildCalendarSchemes fills planLists and the
 * calendar's day markers. Both the day-select listener and refreshPlans look up planLists for the
 * chosen day, stamp mid and addr onto those plans, sort them and hand them to the adapter. An
 * UPDATE_HOME_FRAGMENT event runs the same refresh again.
 */
package com.lorrotor.homgar.ui.fragment.device

import android.annotation.SuppressLint
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.StateListDrawable
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseFragment
import com.lorrotor.homgar.bean.ControllerPortParam
import com.lorrotor.homgar.bean.PlanBeanNew
import com.lorrotor.homgar.bean.PumpParam
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.bean.T4Date
import com.lorrotor.homgar.constant.ProductModel
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.ui.widget.CompactListView
import com.haibin.calendarview.CalendarView
import java.util.Calendar
import app.adddevice.FragmentClickListener
import app.device.CallbackAdapter
import org.greenrobot.eventbus.Subscribe
import app.activity.ReactViewUtils.getHomGarActivity
import listeners.MonthForwardClickListener
import app.ui.adapter.ScheduleComparator
import app.ui.adapter.SimplePlanAdapter
import app.ui.adapter.ViewUtilsKt.matchesMode
import app.ui.adapter.ViewUtilsKt.setTextFromResult
import com.haibin.calendarview.Calendar as SchemeCalendar
import app.text.DateFormatter
import text.StringKey
import app.text.TextManager
import app.ui.listeners.FragmentTouchListener
import listener.bindClick
import navigation.DeviceNavigator

class PlanCalendarFragment : BaseFragment() {
    /**
     * Read from the fragment arguments in onCreate. refreshPlans uses these three to find the
     * sub-device and its port data, and mid and address are copied onto every plan that gets
     * listed.
     */
    var mid: String = ""
    var address: Int = 1
    var port: Int = 1
    /**
     * A value of 1 picks the flush-plan hint in onResume, and any other value picks the
     * no-plan-today hint.
     */
    var devicePort: Int = DEFAULT_POSITION
    lateinit var backButton: ImageButton
    lateinit var titleView: TextView
    lateinit var todayButton: TextView
    lateinit var calendarView: CalendarView
    lateinit var dateView: TextView
    lateinit var monthBackButton: ImageButton
    lateinit var monthForwardButton: ImageButton
    lateinit var planListTitle: TextView
    lateinit var planListView: CompactListView
    lateinit var noPlanHintLayout: RelativeLayout
    lateinit var noPlanHintView: TextView
    lateinit var detailDateView: TextView
    var subDevice: SubDevice? = null
    /**
     * Set by refreshPlans from the port's pump or controller parameters. When it is open,
     * buildCalendarSchemes leaves out every day before it.
     */
    var rainDelayDate: T4Date? = null
    /**
     * The chosen date, with a 1-based month. initView sets it to today and the select listener
     * updates it.
     */
    var selectedYear = 0
    var selectedMonth = 0
    var selectedDay = 0
    lateinit var adapter: SimplePlanAdapter
    /**
     * Set once when the fragment is built. The calendar range, the past-day check and the Today
     * button all use this value.
     */
    val today: T4Date = T4Date.getT4DateCurrentTime()
    /**
     * Every plan on the port, replaced on each refresh. buildCalendarSchemes filters it per day.
     */
    var plans = ArrayList<PlanBeanNew>()
    /**
     * Maps a day's SchemeCalendar.toString() to the plans that can run that day. Days before today
     * or before an open rain delay get no entry, and a day with no runnable plans maps to an empty
     * list.
     */
    val planLists = HashMap<String, ArrayList<PlanBeanNew>>()


    override fun initData() {
        backButton.bindClick {

            popBackStack()
        }
        todayButton.setOnTouchListener(FragmentTouchListener(this, 5))
        todayButton.bindClick {
            calendarView.scrollToCalendar(today.year, today.month, today.date, true)
        }
        monthBackButton.setOnClickListener(FragmentClickListener(this, 2))
        monthForwardButton.setOnClickListener(MonthForwardClickListener(this, 1))
        calendarView.setOnCalendarSelectListener(object : CalendarView.OnCalendarSelectListener {
            override fun onCalendarOutOfRange(calendar: SchemeCalendar?) {
            }

            override fun onCalendarSelect(calendar: SchemeCalendar) {
                selectedYear = calendar.year
                selectedMonth = calendar.month
                selectedDay = calendar.day
                updateDateText()
                // The key must be built the same way as in buildCalendarSchemes, which uses the
                // string form of a SchemeCalendar holding only year, month and day.
                val temp = planLists[calendar.toString()]
                temp?.let {
                    val count = it.size
                    for (i in 0 until count) {
                        it[i].mid = mid
                        it[i].addr = address
                    }
                }
                // Null covers past days and days outside the built months; the no-plan hint is then
                // shown.
                val plans = temp ?: ArrayList()
                // The sort happens in place, so the list stored in planLists is reordered too,
                // because plans refers to that same list.
                plans.sortWith(ScheduleComparator(0))

                adapter.plans = plans
                adapter.notifyDataSetChanged()
                // A missing entry and an empty list both show the no-plan hint.
                if (temp == null || temp.isEmpty()) {
                    noPlanHintLayout.visibility = View.VISIBLE
                } else {
                    // Jumps back to the top so a new day's list does not open part-way down.
                    planListView.smoothScrollToPosition(0)
                    noPlanHintLayout.visibility = View.GONE
                }
            }
        })
        calendarView.setOnMonthChangeListener(CallbackAdapter(this, 15))
    }

    override fun getLayoutId2(): Int = R.layout.fragment_plan_calendar

    override fun initView() {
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
        // Allows dates from day 1 of the current month up to December 31 thirty years ahead, so
        // earlier months cannot be reached.
        calendarView.setRange(today.year, today.month, 1, today.year + 30, 12, 31)
        // Opens on today without smooth scrolling. The selected fields are set by hand because the
        // text below needs them before any day is selected.
        calendarView.scrollToCalendar(today.year, today.month, today.date, false)
        selectedYear = today.year
        selectedMonth = today.month
        selectedDay = today.date
        val light = Color.parseColor("#333333")
        val lightCf = PorterDuffColorFilter(light, PorterDuff.Mode.SRC_IN)
        // mutate() gives this copy its own state, so the tint does not change other drawables
        // loaded from the same resource.
        val lightPressed = getAppContext().getDrawable(R.mipmap.btn_arrow_left)?.mutate()
        lightPressed?.colorFilter = lightCf
        var btnDrawable = StateListDrawable()
        // While pressed the button shows the untinted arrow; otherwise it shows the copy tinted
        // #333333.
        btnDrawable.addState(
            intArrayOf(android.R.attr.state_pressed),
            getAppContext().getDrawable(R.mipmap.btn_arrow_left)
        )
        btnDrawable.addState(intArrayOf(-android.R.attr.state_pressed), lightPressed)
        monthBackButton.setImageDrawable(btnDrawable)
        val lightNext = getAppContext().getDrawable(R.mipmap.btn_arrow_right)?.mutate()
        lightNext?.colorFilter = lightCf
        btnDrawable = StateListDrawable()
        btnDrawable.addState(
            intArrayOf(android.R.attr.state_pressed),
            getAppContext().getDrawable(R.mipmap.btn_arrow_right)
        )
        btnDrawable.addState(intArrayOf(-android.R.attr.state_pressed), lightNext)
        monthForwardButton.setImageDrawable(btnDrawable)
        updateDateText()
        // Starts empty. refreshPlans, called from onResume, fills it.
        adapter = SimplePlanAdapter(getAppContext(), ArrayList())
        planListView.adapter = adapter
    }

    // Marks every day from today on that has plans to run, keyed by the day
    fun buildCalendarSchemes(year: Int, month: Int) {
        // Today as a SchemeCalendar, so each built day can be compared with it.
        val todayCalendarDay = SchemeCalendar()
        todayCalendarDay.year = today.year
        todayCalendarDay.month = today.month
        todayCalendarDay.day = today.date
        // Cleared on each call, so only the three months from the latest call are kept.
        planLists.clear()
        // Marker map for the calendar. setSchemeDate below replaces all markers with it.
        val tempMap = HashMap<String, SchemeCalendar>()
        // 0: shown month, 1: previous month, 2: next month (their days shown beside it)
        for (i in 0 until 3) {
            var targetYear = year
            var targetMonth = month
            // Handles the year change: month 1 makes the previous month December of year-1, and
            // month 12 makes the next month January of year+1.
            when (i) {
                1 -> {
                    if (month == 1) {
                        targetYear = year - 1
                        targetMonth = 12
                    } else {
                        targetMonth = month - 1
                    }
                }

                2 -> {
                    if (month == 12) {
                        targetYear = year + 1
                        targetMonth = 1
                    } else {
                        targetMonth = month + 1
                    }
                }
            }
            val days = DeviceNavigator.daysInMonth(targetYear, targetMonth)
            for (d in 1..days) {
                val date = SchemeCalendar()
                date.year = targetYear
                date.month = targetMonth
                date.day = d
                // Past days get no entry, so choosing one shows the no-plan hint.
                if (date < todayCalendarDay) {
                    continue
                }
                // Today uses the stored today value, and later days get a T4Date built from their
                // own fields.
                var t4Current = if (date != todayCalendarDay) {
                    T4Date(date = date.day, month = date.month, year = date.year)
                } else {
                    today
                }
                // An open rain delay at or after this day becomes the date that is checked. For
                // example, with a delay to the 12th, day 10 is checked as the 12th, fails the
                // match below and is skipped. The 12th matches and is checked as the rain day. The
                // 13th is later than the delay and stays as it is.
                if (rainDelayDate != null) {
                    rainDelayDate?.let { rainDay ->
                        if (rainDay.isOpen && rainDay >= t4Current) {
                            t4Current = rainDay
                        }
                    }
                }
                // Skips any day whose date was pushed forward by the rain delay.
                if (t4Current.year != date.year || t4Current.month != date.month || t4Current.date != date.day) {
                    continue
                }
                val tempPlans = ArrayList<PlanBeanNew>()
                for (plan in plans) {
                    // A plan counts only if isTakeOn is set and canExecute accepts the date.
                    if (plan.isTakeOn && plan.canExecute(t4Current)) {
                        tempPlans.add(plan)
                    }
                }
                val planCount: Int = tempPlans.size
                // Both key and value carry one blank Scheme per plan. A day with zero plans still
                // gets a marker entry with no schemes.
                val key = SchemeCalendar()
                key.year = targetYear
                key.month = targetMonth
                key.day = d
                for (p in 0 until planCount) {
                    key.addScheme(SchemeCalendar.Scheme())
                }
                val keyStr = key.toString()
                val value = SchemeCalendar()
                value.year = targetYear
                value.month = targetMonth
                value.day = d
                for (p in 0 until planCount) {
                    value.addScheme(SchemeCalendar.Scheme())
                }
                tempMap[keyStr] = value
                // Stored even when empty, so a day from today on always has a list unless the rain
                // delay skipped it.
                planLists[date.toString()] = tempPlans
            }
        }
        calendarView.setSchemeDate(tempMap)
    }

    fun refreshPlans() {
        // If no sub-device is found, the activity is finished and nothing else runs.
        subDevice = Business.getSubDevice(mid, address)
        if (subDevice == null) {
            (getHomGarActivity(this))?.finish()
        } else {
            // Pump devices read the rain delay from PumpParam. Other devices use the BLE or
            // non-BLE port parser chosen by isBleDevice, and both give the same rainDelayDate
            // field.
            if (subDevice!!.pcode == ProductModel.PUMP_MODEL.pCode) {
                val pumpParam = PumpParam.getPumpParam(subDevice?.getPortParamByPort(port) ?: "")
                rainDelayDate = pumpParam?.rainDelayDate
            } else {
                val controllerPortParam: ControllerPortParam?
                if (subDevice != null) {
                    if (Business.isBleDevice(subDevice!!.pcode, subDevice!!.modelCode)) {
                        controllerPortParam = ControllerPortParam.getBlePortParam(
                            subDevice!!.getPortParamByPort(port), subDevice!!, port
                        )
                    } else {
                        controllerPortParam =
                            ControllerPortParam.getPortParam(subDevice!!.getPortParamByPort(port))
                    }
                } else {
                    controllerPortParam = null
                }
                rainDelayDate = controllerPortParam?.rainDelayDate
            }
            // A missing plan parameter is passed as an empty string, and a null result becomes an
            // empty list.
            plans = if (subDevice != null) {
                PlanBeanNew.getPlansByParam(
                    subDevice!!.getPlanParamByPort(port) ?: "", port
                ) ?: ArrayList(
                )
            } else {
                ArrayList()
            }
            // Pump plans are marked TYPE_PUMP before the days are built, so canExecute and the
            // adapter see that type.
            if (subDevice?.pcode == ProductModel.PUMP_MODEL.pCode) {
                plans.forEach {
                    it.type = PlanBeanNew.PlanType.TYPE_PUMP
                }
            }
            // Builds the month of the current selection and its two neighbours.
            buildCalendarSchemes(selectedYear, selectedMonth)
            // Looks up the calendar's own selected day rather than the selected fields, then fills
            // the list the same way the select listener does.
            val temp = planLists[calendarView.selectedCalendar.toString()]
            temp?.let {
                val count = it.size
                for (i in 0 until count) {
                    it[i].mid = mid
                    it[i].addr = address
                }
            }
            val sortedPlans = temp ?: ArrayList()
            sortedPlans.sortWith(ScheduleComparator(0))
            adapter.plans = sortedPlans
            adapter.notifyDataSetChanged()
            if (temp == null || temp.isEmpty()) {
                noPlanHintLayout.visibility = View.VISIBLE
            } else {
                planListView.smoothScrollToPosition(0)
                noPlanHintLayout.visibility = View.GONE
            }
        }
    }

    @SuppressLint("SimpleDateFormat")
    fun updateDateText() {
        // Pads the month to two digits: month 3 shows as "<year>.03", and month 11 shows as
        // "<year>.11".
        val temp = "${selectedYear}.${if (selectedMonth < 10) "0$selectedMonth" else selectedMonth}"
        dateView.text = temp
        val calendar = Calendar.getInstance()
        calendar.set(Calendar.YEAR, selectedYear)
        // java.util.Calendar counts months from 0, so the 1-based month is lowered by one.
        calendar.set(Calendar.MONTH, selectedMonth - 1)
        calendar.set(Calendar.DAY_OF_MONTH, selectedDay)
        // Formats with the home's dateFormat, which is null when there is no mHome.
        detailDateView.text = DateFormatter.formatDateTimeOf(Business.mHome?.dateFormat, calendar.getTime())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requireArguments throws if the fragment has no arguments. A missing "MID" gives "" and
        // each missing int key gives 0.
        mid = requireArguments().getString("MID", "")
        address = requireArguments().getInt("addr")
        port = requireArguments().getInt("port")
        devicePort = requireArguments().getInt("current_device")

    }

    override fun onResume() {
        super.onResume()
        // The texts are set again on every resume, so a change of language shows when the user
        // returns.
        setTextFromResult(TextManager.lookup, StringKey.DAY_TODAY, todayButton)
        titleView.text = TextManager.TextLookup.getText(StringKey.CONTROLLER_PLAN_CALENDAR)
        planListTitle.text = TextManager.TextLookup.getText(StringKey.IRRIGATION_PLANS)
        noPlanHintView.text = TextManager.TextLookup.getText(
            if (devicePort == 1) StringKey.NO_FLUSH_PLAN_HINT else StringKey.NO_PLAN_TODAY
        )
        // Reloading on every resume brings in plans changed on other screens.
        refreshPlans()
    }

    @Subscribe
    fun dealMessage(msg: EventMsg) {
        // Only messages that matchesMode accepts for "msg" and "multi" go on, and of those only
        // UPDATE_HOME_FRAGMENT reloads the plans.
        if (!matchesMode(msg, "msg", "multi")) {
            return
        }
        if (msg.action == Action.UPDATE_HOME_FRAGMENT) {
            refreshPlans()
        }
    }

    companion object {
        /**
         * Used for devicePort until onCreate reads "current_device".
         */
        const val DEFAULT_POSITION = 0
    }
}
