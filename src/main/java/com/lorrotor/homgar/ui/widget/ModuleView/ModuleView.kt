/*
 * Shows a horizontal, page-snapping strip of module icons and a detail panel for the module passed
 * to bindModule. setData replaces the module list it shares with ModuleIconAdapter, hides or shows
 * the view, and sizes the strip to at most five slots of moduleWidth. bindModule inflates a
 * product-specific layout into contentLayout only when the product code changes. It then fills
 * that layout's text views from the main and sub device panels found in Business.deviceList, using
 * buildSpannableText so unit text gets a PercentSpan. A RefreshThread, started in init or on
 * reattach and stopped on detach, posts a message every five seconds that redraws the adapter.
 */
package com.lorrotor.homgar.ui.widget.ModuleView

import android.content.Context
import android.os.Handler
import android.os.Message
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.PagerSnapHelper
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.bean.ModuleBean
import com.lorrotor.homgar.constant.ProductModel
import app.module.icon.AdapterPositionListener
import app.module.icon.ModuleBeanListener
import app.module.icon.ModuleIconAdapter
import app.module.icon.ModuleLayoutListener
import app.module.icon.ModuleScrollListener
import app.module.icon.ScrollNextAction
import app.module.icon.ScrollPreviousAction
import span.PercentSpan
import app.text.DateFormatter
import text.StringKey
import app.text.TextManager
import app.ui.ClickBinder
import java.math.BigDecimal

/**
 * Built only in code: the single constructor passes a null AttributeSet and zero default style, so
 * no XML attributes are read.
 */
class ModuleView(context: Context) : LinearLayout(context, null, 0) {
    lateinit var recyclerView: RecyclerView
    lateinit var leftArrow: ImageView
    lateinit var rightArrow: ImageView
    private lateinit var nameText: TextView
    private lateinit var contentLayout: RelativeLayout
    private lateinit var dividerLine: View

    /**
     * The list currently shown; setData replaces this reference and hands the same list to the
     * adapter, so both always refer to one object.
     */
    @JvmField var modules: ArrayList<ModuleBean> = ArrayList()
    lateinit var adapter: ModuleIconAdapter
    /**
     * Last module passed to bindModule; setTextColor rebinds it, and it stays null until the first
     * bind.
     */
    var currentModule: ModuleBean? = null
    /**
     * Color applied to the name, the divider and every value view of the detail panel; starts as
     * R.color.white in init.
     */
    private var textColor: Int
    /**
     * Product code of the layout now inflated in contentLayout; starting at -1 makes the first
     * bindModule call inflate a layout unless a module's pCode is itself -1.
     */
    private var lastPCode = -1
    @JvmField var hasPendingUpdate = false

    /**
     * Strip width in pixels for five slots, set in init to a multiple of five so that moduleWidth
     * / 5 divides evenly; 0 makes setData leave the width alone.
     */
    private var moduleWidth = 0

    lateinit var layoutManager: LinearLayoutManager

    @JvmField var showValues = true

    /**
     * Polling thread that drives refreshHandler; it is null between a detach and the next attach,
     * which is how onAttachedToWindow knows to start a new one.
     */
    private var refreshThread: RefreshThread? = null

    /**
     * Bound to the looper of the thread that constructs the view; message 1 from RefreshThread
     * redraws every adapter row, and any other what value is ignored.
     */
    private val refreshHandler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            if (msg.what == 1) {
                adapter.notifyDataSetChanged()
            }
        }
    }

    init {
        val wm = getContext().getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val outMetrics = DisplayMetrics()
        wm.defaultDisplay.getMetrics(outMetrics)
        // Takes 85% of the screen width, cuts it into five whole-pixel slots and multiplies back,
        // e.g. 1080 px gives 1080 * 0.85 / 5 = 183.6, truncated to 183, times 5 = 915.
        moduleWidth = (outMetrics.widthPixels * 0.85 / 5).toInt() * 5
        textColor = getContext().getColor(R.color.white)

        // Inflates view_module with this view as parent and attaches it, so the lookups below
        // search that inflated tree.
        LayoutInflater.from(getContext()).inflate(R.layout.view_module, this, true).also {
            recyclerView = it.findViewById(R.id.rvModule)
            leftArrow = it.findViewById(R.id.ivLeft)
            rightArrow = it.findViewById(R.id.ivRight)
            nameText = it.findViewById(R.id.tvName)
            contentLayout = it.findViewById(R.id.contentView)
            dividerLine = it.findViewById(R.id.line)
        }
        val context = getContext()
        // The adapter receives the same modules list instance; setData later swaps both together.
        adapter = ModuleIconAdapter(context, modules)
        layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        recyclerView.layoutManager = layoutManager
        // PagerSnapHelper makes each fling settle on a single item, giving page-like scrolling in
        // the horizontal strip.
        val helper: PagerSnapHelper = PagerSnapHelper()
        helper.attachToRecyclerView(recyclerView)
        recyclerView.adapter = adapter
        // The first refresh thread starts at construction, before the view is attached;
        // onAttachedToWindow only starts another after a detach has cleared this one.
        refreshThread = RefreshThread().also { it.start() }
        leftArrow.setColorFilter(context.getColor(R.color.color_7f8080))
        rightArrow.setColorFilter(context.getColor(R.color.color_7f8080))
        ClickBinder.setOnClick(leftArrow, ScrollPreviousAction(this))
        ClickBinder.setOnClick(rightArrow, ScrollNextAction(this))
        recyclerView.addOnScrollListener(ModuleScrollListener(this))
        recyclerView.viewTreeObserver.addOnGlobalLayoutListener(ModuleLayoutListener(this))
        adapter.positionListener = AdapterPositionListener(this)
        adapter.moduleListener = ModuleBeanListener(this)
    }

    /**
     * Restarts the five-second refresh after a detach; the null check keeps a second thread from
     * starting while the one from init is still held.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (refreshThread == null) {
            refreshThread = RefreshThread().also { it.start() }
        }
    }

    override fun onDetachedFromWindow() {
        // Interrupting sets the thread's own flag and breaks a pending sleep, so run returns
        // without sending another refresh; clearing the reference lets the next attach start a
        // fresh thread.
        refreshThread?.interrupt()
        refreshThread = null
        super.onDetachedFromWindow()
    }

    /**
     * The product code selects both which layout is inflated and which branch below fills it, so
     * the two chains must list the same codes.
     */
    fun bindModule(n: ModuleBean) {
        currentModule = n
        // Header text is the panel's display name followed directly by its linked position name,
        // with no separator.
        nameText.text = StringBuilder().append(n.panel?.getDisplayName(true)).append(n.panel?.linkedPositionName).toString()
        nameText.setTextColor(textColor)
        dividerLine.setBackgroundColor(textColor)
        // Removing the old layout, inflating the new one and recording lastPCode happen as one
        // step under the view's lock, so another bind cannot interleave between them.
        synchronized(this) {
            val previousPCode = lastPCode
            val pCode = n.pCode
            // A bind with the same product code as the last one keeps the inflated layout, and
            // only its contents are rewritten below.
            if (previousPCode != pCode) {
                contentLayout.removeAllViews()
                if (ProductModel.isModuleSupported(n.pCode)) {
                    val pCode = n.pCode
                        // Both temperature-humidity models share one layout, flow meter and rain
                        // gauge share the common layout, both water timers share another, and the
                        // pump has its own; any other code, supported or not, gets the unknown
                        // layout.
                        if (pCode == ProductModel.TEMP_HUMIDITY_SENSOR.pCode || pCode == ProductModel.TEMP_HUMIDITY_SENSOR_2.pCode) {
                            LayoutInflater.from(getContext()).inflate(R.layout.view_module_666x, contentLayout, true)
                        } else if (pCode == ProductModel.FLOW_METER.pCode || pCode == ProductModel.RAIN_GAUGE.pCode) {
                            LayoutInflater.from(getContext()).inflate(R.layout.view_module_common, contentLayout, true)
                        } else if (pCode == ProductModel.WATER_TIMER.pCode || pCode == ProductModel.WATER_TIMER_2.pCode) {
                            LayoutInflater.from(getContext()).inflate(R.layout.view_module_103, contentLayout, true)
                        } else if (pCode == ProductModel.WATER_PUMP.pCode) {
                            LayoutInflater.from(getContext()).inflate(R.layout.view_module_115, contentLayout, true)
                        } else {
                            LayoutInflater.from(getContext()).inflate(R.layout.view_module_unknown, contentLayout, true)
                        }
                    }
                else {
                    LayoutInflater.from(getContext()).inflate(R.layout.view_module_unknown, contentLayout, true)
                }
                // Records the code so the next bind of the same product skips reinflation.
                lastPCode = n.pCode
            }
        }
        // Root of the layout inflated into contentLayout; each findViewById below searches it, so
        // the ids used in a branch must exist in the layout chosen above for that code.
        val childAt = contentLayout.getChildAt(0)
        val mainPanel = Business.getMainDevicePanel(Business.deviceList, n.mid)
        val subPanel = Business.getSubDevicePanel(Business.deviceList, n.mid, n.addr, n.port, 0)
        // Live values are shown only when both the main panel for n.mid and the sub panel for
        // n.addr and n.port exist and report isTakeOn; otherwise the branches show dashes or an
        // offline status.
        val mainOn = mainPanel != null && mainPanel.isTakeOn
        val subOn = subPanel != null && subPanel.isTakeOn
        val bothOn = mainOn && subOn
        if (ProductModel.isModuleSupported(n.pCode)) {
            val pCode = n.pCode
            if (pCode == ProductModel.TEMP_HUMIDITY_SENSOR.pCode || pCode == ProductModel.TEMP_HUMIDITY_SENSOR_2.pCode) {
                val tvVal1 = childAt.findViewById<TextView>(R.id.tvValue1)
                val tvVal2 = childAt.findViewById<TextView>(R.id.tvValue2)
                tvVal1.setTextColor(textColor)
                tvVal2.setTextColor(textColor)
                // temperatureUnit 0 selects the Celsius unit text and any other value Fahrenheit;
                // Business.mHome must be set, since the !! throws on null.
                val unit = if (Business.mHome!!.temperatureUnit == 0) {
                    TextManager.getText(StringKey.UNIT_TEMPERATURE_CELSIUS)
                } else {
                    TextManager.getText(StringKey.UNIT_TEMPERATURE_FAHRENHEIT)
                }
                if (bothOn) {
                    // Fixed readings map to fixed text: 5000 shows --, 32767 shows HH and -32768
                    // shows LL. Other values go through the float's decimal string and round half
                    // up to one place, so 23.45f becomes 23.5 followed by the unit.
                    val s1 = if (subPanel!!.displayTemperature == 5000.0f) "--$unit" else if (subPanel.displayTemperature == 32767.0f) "HH$unit" else if (subPanel.displayTemperature == -32768.0f) "LL$unit" else BigDecimal(subPanel.displayTemperature.toString()).setScale(1, BigDecimal.ROUND_HALF_UP).toString() + unit
                    // A humidity of -1 shows --%; any other value prints as a whole number with a
                    // percent sign.
                    val s2 = if (subPanel.humidity != -1) "${subPanel.humidity}%" else "--%"
                    tvVal1.setText(buildSpannableText(s1), TextView.BufferType.SPANNABLE)
                    tvVal2.setText(buildSpannableText(s2), TextView.BufferType.SPANNABLE)
                } else {
                    tvVal1.setText(buildSpannableText("--" + unit), TextView.BufferType.SPANNABLE)
                    tvVal2.setText(buildSpannableText("--%"), TextView.BufferType.SPANNABLE)
                }
            } else if (pCode == ProductModel.FLOW_METER.pCode) {
                val tvVal1 = childAt.findViewById<TextView>(R.id.tvValue1Title)
                val tvVal2 = childAt.findViewById<TextView>(R.id.tvValue1)
                val tvVal3 = childAt.findViewById<TextView>(R.id.tvValue2Title)
                val tvVal4 = childAt.findViewById<TextView>(R.id.tvValue2)
                tvVal1.setTextColor(textColor)
                tvVal2.setTextColor(textColor)
                tvVal3.setTextColor(textColor)
                tvVal4.setTextColor(textColor)
                // volumeUnit 0 selects litres and any other value gallons; the water timer branch
                // makes the same choice for its last usage.
                val unit = if (Business.mHome!!.volumeUnit == 0) {
                    TextManager.getText(StringKey.UNIT_CAPACITY_L)
                } else {
                    TextManager.getText(StringKey.UNIT_CAPACITY_GAL)
                }
                tvVal1.text = TextManager.getText(StringKey.DEVICE_TODAY_WATER_USAGE)
                tvVal3.text = TextManager.getText(StringKey.COMMON_TOTAL)
                if (bothOn) {
                    // A usage of -1.0 shows dashes; other values print through Float's default
                    // string and are not rounded here.
                    val s1 = if (subPanel!!.todayWaterUsage == -1.0f) "--$unit" else "${subPanel.todayWaterUsage}$unit"
                    val s2 = if (subPanel.totalWaterUsage == -1.0f) "--$unit" else "${subPanel.totalWaterUsage}$unit"
                    tvVal2.setText(buildSpannableText(s1), TextView.BufferType.SPANNABLE)
                    tvVal4.setText(buildSpannableText(s2), TextView.BufferType.SPANNABLE)
                } else {
                    tvVal2.setText(buildSpannableText("--" + unit), TextView.BufferType.SPANNABLE)
                    tvVal4.setText(buildSpannableText("--" + unit), TextView.BufferType.SPANNABLE)
                }
            } else if (pCode == ProductModel.RAIN_GAUGE.pCode) {
                val tvVal1 = childAt.findViewById<TextView>(R.id.tvValue1Title)
                val tvVal2 = childAt.findViewById<TextView>(R.id.tvValue1)
                val tvVal3 = childAt.findViewById<TextView>(R.id.tvValue2Title)
                val tvVal4 = childAt.findViewById<TextView>(R.id.tvValue2)
                tvVal1.setTextColor(textColor)
                tvVal2.setTextColor(textColor)
                tvVal3.setTextColor(textColor)
                tvVal4.setTextColor(textColor)
                tvVal1.text = TextManager.getText(StringKey.DEVICE_24_HOUR_ACCUMULATED)
                tvVal3.text = TextManager.getText(StringKey.DEVICE_7_DAY_ACCUMULATED)
                val unit = if (Business.mHome!!.lengthUnit == 0) {
                    TextManager.getText(StringKey.UNIT_LENGTH_MM)
                } else {
                    TextManager.getText(StringKey.UNIT_LENGTH_INCH)
                }
                if (bothOn) {
                    // Rainfall values are printed as they are, with no check for a special value,
                    // unlike the temperature and flow branches.
                    tvVal2.setText(buildSpannableText("${subPanel!!.oneDayRainfall}$unit"), TextView.BufferType.SPANNABLE)
                    tvVal4.setText(buildSpannableText("${subPanel.sevenDayRainfall}$unit"), TextView.BufferType.SPANNABLE)
                } else {
                    tvVal2.setText(buildSpannableText("--" + unit), TextView.BufferType.SPANNABLE)
                    tvVal4.setText(buildSpannableText("--" + unit), TextView.BufferType.SPANNABLE)
                }
            } else if (pCode == ProductModel.WATER_TIMER.pCode || pCode == ProductModel.WATER_TIMER_2.pCode) {
                val llStatus = childAt.findViewById<LinearLayout>(R.id.llStatus)
                val ivStatus = childAt.findViewById<ImageView>(R.id.ivStatus)
                val tvStatus = childAt.findViewById<TextView>(R.id.tvStatus)
                val llDate = childAt.findViewById<LinearLayout>(R.id.llDate)
                val tvTitle1 = childAt.findViewById<TextView>(R.id.tvValue1Title)
                val tvVal2 = childAt.findViewById<TextView>(R.id.tvValue1)
                val tvDate = childAt.findViewById<TextView>(R.id.tvDate)
                val tvTitle2 = childAt.findViewById<TextView>(R.id.tvValue2Title)
                val tvVal4 = childAt.findViewById<TextView>(R.id.tvValue2)
                ivStatus.setColorFilter(textColor)
                tvStatus.setTextColor(textColor)
                tvTitle1.setTextColor(textColor)
                tvVal2.setTextColor(textColor)
                tvDate.setTextColor(textColor)
                tvTitle2.setTextColor(textColor)
                tvVal4.setTextColor(textColor)
                // Branches are tried in order. A leak or a bat value of 3 wins even when the
                // devices are off. workMode 0 then shows the next plan and workMode 1 or 2 shows
                // watering. Other modes with both devices on leave the status views as they were,
                // and everything else shows offline.
                when {
                    subPanel != null && (subPanel.isWaterLeak || subPanel.bat == 3) -> {
                        llDate.visibility = View.GONE
                        llStatus.visibility = View.VISIBLE
                        ivStatus.visibility = View.GONE
                        // A leak takes priority over bat 3 when both are set, and the status icon
                        // is hidden in this case.
                        if (subPanel.isWaterLeak) {
                            tvStatus.setText(TextManager.getText(StringKey.STATUS_LEAKING))
                        } else if (subPanel.bat == 3) {
                            tvStatus.setText(TextManager.getText(StringKey.STATUS_CAN_NOT_WORK))
                        }
                    }
                    bothOn && subPanel != null && subPanel.workMode == 0 -> {
                        // Expects an id with at least two underscore-separated parts whose second
                        // part is numeric; the first part and that number look up the sub device.
                        val parts = subPanel.id.split("_".toRegex())
                        // A missing sub device or port plan yields an empty string, which leads to
                        // the online branch below.
                        val nextPlanTime = Business.getSubDevice(parts[0], parts[1].toInt())?.getPortNextPlanTime(subPanel.port) ?: ""
                        // Only a 16-character value is parsed, read at fixed positions: year 0-3,
                        // month 5-6, day 8-9, hour 11-12, minute 14-15; the characters between
                        // them are not checked.
                        if (nextPlanTime.isNotEmpty() && nextPlanTime.length == 16) {
                            llDate.visibility = View.VISIBLE
                            llStatus.visibility = View.GONE
                            tvTitle1.text = TextManager.getText(StringKey.NEXT_PLAN_TIME)
                            val year = nextPlanTime.substring(0, 4)
                            val month = nextPlanTime.substring(5, 7)
                            val day = nextPlanTime.substring(8, 10)
                            val hour = nextPlanTime.substring(11, 13)
                            val min = nextPlanTime.substring(14, 16)
                            // The date text is the home's date pattern with its yyyy, MM and dd
                            // tokens replaced by the parsed parts.
                            tvDate.text = DateFormatter.getDateFormat(Business.mHome?.dateFormat).format.replace("yyyy", year).replace(
                                    "MM", month).replace("dd", day)
                            // timeUnit 1 selects 12-hour display: hour 00 shows 12 with the
                            // morning text, 09 stays 09, 12 shows 12 with the afternoon text, and
                            // 13 becomes 01 with the afternoon text. Any other timeUnit keeps the
                            // parsed HH:mm.
                            if (Business.mHome!!.timeUnit == 1) {
                                val hourInt = hour.toInt()
                                val ampm = if (hourInt < 12) TextManager.getText(StringKey.DAY_MORNING) else TextManager.getText(StringKey.DAY_AFTERNOON)
                                val hr = if (hourInt < 12) {
                                    if (hourInt == 0) "12" else if (hourInt >= 10) hourInt.toString() else "0$hourInt"
                                } else if (hourInt == 12) {
                                    "12"
                                } else {
                                    val h = hourInt - 12
                                    if (h < 10) "0$h" else h.toString()
                                }
                                val time12 = "$hr:$min$ampm"
                                tvVal2.setText(buildSpannableText(time12), TextView.BufferType.SPANNABLE)
                            } else {
                                val time24 = "${hour}:$min"
                                tvVal2.setText(buildSpannableText(time24), TextView.BufferType.SPANNABLE)
                            }
                        } else {
                            // With no usable plan time, the sub device is shown as online and idle
                            // instead.
                            llDate.visibility = View.GONE
                            llStatus.visibility = View.VISIBLE
                            ivStatus.visibility = View.VISIBLE
                            ivStatus.setImageResource(R.mipmap.img_subdevice_no_work)
                            tvStatus.setText(TextManager.getText(StringKey.STATUS_ONLINE))
                        }
                    }
                    bothOn && subPanel != null && (subPanel.workMode == 1 || subPanel.workMode == 2) -> {
                        llDate.visibility = View.GONE
                        llStatus.visibility = View.VISIBLE
                        ivStatus.visibility = View.VISIBLE
                        ivStatus.setImageResource(R.mipmap.img_working)
                        tvStatus.setText(TextManager.getText(StringKey.STATUS_WATERING))
                    }
                    bothOn -> {
                        // Other work modes leave the status views unchanged.
                    }
                    else -> {
                        llStatus.visibility = View.VISIBLE
                        llDate.visibility = View.GONE
                        ivStatus.visibility = View.VISIBLE
                        ivStatus.setImageResource(R.mipmap.img_subdevice_off)
                        tvStatus.setText(TextManager.getText(StringKey.STATUS_OFFLINE))
                    }
                }
                // The last water consumption is shown only when both devices are on, with 0 when
                // the value is null; otherwise dashes come before the unit.
                val someNum: Any = if (bothOn) subPanel?.lastWaterCons ?: 0 else "--"
                val unit = if (Business.mHome!!.volumeUnit == 0) {
                    TextManager.getText(StringKey.UNIT_CAPACITY_L)
                } else {
                    TextManager.getText(StringKey.UNIT_CAPACITY_GAL)
                }
                tvVal4.setText(buildSpannableText("${someNum}$unit"), TextView.BufferType.SPANNABLE)
                // Line breaks in the localized title are stripped, keeping it on a single line.
                tvTitle2.text = TextManager.getText(StringKey.DEVICE_LAST_WATER_USAGE).replace("\n", "")
            } else if (pCode == ProductModel.WATER_PUMP.pCode) {
                val llStatus = childAt.findViewById<LinearLayout>(R.id.llStatus)
                val ivStatus = childAt.findViewById<ImageView>(R.id.ivStatus)
                val tvStatus = childAt.findViewById<TextView>(R.id.tvStatus)
                val llDate = childAt.findViewById<LinearLayout>(R.id.llDate)
                val tvTitle = childAt.findViewById<TextView>(R.id.tvValue1Title)
                val tvVal2 = childAt.findViewById<TextView>(R.id.tvValue1)
                val tvDate = childAt.findViewById<TextView>(R.id.tvDate)
                ivStatus.setColorFilter(textColor)
                tvStatus.setTextColor(textColor)
                tvTitle.setTextColor(textColor)
                tvVal2.setTextColor(textColor)
                tvDate.setTextColor(textColor)
                // The pump checks water shortage or bat 3 first. Next, workMode 1 with both
                // devices on shows watering, and devices that are off show offline. Last, both on
                // in workMode 0 shows the next plan. Both on with any other mode leaves the status
                // views unchanged.
                if (subPanel != null && (subPanel.isWaterShortage || subPanel.bat == 3)) {
                    llDate.visibility = View.GONE
                    llStatus.visibility = View.VISIBLE
                    ivStatus.visibility = View.GONE
                    if (subPanel.isWaterShortage) {
                        tvStatus.setText(TextManager.getText(StringKey.STATUS_WATER_SHORTAGE))
                    } else if (subPanel.bat == 3) {
                        tvStatus.setText(TextManager.getText(StringKey.STATUS_CAN_NOT_WORK))
                    }
                } else if (!bothOn || subPanel == null || subPanel.workMode != 0) {
                    if (bothOn && subPanel != null && subPanel.workMode == 1) {
                        llDate.visibility = View.GONE
                        llStatus.visibility = View.VISIBLE
                        ivStatus.visibility = View.VISIBLE
                        ivStatus.setImageResource(R.mipmap.img_working)
                        tvStatus.setText(TextManager.getText(StringKey.STATUS_WATERING))
                    } else if (!bothOn) {
                        llStatus.visibility = View.VISIBLE
                        llDate.visibility = View.GONE
                        ivStatus.visibility = View.VISIBLE
                        ivStatus.setImageResource(R.mipmap.img_subdevice_off)
                        tvStatus.setText(TextManager.getText(StringKey.STATUS_OFFLINE))
                    }
                } else {
                    // Unlike the water timer, this branch leaves llStatus at its previous
                    // visibility while showing both the date row and the online icon.
                    val parts = subPanel.id.split("_".toRegex())
                    val nextPlanTime = Business.getSubDevice(parts[0], parts[1].toInt())?.getPortNextPlanTime(subPanel.port) ?: ""
                    llDate.visibility = View.VISIBLE
                    ivStatus.visibility = View.VISIBLE
                    ivStatus.setImageResource(R.mipmap.img_subdevice_no_work)
                    tvStatus.setText(TextManager.getText(StringKey.STATUS_ONLINE))
                    tvTitle.text = TextManager.getText(StringKey.NEXT_PLAN_TIME)
                    // Uses the same fixed-position parsing and 12/24-hour conversion as the water
                    // timer branch.
                    if (nextPlanTime.isNotEmpty() && nextPlanTime.length == 16) {
                        val year = nextPlanTime.substring(0, 4)
                        val month = nextPlanTime.substring(5, 7)
                        val day = nextPlanTime.substring(8, 10)
                        val hour = nextPlanTime.substring(11, 13)
                        val min = nextPlanTime.substring(14, 16)
                        tvDate.text = DateFormatter.getDateFormat(Business.mHome?.dateFormat).format.replace("yyyy", year).replace("MM", month).replace("dd", day)
                        if (Business.mHome!!.timeUnit == 1) {
                            val hourInt = hour.toInt()
                            val ampm = if (hourInt < 12) TextManager.getText(StringKey.DAY_MORNING) else TextManager.getText(StringKey.DAY_AFTERNOON)
                            val hr = if (hourInt < 12) {
                                if (hourInt == 0) "12" else if (hourInt >= 10) hourInt.toString() else "0$hourInt"
                            } else if (hourInt == 12) {
                                "12"
                            } else {
                                val h = hourInt - 12
                                if (h < 10) "0$h" else h.toString()
                            }
                            val time12 = "$hr:$min$ampm"
                            tvVal2.setText(buildSpannableText(time12), TextView.BufferType.SPANNABLE)
                        } else {
                            val time24 = "${hour}:$min"
                            tvVal2.setText(buildSpannableText(time24), TextView.BufferType.SPANNABLE)
                        }
                    } else {
                        // Without a 16-character plan time, the value shows the DEVICE_BAT_NONE
                        // text and the date is cleared.
                        tvVal2.text = TextManager.getText(StringKey.DEVICE_BAT_NONE)
                        tvDate.text = ""
                    }
                }
            }
        } else {
            // Unsupported products only get recolored; no values are written into the unknown
            // layout.
            val tvVal1 = childAt.findViewById<TextView>(R.id.tvValue1)
            val tvVal2 = childAt.findViewById<TextView>(R.id.tvValue2)
            tvVal1.setTextColor(textColor)
            tvVal2.setTextColor(textColor)
        }
    }

    /**
     * Replaces the shown list, hides the view when the list becomes empty and shows it again once
     * the list has items, then resizes the strip.
     */
    fun setData(list: ArrayList<ModuleBean>) {
        modules = list
        if (visibility == VISIBLE && modules.isEmpty()) {
            visibility = GONE
        } else if (visibility == GONE && !modules.isEmpty()) {
            visibility = VISIBLE
        }
        adapter.modules = modules
        if (modules.isNotEmpty()) {
            // Keeps the adapter's selected and previous positions within the new list, e.g. a
            // selection of 4 drops to 2 for three modules; with an empty list both are left as
            // they were.
            if (adapter.selectedPosition > modules.size - 1) {
                adapter.selectedPosition = modules.size - 1
            }
            if (adapter.previousPosition > modules.size - 1) {
                adapter.previousPosition = modules.size - 1
            }
        }
        adapter.notifyDataSetChanged()
        val width = modules.size
        // Fewer than five modules narrow the strip to that many slots, e.g. 3 modules with
        // moduleWidth 915 give 915 / 5 * 3 = 549 px. Five or more, or none, use the full five-slot
        // width, and a moduleWidth of 0 skips resizing.
        if (moduleWidth != 0) {
            if (width < 5 && width != 0) {
                recyclerView.layoutParams.also {
                    it.width = moduleWidth / 5 * width
                    // Reassigning the layout params makes the RecyclerView request a new layout
                    // with the changed width.
                    recyclerView.layoutParams = it
                }
            } else {
                recyclerView.layoutParams.also {
                    it.width = moduleWidth
                    recyclerView.layoutParams = it
                }
            }
        }
    }

    /**
     * Stores the new color and rebinds the current module, so the header, divider and panel views
     * pick it up; before any bind only the stored value changes.
     */
    fun setTextColor(k: Int) {
        textColor = k
        currentModule?.also {
            bindModule(it)
        }
    }

    // Number characters are masked with '@'; every remaining run (the unit text) gets a PercentSpan.
    fun buildSpannableText(text: String): SpannableStringBuilder {
        // The builder keeps the original text while tc becomes a masked copy. Each pattern is
        // replaced by as many '@' as it has characters, so indices in tc line up with the builder.
        val clue = SpannableStringBuilder()
        // HH and LL are masked only as pairs, so a single H or L in a unit stays unmasked and gets
        // the span.
        val arr = arrayOf("0", "1", "2", "3", "4", "5", "6", "7", "8", "9", ".", "-", "HH", "LL", ":")
        var tc = text
        clue.append(tc)
        for (ii in 0 until arr.size) {
            var replace = ""
            for (jj in 0 until arr[ii].length) {
                replace += '@'
            }
            tc = tc.replace(arr[ii], replace)
        }
        // Scans tc for runs of non-'@' characters and spans each run in the builder: 23.5°C masks
        // to @@@@°C, and the span covers °C from index 4 up to 6; --% spans only the %.
        var i = 0
        while (i < tc.length) {
            if (tc[i] != '@') {
                // i moves past the first non-'@' character before j scans forward, which is why
                // the span starts at i - 1.
                var j = ++i
                while (j < tc.length) {
                    if (tc[j] == '@') break
                    ++j
                }
                clue.setSpan(PercentSpan(), i - 1, j, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                i = j
            } else ++i
        }
        return clue
    }

    // Asks the handler to refresh the adapter every five seconds until interrupted.
    inner class RefreshThread : Thread() {

        /**
         * Set by interrupt and by a caught InterruptedException; it is checked before each sleep,
         * so the loop stops even when the interrupt arrives between sleeps.
         */
        private var interrupted = false

        override fun interrupt() {
            super.interrupt()
            this.interrupted = true
        }

        /**
         * Sleeps five seconds, then posts message 1 to refreshHandler, and repeats until the flag
         * is set or a sleep is interrupted; the first refresh comes five seconds after start.
         */
        override fun run() {
            while (true) {
                if (interrupted || this.interrupted) {
                    return
                }
                try {
                    sleep(5000L)
                    refreshHandler.sendEmptyMessage(1)
                } catch (e: InterruptedException) {
                    this.interrupted = true
                    return
                }
            }
        }
    }

    companion object {
        const val DEFAULT_INDEX = 0
    }
}
