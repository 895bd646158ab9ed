/*
 * Shows a calendar of one device port's irrigation plans: each day from today on gets one Scheme
 * mark per plan that would run, and selecting a day lists those plans with a month's season
 * percentage. onCreate reads the device MID, address and port from the arguments, initView binds
 * views and sets the calendar range, and initData wires the buttons and calendar listeners.
 * refreshPlans runs on every resume and on an UPDATE_HOME_FRAGMENT event; it reloads the
 * sub-device, its rain-delay date and its plans, then calls updateSchemeDates to rebuild
 * plansByDate. Both refreshPlans and the day-select listener read plansByDate to fill the adapter,
 * and selectedYear, selectedMonth and selectedDay drive the date labels and the season lookup.
 */
package com.lorrotor.homgar.ui.fragment.device.HTV124B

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
import app.home.actions.ViewClickDispatcher
import app.ui.adapter.PlanComparator
import app.ui.adapter.BleSimplePlanAdapter
import app.ui.adapter.matchesMode
import app.ui.adapter.ViewUtilsKt.setTextFromResult
import app.ui.TouchHighlightListener
import app.ui.listener.ClickDispatcher
import app.device.ResultHandler
import text.StringKey
import app.text.TextManager
import app.text.Logger
import app.text.DateFormatter
import app.dialog.CommonUtils
import app.helpers.getHomGarActivity
import listener.bindClick
import navigation.DeviceNavigator
import org.greenrobot.eventbus.Subscribe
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
import java.util.ArrayList
import java.util.Calendar
import java.util.HashMap

import com.haibin.calendarview.Calendar.Scheme
class BlePlanCalendarFragment : BaseFragment() {
    
    /**
     * Read once when the fragment is built; the calendar range, the starting selection and every
     * past-day check in updateSchemeDates use this same value.
     */
    private val today = T4Date.getT4DateCurrentTime()
    private lateinit var btnBack: ImageButton
    private lateinit var tvTitle: TextView
    lateinit var btnToday: TextView
    private lateinit var tvPlanList: TextView
    lateinit var calendarView: com.haibin.calendarview.CalendarView
    private lateinit var lvPlan: CompactListView
    private lateinit var tvDate: TextView
    private lateinit var btnMonthBack: ImageButton
    private lateinit var btnMonthForward: ImageButton
    private lateinit var rlNoPlanHint: RelativeLayout
    private lateinit var tvNoPlanHint: TextView
    private lateinit var tvDetailDate: TextView
    /**
     * deviceMid, address and port are replaced in onCreate from the fragment arguments.
     */
    private var deviceMid: String = ""
    private var address: Int = 1
    private var port: Int = 1
    private var subDevice: SubDevice? = null
    /**
     * Set by refreshPlans from the port parameter string, and null when that parse yields nothing.
     */
    private var rainDelayDate: T4Date? = null
    @JvmField
    var selectedYear = 0
    @JvmField
    var selectedMonth = 0
    private var selectedDay = 0
    private var plans: ArrayList<PlanBeanNew> = ArrayList()
    /**
     * Keyed by the library Calendar's toString for each day from today on in the loaded month and
     * its two neighbours; updateSchemeDates clears and rebuilds it.
     */
    private val plansByDate = HashMap<String, ArrayList<PlanBeanNew>>()
    private lateinit var adapter: BleSimplePlanAdapter

    override fun getLayoutId(): Int {
        return R.layout.fragment_plan_calendar
    }

    override fun initData() {
        btnBack.bindClick {
            popBackStack()
        }
        
        btnToday.setOnTouchListener(TouchHighlightListener(this, 2))
        btnToday.bindClick {
            calendarView.scrollToCalendar(today.year, today.month, today.date, true)
        }

        btnMonthBack.setOnClickListener(ViewClickDispatcher(this, 3))
        btnMonthForward.setOnClickListener(ClickDispatcher(this, 2))
        
        calendarView.setOnCalendarSelectListener(object : com.haibin.calendarview.CalendarView.OnCalendarSelectListener {
            override fun onCalendarSelect(calendar: com.haibin.calendarview.Calendar) {
                selectedYear = calendar.year
                selectedMonth = calendar.month
                selectedDay = calendar.day
                updateDateText()
                val selectedDate = calendar.toString()
                val dayPlans = plansByDate[selectedDate]
                adapter.percent = getSeasonValue(selectedMonth)
                // When the day has an entry, plansToDisplay is the cached list itself, so sortWith
                // reorders the list stored in plansByDate; a day with no entry gets a fresh empty
                // list.
                val plansToDisplay = dayPlans ?: ArrayList()
                plansToDisplay.sortWith(PlanComparator(0))
                adapter.plans = plansToDisplay
                adapter.notifyDataSetChanged()
                // The hint shows both for a day with no key, meaning before today or outside the
                // three loaded months, and for a day whose list is empty.
                if (dayPlans == null || dayPlans.isEmpty()) {
                    rlNoPlanHint.visibility = View.VISIBLE
                } else {
                    lvPlan.smoothScrollToPosition(0)
                    rlNoPlanHint.visibility = View.GONE
                }
            }
            
            override fun onCalendarOutOfRange(calendar: com.haibin.calendarview.Calendar?) {
            }
        })
        calendarView.setOnMonthChangeListener(ResultHandler(this, 10))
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
        
        // 设置日历视图的范围
        calendarView.setRange(today.year, today.month, 1, today.year + 30, 12, 31)
        calendarView.scrollToCalendar(today.year, today.month, today.date, false)
        // Seeding the selection with today makes the first refreshPlans load the current month.
        selectedYear = today.year
        selectedMonth = today.month
        selectedDay = today.date
        
        // 设置导航按钮颜色
        val color = Color.parseColor("#333333")
        val filter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
        // mutate gives this drawable its own state, so the colour filter does not tint other
        // drawables loaded from the same resource.
        val leftDrawable = appContext.getDrawable(R.mipmap.btn_arrow_left)?.mutate()
        leftDrawable?.setColorFilter(filter)
        val leftSelector = StateListDrawable()
        // StateListDrawable uses the first state that matches; a negative attribute means "not
        // pressed", so the arrow is shown untinted while pressed and tinted otherwise.
        leftSelector.addState(arrayOf(android.R.attr.state_pressed).toIntArray(), 
            appContext.getDrawable(R.mipmap.btn_arrow_left))
        leftSelector.addState(arrayOf(-android.R.attr.state_pressed).toIntArray(), leftDrawable)
        btnMonthBack.setImageDrawable(leftSelector)
        
        val rightDrawable = appContext.getDrawable(R.mipmap.btn_arrow_right)?.mutate()
        rightDrawable?.setColorFilter(filter)
        val rightSelector = StateListDrawable()
        rightSelector.addState(arrayOf(android.R.attr.state_pressed).toIntArray(), 
            appContext.getDrawable(R.mipmap.btn_arrow_right))
        rightSelector.addState(arrayOf(-android.R.attr.state_pressed).toIntArray(), rightDrawable)
        btnMonthForward.setImageDrawable(rightSelector)
        
        updateDateText()
        
        // The adapter must exist before refreshPlans runs in onResume and before any day is
        // selected, since both assign adapter.plans.
        adapter = BleSimplePlanAdapter(appContext, ArrayList())
        lvPlan.adapter = adapter
    }

    @Subscribe
    fun dealMessage(msg: EventMsg) {
        // Only events that pass matchesMode with these arguments are handled, and among them only
        // UPDATE_HOME_FRAGMENT reloads the plans.
        if (msg.matchesMode("msg", "multi")) {
            when (msg.action) {
                Action.UPDATE_HOME_FRAGMENT ->{
                    refreshPlans()
                }
                else -> {}
            }
        }
    }

    fun updateSchemeDates(year: Int, month: Int) {
        // today converted to the library Calendar, so each day can be compared with it.
        val todayCal = com.haibin.calendarview.Calendar().apply {
            this.year = today.year
            this.month = today.month
            day = today.date
        }
        
        plansByDate.clear()
        val schemes = HashMap<String, com.haibin.calendarview.Calendar>()
        
        // 0: shown month, 1: previous month, 2: next month (their days shown beside it)
        for (i in 0 until 3) {
            val (curYear, curMonth) = when (i) {
                // Year wrap: for month 1 the previous month is year - 1, month 12; for month 12
                // the next one is year + 1, month 1.
                1 -> if (month == 1) year - 1 to 12 else year to month - 1
                2 -> if (month == 12) year + 1 to 1 else year to month + 1
                else -> year to month
            }
            
            for (day in 1..DeviceNavigator.getMonthDays(curYear, curMonth)) {
                val cal = com.haibin.calendarview.Calendar().apply {
                    this.year = curYear
                    this.month = curMonth
                    this.day = day
                }
                // Days before today are skipped and get no key, so selecting them shows the
                // no-plan hint.
                if (cal >= todayCal) {
                    val date = if (cal == todayCal) today else T4Date(date = cal.day, month = cal.month, year = cal.year)
                    // An open rain-delay date that is on or after this day takes its place when
                    // plans are checked.
                    val activeDate = if (rainDelayDate != null && rainDelayDate!!.isOpen && rainDelayDate!! >= date) {
                        rainDelayDate!!
                    } else {
                        date
                    }
                    // A day gets an entry only when activeDate is that same day, so a day pushed
                    // aside by the rain-delay date gets no marks and no plans.
                    if (activeDate.year == cal.year && activeDate.month == cal.month && activeDate.date == cal.day) {
                        // Only switched-on plans that canExecute on activeDate are kept, copied
                        // into a new list apart from plans.
                        val dayPlans = ArrayList(plans.filter { it.isTakeOn && it.canExecute(activeDate) })
                        // 每个可执行的计划在日历上标记一个点
                        val calForDot = com.haibin.calendarview.Calendar().apply {
                            this.year = curYear
                            this.month = curMonth
                            this.day = day
                        }
                        // One Scheme per plan, so a day with 3 runnable plans gets 3; a day with
                        // none is still stored, with no schemes and an empty list.
                        repeat(dayPlans.size) {
                            val schemeDot = Scheme()
                            calForDot.addScheme(schemeDot)
                        }
                        val dateKey = calForDot.toString()
                        schemes[dateKey] = calForDot
                        val dateKeyForCal = cal.toString()
                        plansByDate[dateKeyForCal] = dayPlans
                    }
                }
            }
        }
        calendarView.setSchemeDate(schemes)
    }
    
    /**
     * Expects exactly 24 hex characters, one byte per month. Missing, other-length or non-hex data
     * gives 100. For example, if characters 4 to 5 are "50", month 3 returns 0x50 = 80.
     */
    fun getSeasonValue(month: Int): Int {
        val param = subDevice?.getSeasonParam(port) ?: ""
        if (param.isEmpty() || param.length != 24) {
            return 100
        }
        return try {
            // 每两个十六进制字符对应一个月的值
            val monthData = ByteArray(param.length / 2)
            for (i in monthData.indices) {
                // Pair i is characters 2i and 2i + 1; for example i = 0 parses characters 0 and 1.
                monthData[i] = (param.substring(i * 2, i * 2 + 2).toInt(16) and 0xFF).toByte()
            }
            // The and 0xFF turns the signed byte back to 0..255: "C8" is stored as -56 and read
            // back as 200. month must be 1 to 12; other values index outside the array, which this
            // catch does not handle.
            monthData[month - 1].toInt() and 0xFF
        } catch (e: NumberFormatException) {
            // Non-hex characters are logged and give the default of 100.
            CommonUtils.logNumberFormatError(e, Logger.instance, logTag)
            100
        }
    }
    
    fun refreshPlans() {
        subDevice = Business.getSubDevice(deviceMid, address)
        if (subDevice == null) {
            // With no sub-device the host activity is finished, and the return stops before the !!
            // uses below.
            getHomGarActivity()?.finish()
            return
        }
        
        // 解析雨天停浇信息
        rainDelayDate = if (subDevice!!.pcode == ProductModel.H.pCode) {
            val portParamStr = subDevice!!.getPortParamByPort(port) ?: ""
            PumpParam.getPumpParam(portParamStr)?.rainDelayDate
        } else {
            // 其他设备：按是否蓝牙设备解析端口参数
            val device = subDevice!!
            val portParamStr = device.getPortParamByPort(port)
            if (Business.isBleDevice(device.pcode, device.modelCode)) {
                ControllerPortParam.getBlePortParam(portParamStr, device, port)?.rainDelayDate
            } else {
                ControllerPortParam.getPortParam(portParamStr)?.rainDelayDate
            }
        }
        
        // A missing plan parameter is passed as an empty string, and a null parse result becomes
        // an empty list.
        plans = PlanBeanNew.getPlansByParam(
            subDevice!!.getPlanParamByPort(port) ?: "",
            port,
            Business.isBleDevice(subDevice!!.pcode, subDevice!!.modelCode)
        ) ?: ArrayList()
        
        // 设置计划类型为 TYPE_PUMP
        if (subDevice!!.pcode == ProductModel.H.pCode) {
            for (plan in plans) {
                plan.type = PlanBeanNew.PlanType.TYPE_PUMP
            }
        }
        
        // Rebuilds marks for the month shown, then reuses the calendar's current selection.
        updateSchemeDates(selectedYear, selectedMonth)
        
        // Looks up the calendar's selected day, which is not always today.
        val todayPlans = plansByDate[calendarView.selectedCalendar.toString()]
        adapter.percent = getSeasonValue(selectedMonth)
        val plansToDisplay = todayPlans ?: ArrayList()
        // As in the select listener, this sorts the cached list inside plansByDate in place.
        plansToDisplay.sortWith(PlanComparator(0))
        adapter.plans = plansToDisplay
        adapter.notifyDataSetChanged()
        
        if (todayPlans == null || todayPlans.isEmpty()) {
            rlNoPlanHint.visibility = View.VISIBLE
        } else {
            lvPlan.smoothScrollToPosition(0)
            rlNoPlanHint.visibility = View.GONE
        }
    }
    
    @SuppressLint("SimpleDateFormat")
    fun updateDateText() {
        // Pads months below 10, so month 3 becomes "03" and the label reads the year followed by
        // ".03".
        val month = if (selectedMonth < 10) "0$selectedMonth" else "$selectedMonth"
        tvDate.text = "$selectedYear.$month"
        
        val calendar = Calendar.getInstance()
        calendar.set(Calendar.YEAR, selectedYear)
        // java.util.Calendar months count from 0, so the 1-based selectedMonth is lowered by one.
        calendar.set(Calendar.MONTH, selectedMonth - 1)
        calendar.set(Calendar.DAY_OF_MONTH, selectedDay)
        // The date pattern comes from the home's dateFormat; when Business.mHome is null, null is
        // passed on.
        tvDetailDate.text = DateFormatter.formatDateTimeOf(
            Business.mHome?.dateFormat,
            calendar.time
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requireArguments throws when no arguments were set, and getInt gives 0 for a missing
        // key, which overrides the field defaults of 1.
        deviceMid = requireArguments().getString("MID", "")
        address = requireArguments().getInt("addr")
        port = requireArguments().getInt("port")
    }
    
    override fun onResume() {
        super.onResume()
        // Texts are applied again on each resume, before refreshPlans reloads the device data.
        setTextFromResult(TextManager.lookup, StringKey.DAY_TODAY, btnToday)
        tvTitle.text = TextManager.lookup.getText(StringKey.CONTROLLER_PLAN_CALENDAR)
        tvPlanList.text = TextManager.lookup.getText(StringKey.IRRIGATION_PLANS)
        tvNoPlanHint.text = TextManager.lookup.getText(StringKey.NO_PLAN_TODAY)
        refreshPlans()
    }
}
