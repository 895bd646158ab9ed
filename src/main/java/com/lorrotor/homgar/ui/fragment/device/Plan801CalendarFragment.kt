/*
 * Shows a month calendar of watering plans for one sub-device, marks the days that have plan
 * starts, and lists the plans that start on the selected day. refreshPlanList reads the device's
 * plans and rain-delay state and clears the month cache. It then calls loadMonth, which takes the
 * selected month from the cache or builds it, marks each day and sets datePlans for the day list.
 * buildMonthPlans expands the plans into start entries for each day. It runs both on the calling
 * thread and on the MonthDataLoader thread, which keeps later months built ahead of time.
 * monthCache is shared by the two threads and read and written under lock, and monthKey is written
 * under lock. The lateinit views are assigned in initView, so initData, refreshPlanList and
 * updateDateLabel need it to have run first.
 */
package com.lorrotor.homgar.ui.fragment.device

import android.annotation.SuppressLint
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.StateListDrawable
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView
import app.activity.ReactViewUtils
import app.device.SharedCallback
import app.text.DateFormatter
import app.text.Logger
import text.StringKey
import app.text.TextManager
import app.touch.FragmentTouchListener
import app.ui.adapter.SimpleMultiPlanAdapter
import app.ui.listener.ClickDispatcher
import app.ui.listeners.PlanComparator
import com.haibin.calendarview.Calendar as SchemeCalendar
import navigation.DeviceNavigator
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseFragment
import com.lorrotor.homgar.bean.MultiZonePlanBean
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.bean.T4Date
import com.lorrotor.homgar.constant.ProductModel
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.ui.widget.CompactListView
import com.haibin.calendarview.CalendarView
import org.greenrobot.eventbus.Subscribe
import listener.MultiClickListener
import app.ui.ClickBinder
import java.util.Calendar

class Plan801CalendarFragment : BaseFragment() {
    /**
     * Zone port passed to the 801 plan getter and stamped on every copied plan entry. For 801
     * devices, 0 (also the value when the argument is absent) loads the plans without a port
     * filter.
     */
    var port = 0
    lateinit var btnBack: ImageButton
    lateinit var tvPlanList: TextView
    lateinit var calendarView: CalendarView
    /**
     * mid and addr identify the sub-device looked up through Business.getSubDevice. Both are set
     * from the fragment arguments in onCreate.
     */
    var mid = ""
    var addr = 1
    var subDevice: SubDevice? = null
    /**
     * Device plans replaced by refreshPlanList. buildMonthPlans reads them from either thread and
     * works on copies, not on these entries.
     */
    var plans: ArrayList<MultiZonePlanBean> = ArrayList()
    lateinit var tvDate : TextView
    lateinit var btnMonthBack : ImageButton
    lateinit var btnMonthForward : ImageButton
    lateinit var lvPlan: CompactListView
    lateinit var rlNoPlanHint: RelativeLayout
    lateinit var tvNoPlanHint: TextView

    /**
     * selectedYear, selectedMonth and selectedDay hold the date shown in the labels. Months run
     * from 1 to 12, as given by the calendar widget and T4Date.
     */
    @JvmField
    var selectedYear = 0
    @JvmField
    var selectedMonth = 0
    var selectedDay = 0
    lateinit var adapter: SimpleMultiPlanAdapter
    /**
     * Fixed when the fragment is constructed. It sets the calendar range, the target of the today
     * button and the cutoff day in buildMonthPlans and loadMonth, and it does not move while the
     * fragment lives.
     */
    val today = T4Date.getT4DateCurrentTime()
    lateinit var tvDetailDate: TextView
    /**
     * Month key of the last month passed to loadMonth, in the form year then two-digit month: 2024
     * and 5 give "202405". While it is empty, the loader thread builds nothing.
     */
    var monthKey = ""
    /**
     * Maps month keys to day maps. Each day map is keyed by the SchemeCalendar string, whose first
     * eight characters loadMonth reads as year, month and day. Reads and writes go through lock.
     */
    val monthCache = HashMap<String, HashMap<String, ArrayList<MultiZonePlanBean>>>()
    val lock = Any()
    /**
     * Started in initView and interrupted in onDestroy. A Java Thread can be started only once, so
     * a second initView on the same instance would throw IllegalThreadStateException.
     */
    val loaderThread = MonthDataLoader()
    lateinit var tvTitle: TextView
    lateinit var btnToday: TextView
    /**
     * Rain delay or rain bypass date read from the device. While it is null, buildMonthPlans
     * treats no port as delayed.
     */
    var rainDelayDate: T4Date? = null
    /**
     * Day map of the month on screen, set by loadMonth. When that month came from the cache, this
     * is the same object as the cache entry, so sorting a day's list in place also reorders the
     * cached list.
     */
    var datePlans = HashMap<String, ArrayList<MultiZonePlanBean>>()

    override fun getLayoutId2(): Int {
        return R.layout.fragment_plan_801_calendar
    }

    override fun initData() {
        ClickBinder.bindClick(btnBack) {
            popBackStack()
        }
        // btnToday gets a touch listener and a click handler. The click scrolls to today with
        // animation, and the calendar's select listener then updates the labels and the list.
        btnToday.setOnTouchListener(FragmentTouchListener(this, 4))
        ClickBinder.bindClick(btnToday) { calendarView.scrollToCalendar(today.year, today.month, today.date, true) }
        btnMonthBack.setOnClickListener(ClickDispatcher(this, 3))
        btnMonthForward.setOnClickListener(MultiClickListener(this, 3))
        // Selection fills the list from datePlans under the day's calendar string. A day with no
        // key, such as a day before yesterday, shows the empty hint the same way a day with an
        // empty list does.
        calendarView.setOnCalendarSelectListener(object : CalendarView.OnCalendarSelectListener {
            override fun onCalendarSelect(calendar: SchemeCalendar) {
                selectedYear = calendar.year
                selectedMonth = calendar.month
                selectedDay = calendar.day
                updateDateLabel()
                val datePlanList = datePlans[calendar.toString()]
                // One seasonal-adjust value per month, indexed 0 to 11. When there is no device,
                // every month defaults to 100.
                val durations = subDevice?.get801PlanSeasonAdjustParams() ?: Array(12) { 100 }
                val list = datePlanList ?: ArrayList()
                adapter.durations = durations
                // Sorts in place, which also sorts the list held in datePlans and in monthCache.
                list.sortWith(PlanComparator(1))
                adapter.plans = list
                adapter.notifyDataSetChanged()
                if (datePlanList == null || datePlanList.isEmpty()) {
                    rlNoPlanHint.visibility = View.VISIBLE
                } else {
                    lvPlan.smoothScrollToPosition(0)
                    rlNoPlanHint.visibility = View.GONE
                }
            }

            override fun onCalendarOutOfRange(calendar: SchemeCalendar) {}
        })
        // Month changes go to a SharedCallback that holds this fragment.
        calendarView.setOnMonthChangeListener(SharedCallback(this, 9))
    }

    override fun initView() {
        btnBack = requireView().findViewById(R.id.btnBack)
        tvTitle = requireView().findViewById(R.id.tvTitle)
        btnToday = requireView().findViewById(R.id.btnToday)
        tvPlanList = requireView().findViewById(R.id.tvPlanList)
        calendarView = requireView().findViewById(R.id.calendarView)
        tvDate = requireView().findViewById(R.id.tvDate)
        btnMonthBack = requireView().findViewById(R.id.btnMonthBack)
        btnMonthForward = requireView().findViewById(R.id.btnMonthForward)
        lvPlan = requireView().findViewById(R.id.lvPlan)
        rlNoPlanHint = requireView().findViewById(R.id.rlNoPlanHint)
        tvNoPlanHint = requireView().findViewById(R.id.tvNoPlanHint)
        tvDetailDate = requireView().findViewById(R.id.tvDetailDate)
        // Range runs from the first day of the current month to 31 December, thirty years ahead.
        // For a today of 17 May 2024, that is 1 May 2024 to 31 December 2054.
        calendarView.setRange(today.year, today.month, 1, today.year + 30, 12, 31)
        // Scrolls without animation. The selected fields are then set to today by hand, so the
        // labels show today before any select callback arrives.
        calendarView.scrollToCalendar(today.year, today.month, today.date, false)

        selectedYear = today.year
        selectedMonth = today.month
        selectedDay = today.date

        //循环日期标签按钮色调
        val color = Color.parseColor("#333333")
        // SRC_IN keeps each arrow's alpha shape and replaces its colors with the fixed color, so
        // the arrows show in one flat tint.
        val colorFilter: ColorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
        // mutate() gives this drawable its own state, so setting the color filter does not tint
        // other views that load the same resource.
        val backNormalDrawable = appContext.getDrawable(R.mipmap.btn_arrow_left)?.mutate()
        backNormalDrawable?.colorFilter = colorFilter
        val backListItemBg = StateListDrawable()
        // StateListDrawable uses the first state that matches, so the pressed entry must come
        // first. A pressed arrow shows the untinted resource, and any other state shows the tinted
        // copy.
        backListItemBg.addState(intArrayOf(android.R.attr.state_pressed), appContext.getDrawable(R.mipmap.btn_arrow_left))
        backListItemBg.addState(intArrayOf(-android.R.attr.state_pressed), backNormalDrawable)
        btnMonthBack.setImageDrawable(backListItemBg)

        val forwardNormalDrawable = appContext.getDrawable(R.mipmap.btn_arrow_right)?.mutate()
        forwardNormalDrawable?.colorFilter = colorFilter
        val forwardListItemBg = StateListDrawable()
        forwardListItemBg.addState(intArrayOf(android.R.attr.state_pressed), appContext.getDrawable(R.mipmap.btn_arrow_right))
        forwardListItemBg.addState(intArrayOf(-android.R.attr.state_pressed), forwardNormalDrawable)
        btnMonthForward.setImageDrawable(forwardListItemBg)
        updateDateLabel()

        // Starts with the default durations and an empty list. refreshPlanList fills the adapter.
        adapter = SimpleMultiPlanAdapter(appContext, Array(12) { 100 }, ArrayList())
        lvPlan.adapter = adapter
        // The loader stays idle in its sleep loop until loadMonth sets monthKey.
        loaderThread.start()
    }

    //日期发生变化
    @SuppressLint("SimpleDateFormat")
    fun updateDateLabel() {
        // Pads the month to two digits: year 2024 and month 5 give "2024.05".
        val yearMonth = "$selectedYear." + if (selectedMonth < 10) StringBuilder().append('0').append(selectedMonth).toString() else selectedMonth.toString()
        tvDate.text = yearMonth

        val calendar = Calendar.getInstance()
        calendar.set(Calendar.YEAR, selectedYear)
        // java.util.Calendar months count from 0, so month 5 (May) is stored as 4.
        calendar.set(Calendar.MONTH, selectedMonth - 1)
        calendar.set(Calendar.DATE, selectedDay)
        // Formats the full selected date with the home's date format, which is passed as null when
        // Business.mHome is null.
        tvDetailDate.text = DateFormatter.formatDateTimeOf(
            Business.mHome?.dateFormat,
            calendar.time
        )
    }

    @Subscribe
    fun dealMessage(eventMsg: EventMsg) {
        // Only an UPDATE_HOME_FRAGMENT action in the "multi" mode rebuilds the calendar. Other
        // modes and actions are ignored.
        when (eventMsg.mode) {
            "multi" -> {
                when (eventMsg.action) {
                    Action.UPDATE_HOME_FRAGMENT ->
                        refreshPlanList()
                    else -> {}
                }
            }
        }
    }

    /**
     * Returns a map from day string to the plan entries whose start falls on that day, for the
     * given month. Days more than one day before today get no key, and a start that falls on a day
     * with no key is dropped. If the month's seasonal-adjust value is 0, the map comes back empty
     * and loadMonth marks nothing for that month. Called from the UI thread and from the loader
     * thread.
     */
    fun buildMonthPlans(
        year: Int,
        month: Int
    ): HashMap<String, ArrayList<MultiZonePlanBean>> {
        // Today as a SchemeCalendar. It serves as the cutoff for which days get keys and for which
        // start dates are kept.
        val day = SchemeCalendar()
        day.year = today.year
        day.month = today.month
        day.day = today.date
        val datePlans = HashMap<String, ArrayList<MultiZonePlanBean>>()
        val durations = subDevice?.get801PlanSeasonAdjustParams() ?: Array(12) { 100 }
        val thisMonthIndex = month - 1
        // The month's index into durations: for July (7), durations[6] is checked.
        if (durations[thisMonthIndex] != 0) {
            var previousYear = year
            var previousMonth = month
            for (i in 0..0) {
                when (i) {
                    1 -> {
                        //上个月
                        if (month == 1) {
                            previousYear = year - 1
                            previousMonth = 12
                        } else {
                            previousYear = year
                            previousMonth = thisMonthIndex
                        }
                    }
                    2 -> {
                        //下个月
                        if (month == 12) {
                            previousYear = year + 1
                            previousMonth = 1
                        } else {
                            previousYear = year
                            previousMonth = month + 1
                        }
                    }
                }
                // A negative index from DeviceNavigator.lastDayIndex skips both passes below and
                // leaves the map empty.
                val lastDayIndexOfMonth = DeviceNavigator.lastDayIndex(previousYear, previousMonth)
                //预加载空日数据
                if (lastDayIndexOfMonth >= 0) {
                    var j = 0
                    while (j <= lastDayIndexOfMonth) {
                        var each = SchemeCalendar()
                        each.year = previousYear
                        each.month = previousMonth
                        when {
                            j >= 1 -> each.day = j
                            else -> {
                                //缺省的首日，作为开始日
                                each.day = 1
                                var k = j
                                val max = 1
                                while (k < max) {
                                    each = DeviceNavigator.nextDay(each)
                                    k++
                                }
                            }
                        }
                        // 86400000 ms is one day, so the cutoff is one day before today: with
                        // today the 17th, keys are made for the 16th onward.
                        if (each.timeInMillis >= day.timeInMillis - 86400000) {
                            datePlans[each.toString()] = ArrayList()
                        }
                        // The loop ends here, at the last index, rather than at the while
                        // condition.
                        if (j == lastDayIndexOfMonth) {
                            break
                        }
                        j++
                    }
                }
                //初始化计划数据
                if (lastDayIndexOfMonth >= 0) {
                    // The second pass walks the same days and builds the same SchemeCalendar
                    // values as the first, so its keys match.
                    var j = 0
                    while (j <= lastDayIndexOfMonth) {
                        var each = SchemeCalendar()
                        each.year = previousYear
                        each.month = previousMonth
                        when {
                            j >= 1 -> each.day = j
                            else -> {
                                //缺省的首日，作为开始日
                                each.day = 1
                                var k = j
                                val max = 1
                                while (k < max) {
                                    each = DeviceNavigator.nextDay(each)
                                    k++
                                }
                            }
                        }
                        // Days before the cutoff still advance j, and the loop stops at the last
                        // index the same way as below.
                        if (each.timeInMillis < day.timeInMillis - 86400000) {
                            if (j == lastDayIndexOfMonth) {
                                break
                            }
                            j++
                            continue
                        }
                        // The day equal to today is checked with today's T4Date. Every other day
                        // gets a T4Date built from its date fields alone.
                        val currentT4Date = when {
                            each == day -> today
                            else -> T4Date(date = each.day, month = each.month, year = each.year)
                        }
                        // Rain delay applies only while rainDelayDate is open and falls on or
                        // after the day being built. The delayed ports come from the 406 getter
                        // for product A and from the 801 bypass getter otherwise. If it does not
                        // apply, the port list stays empty and a default T4Date is passed.
                        val portList = ArrayList<Int>()
                        var localRainDelayModuleTime = T4Date()
                        rainDelayDate?.let {
                            if (it.isOpen && it.compareTo(currentT4Date) >= 0) {
                                if (subDevice != null && subDevice?.pcode == ProductModel.A.pCode) {
                                    portList.addAll(subDevice?.get406RainDelayPort() ?: ArrayList())
                                } else {
                                    portList.addAll(subDevice?.get801RainByPassZones() ?: ArrayList())
                                }
                                localRainDelayModuleTime = it
                            }
                        }

                        if (currentT4Date.year == each.year && currentT4Date.month == each.month && currentT4Date.date == each.day) {
                            // This local plans is the day's list in the map, while this.plans
                            // inside the loop is the device's plan list.
                            val plans = datePlans[each.toString()]
                            plans.let {
                                this.plans.forEach {
                                    // copy() is followed by setting mID, addr, iotId and planIndex
                                    // again, and the fragment's port is then stamped on the copy.
                                    val multiZonePlanBean: MultiZonePlanBean = it.copy()
                                    multiZonePlanBean.mID = it.mID
                                    multiZonePlanBean.addr = it.addr
                                    multiZonePlanBean.iotId = it.iotId
                                    multiZonePlanBean.planIndex = it.planIndex
                                    multiZonePlanBean.port = port
                                    // Only plans with isTakeOn that canExecute says may run on
                                    // this day are expanded. calculatePlanStartTime then fills in
                                    // their start data, using the monthly durations.
                                    if (multiZonePlanBean.isTakeOn && multiZonePlanBean.canExecute(
                                            currentT4Date,
                                            portList,
                                            localRainDelayModuleTime,
                                            port
                                        )
                                    ) {
                                        multiZonePlanBean.calculatePlanStartTime(
                                            currentT4Date,
                                            portList,
                                            localRainDelayModuleTime,
                                            durations,
                                            port
                                        )
                                        //若执行模式为灌溉计时，且是具体路
                                        if (multiZonePlanBean.repeatMode == 6 && port != 0) {
                                            // portStartCalendars and portExecuteTimes are paired
                                            // by index: the k-th start calendar goes with the k-th
                                            // execute time.
                                            val portStartCalendars: ArrayList<Calendar> =
                                                multiZonePlanBean.portStartCalendars
                                            val portExecuteTimes: ArrayList<Long> =
                                                multiZonePlanBean.portExecuteTimes
                                            for (k in portStartCalendars.indices) {
                                                val execCalendar = portStartCalendars[k]
                                                val execTime = portExecuteTimes[k]
                                                // Calendar months count from 0, so 1 is added before
                                                // comparing with the T4Date month.
                                                if (currentT4Date.year == execCalendar[Calendar.YEAR] && currentT4Date.month == (execCalendar[Calendar.MONTH] + 1) && currentT4Date.date == execCalendar[Calendar.DATE]) {
                                                    if (each.compareTo(day) >= 0) {
                                                        var exist = false
                                                        // exist is set when any entry with this planIndex
                                                        // has the same start time, so the same start time is not
                                                        // added twice when several days compute the same
                                                        // future start.
                                                        plans?.forEachIndexed { index, multiZonePlanBean1 ->
                                                            if (multiZonePlanBean1.planIndex == multiZonePlanBean.planIndex &&
                                                                multiZonePlanBean1.portStartTimeInMills == execTime) {
                                                                exist = true
                                                            }
                                                        }
                                                        if (!exist) {
                                                            val portPlan: MultiZonePlanBean =
                                                                multiZonePlanBean.copy()
                                                            portPlan.mID =
                                                                multiZonePlanBean.mID
                                                            portPlan.iotId =
                                                                multiZonePlanBean.iotId
                                                            portPlan.addr =
                                                                multiZonePlanBean.addr
                                                            portPlan.planIndex =
                                                                multiZonePlanBean.planIndex
                                                            portPlan.port =
                                                                multiZonePlanBean.port
                                                            portPlan.portStartTimeInMills =
                                                                execTime
                                                            plans?.add(portPlan)
                                                        }
                                                    }
                                                } else {
                                                    // A start that falls on another date is filed under
                                                    // that date only if the map already has a key for
                                                    // it. That means a kept day of this month, so starts
                                                    // in other months are not recorded here.
                                                    val newDay = SchemeCalendar()
                                                    newDay.year = execCalendar[Calendar.YEAR]
                                                    newDay.month = execCalendar[Calendar.MONTH] + 1
                                                    newDay.day = execCalendar[Calendar.DATE]
                                                    if (newDay.compareTo(day) >= 0) {
                                                        val newPlans =
                                                            datePlans[newDay.toString()]
                                                        // Here exist ends up reflecting the last entry with
                                                        // the same planIndex. Only that entry's start time
                                                        // decides whether the new start is added.
                                                        var exist = false
                                                        newPlans?.forEachIndexed { index, multiZonePlanBean1 ->
                                                            if (multiZonePlanBean1.planIndex == multiZonePlanBean.planIndex) {
                                                                exist =
                                                                    multiZonePlanBean1.portStartTimeInMills == execTime
                                                            }
                                                        }
                                                        if (!exist) {
                                                            val portPlan: MultiZonePlanBean =
                                                                multiZonePlanBean.copy()
                                                            portPlan.mID = multiZonePlanBean.mID
                                                            portPlan.iotId =
                                                                multiZonePlanBean.iotId
                                                            portPlan.addr =
                                                                multiZonePlanBean.addr
                                                            portPlan.planIndex =
                                                                multiZonePlanBean.planIndex
                                                            portPlan.port =
                                                                multiZonePlanBean.port
                                                            portPlan.portStartTimeInMills =
                                                                execTime
                                                            newPlans?.add(portPlan)
                                                        }
                                                        // Writes back the same list object under the same
                                                        // key.
                                                        if (newPlans != null) {
                                                            datePlans[newDay.toString()] = newPlans
                                                        }
                                                    }
                                                }
                                            }
                                        } else {
                                            // For other modes, or when port is 0, each plan has
                                            // one start, taken from zoneStartCalendar.
                                            val startCalendar =
                                                multiZonePlanBean.zoneStartCalendar
                                            if (currentT4Date.year == startCalendar[Calendar.YEAR] &&
                                                currentT4Date.month == startCalendar[Calendar.MONTH] + 1 &&
                                                currentT4Date.date == startCalendar[Calendar.DATE]
                                            ) {
                                                // A day keeps one entry per planIndex. A later plan
                                                // entry replaces the kept one when the kept entry's
                                                // portStartTimeInMills is greater. For example, a
                                                // kept value of 8:00 is replaced by an entry with a
                                                // value of 6:00.
                                                if (each.compareTo(day) >= 0) {
                                                    var exist = false
                                                    plans?.forEachIndexed { index, multiZonePlanBean1 ->
                                                        if (multiZonePlanBean1.planIndex == multiZonePlanBean.planIndex) {
                                                            exist = true
                                                            if (multiZonePlanBean1.portStartTimeInMills > multiZonePlanBean.portStartTimeInMills) {
                                                                plans[index] = multiZonePlanBean
                                                            }
                                                        }
                                                    }
                                                    if (!exist) {
                                                        plans?.add(multiZonePlanBean)
                                                    }
                                                }
                                            } else {
                                                // A start that falls on another date follows the
                                                // same rule in that date's list, and again only when
                                                // that date already has a key.
                                                val newDay = SchemeCalendar()
                                                newDay.year = startCalendar[Calendar.YEAR]
                                                newDay.month = startCalendar[Calendar.MONTH] + 1
                                                newDay.day = startCalendar[Calendar.DATE]
                                                if (newDay.compareTo(day) >= 0) {
                                                    val newPlans =
                                                        datePlans[newDay.toString()]
                                                    var exist = false
                                                    newPlans?.forEachIndexed { index, multiZonePlanBean1 ->
                                                        if (multiZonePlanBean1.planIndex == multiZonePlanBean.planIndex) {
                                                            exist = true
                                                            if (multiZonePlanBean1.portStartTimeInMills > multiZonePlanBean.portStartTimeInMills) {
                                                                newPlans[index] = multiZonePlanBean
                                                            }
                                                        }
                                                    }
                                                    if (!exist) {
                                                        newPlans?.add(multiZonePlanBean)
                                                    }
                                                    if (newPlans != null) {
                                                        datePlans[newDay.toString()] = newPlans
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            // Puts the day's list back under its own key. It is the same object
                            // that was taken out.
                            if (plans != null) {
                                datePlans[each.toString()] = plans
                            }
                        }
                        if (j == lastDayIndexOfMonth) {
                            break
                        }
                        j++
                    }
                }
            }
        }
        return datePlans
    }

    //同步加载
    fun loadMonth(
        year: Int,
        month: Int
    ) {
        //获取缓存中的月份数据
        val key = StringBuilder().append(year)
            .append(if (month < 10) StringBuilder().append('0').append(month).toString() else month.toString())
            .toString()
        // Builds the key from the year and a two-digit month, so 2024 and 5 give "202405". A cache
        // hit is read under lock. On a miss, the lambda runs at once through the trailing () and
        // builds the month on the calling thread.
        val monthData : HashMap<String, ArrayList<MultiZonePlanBean>> = synchronized(lock) { monthCache[key] } ?: {
            //缓存未命中：同步计算本月数据
            Logger.logError(tag, "同步：dealMonthData($year,$month)")
            buildMonthPlans(year, month)
        }()
        val day = SchemeCalendar()
        day.year = today.year
        day.month = today.month
        day.day = today.date
        val scheme = HashMap<String, SchemeCalendar>()
        // Every day key is read as eight digits: year, month and day.
        for (daily in monthData.keys) {
            val tmpYear = daily.substring(0, 4).toInt()
            val tmpMonth = daily.substring(4, 6).toInt()
            val tmpDate = daily.substring(6, 8).toInt()
            val draft = SchemeCalendar()
            draft.year = tmpYear
            draft.month = tmpMonth
            draft.day = tmpDate
            // Only today and later days get marks. Yesterday's entries stay in datePlans for the
            // list but are not marked on the calendar.
            if (draft.compareTo(day) >= 0) {
                // Counts distinct planIndex values. A day with entries whose indices are 0, 0 and
                // 2 gets two schemes.
                val portTypes = HashMap<Int, Boolean>()
                monthData[daily]?.forEach {
                    portTypes[it.planIndex] = true
                }
                val count = portTypes.size
                // sample supplies only the map key. The Scheme entries go on mark, which is the
                // value stored.
                val sample = SchemeCalendar()
                sample.year = tmpYear
                sample.month = tmpMonth
                sample.day = tmpDate
                for (i in 0 until count) {
                    sample.addScheme(SchemeCalendar.Scheme())
                }
                val markCount = portTypes.size
                val mark = SchemeCalendar()
                mark.year = tmpYear
                mark.month = tmpMonth
                mark.day = tmpDate
                for (i in 0 until markCount) {
                    mark.addScheme(SchemeCalendar.Scheme())
                }
                scheme[sample.toString()] = mark
            }
        }
        // An entry already in the cache, such as one the loader added while this month was being
        // built, is kept. Setting monthKey tells the loader which month to prefetch after.
        synchronized(lock) {
            if (monthCache[key] == null) {
                monthCache[key] = monthData
            }
            monthKey = key
        }
        // The displayed month switches to this map, and setSchemeDate replaces the calendar's
        // marks.
        datePlans = monthData
        calendarView.setSchemeDate(scheme)
    }

    //刷新
    fun refreshPlanList() {
        // The device is looked up again on every refresh. If it is gone, the hosting activity is
        // finished and nothing below runs.
        subDevice = Business.getSubDevice(mid, addr)
        if (null == (subDevice)) {
            ReactViewUtils.getHomGarActivity(this)?.finish()
            return
        }
        // Product A reads its rain delay and its plans for port through the 406 getters. Other
        // products use the 801 getters, and for those port selects between the port's plans and
        // all plans.
        if (subDevice?.pcode == ProductModel.A.pCode) {
            rainDelayDate = subDevice?.get406RainDelayDate()
            plans = subDevice?.get406Plans(port) ?: ArrayList()
        } else {
            //更新雨敏日期
            rainDelayDate = subDevice?.get801RainByPass()
            //更新计划
            plans = if (port > 0) {
                subDevice?.get801Plans(port) ?: ArrayList()
            } else {
                subDevice?.get801Plans() ?: ArrayList()
            }
        }

        // Clearing the cache makes every month be rebuilt from the new plans. The current month is
        // rebuilt right away, and the loader builds later months again on its next pass.
        synchronized(lock) { monthCache.clear() }
        loadMonth(selectedYear, selectedMonth)

        // Fills the list for the calendar's currently selected date, using the same steps as the
        // select listener.
        val datePlans = datePlans[calendarView.selectedCalendar.toString()]
        val durations = subDevice?.get801PlanSeasonAdjustParams() ?: Array(12) { 100 }
        val list = datePlans ?: ArrayList()
        adapter.durations = durations
        list.sortWith(PlanComparator(1))
        adapter.plans = list
        adapter.notifyDataSetChanged()
        if (datePlans == null || datePlans.isEmpty()) {
            rlNoPlanHint.visibility = View.VISIBLE
        } else {
            lvPlan.smoothScrollToPosition(0)
            rlNoPlanHint.visibility = View.GONE
        }
    }

    //预加载线程
    inner class MonthDataLoader : Thread() {
        //停止标志
        var stopped = false

        //停止
        override fun interrupt() {
            // super.interrupt() wakes a sleeping run with InterruptedException, which ends the
            // loop. A run that is busy building a month sees stopped before building the next one.
            super.interrupt()
            stopped = true
        }

        /**
         * Each pass counts the cached months after monthKey. If there are fewer than three, it
         * builds the missing months ahead of time, then sleeps and repeats until stopped.
         */
        override fun run() {
            super.run()
            try {
                while (!stopped) {
                    //1.构建月份数据
                    if (monthKey.isNotEmpty()) {
                        // Comparing strings works here because every month key has six fixed-width
                        // digits, so a later month always sorts higher.
                        var cnt = synchronized(lock) { monthCache.keys.count { it > monthKey } }
                        //预加载后续月数据
                        if (cnt < 3) {
                            // Walks cnt months past monthKey. With two months already cached after
                            // it, cnt becomes 14.
                            cnt += 12
                            var tmpKey = monthKey
                            for (i in 1..cnt) {
                                // Advances the key by one month and rolls over at year end:
                                // "202412" becomes "202501".
                                var keyYear = tmpKey.substring(0, 4).toInt()
                                var keyMouth = tmpKey.substring(4, 6).toInt()
                                if (keyMouth < 12) {
                                    keyMouth++
                                } else {
                                    keyYear++
                                    keyMouth = 1
                                }
                                tmpKey =
                                    keyYear.toString() + if (keyMouth < 10) "0$keyMouth" else keyMouth.toString()
                                //数据缓存未命中
                                if (synchronized(lock) { monthCache[tmpKey] } == null) {
                                    // Checked before each month is built, so the thread stops
                                    // without starting another long build.
                                    if (stopped) {
                                        return
                                    }
                                    Logger.logError(
                                        tag,
                                        "异步：dealMonthData($keyYear,$keyMouth)"
                                    )
                                    // Built outside the lock. The lock is held only to store the
                                    // result.
                                    val monthData = buildMonthPlans(keyYear, keyMouth)
                                    synchronized(lock) { monthCache[tmpKey] = monthData }
                                }
                            }
                        }
                    }
                    // Pauses 1500 ms between passes. An interrupt during this sleep ends run.
                    sleep(1500)
                }
            } catch (e: InterruptedException) {
                e.printStackTrace()
            } catch (e: NumberFormatException) {
                e.printStackTrace()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requireArguments throws IllegalStateException when the fragment has no arguments. A
        // missing "addr" or "port" reads as 0.
        mid = requireArguments().getString("MID", "")
        addr = requireArguments().getInt("addr")
        port = requireArguments().getInt("port")
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the loader so that it does not keep building months after the fragment is
        // destroyed.
        if (loaderThread.isAlive) {
            loaderThread.interrupt()
        }
    }

    override fun onResume() {
        super.onResume()
        // Labels are set again on every resume, and the refresh that follows rebuilds the cache
        // each time.
        btnToday.text = TextManager.getString(StringKey.DAY_TODAY)
        tvTitle.text = TextManager.getString(StringKey.CONTROLLER_PLAN_CALENDAR)
        tvPlanList.text = TextManager.getString(StringKey.IRRIGATION_PLANS)
        tvNoPlanHint.text = TextManager.getString(StringKey.NO_PLAN_TODAY)
        refreshPlanList()
    }

    companion object {
        const val DEFAULT_INDEX = 0
    }
}
