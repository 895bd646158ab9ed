/*
 * Shows plans, timers, alarms and multi-zone plans in one RecyclerView, with a section row opening
 * each run of entries that share a device and port. buildPlanItems walks the incoming AllPlanBean
 * list once. It inserts a section bean before each new group and tags every row with an integer
 * view type, which getItemViewType returns and onCreateViewHolder maps to one of six holder
 * classes. onBindViewHolder fills each holder from its bean plus global Business state such as
 * units, time format, language and the device list, and creates fresh click and touch handlers
 * that receive this adapter. updateData replaces items and selectionMode together and forces a
 * full rebind.
 */
package app.ui.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.StateListDrawable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ImageSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.text.DateFormatter
import text.StringKey
import app.text.TextManager
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.bean.AlarmBean
import com.lorrotor.homgar.bean.AllPlanBean
import com.lorrotor.homgar.bean.ControllerPortParam
import com.lorrotor.homgar.bean.MultiZonePlanBean
import com.lorrotor.homgar.bean.PlanBeanNew
import com.lorrotor.homgar.bean.PumpParam
import com.lorrotor.homgar.bean.T4Date
import com.lorrotor.homgar.bean.TimerBean
import com.lorrotor.homgar.constant.ProductModel
import com.lorrotor.homgar.utils.GlobalModelUtils
import app.ui.ClickBinder
import app.text.DateUtils
import adapter.ActionTouchListener
import java.math.BigDecimal
import java.util.ArrayList
import java.util.Calendar
import kotlin.math.floor

/**
 * plans is a plain constructor parameter used only by init, so the adapter keeps no reference to
 * it; later changes to that list are not shown until updateData is called with it.
 */
class PlanListAdapter(val context: Context, plans: ArrayList<AllPlanBean>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Callback slots for the owning screen; the click actions and touch listeners created in
     * onBindViewHolder are handed the adapter itself, not these fields.
     */
    var clickListener: PlanClickListener? = null
    var actionListener: PlanActionListener? = null
    /**
     * Both colours are resolved once at construction from the context's resources. Bind code
     * applies activeTextColor to rows whose entry is switched on and inactiveTextColor to rows
     * switched off.
     */
    val activeTextColor = context.resources.getColor(R.color.country_item_gray)
    val inactiveTextColor = context.resources.getColor(R.color.text_delay_gray)
    /**
     * Flat row list produced by buildPlanItems, including the inserted section rows. Every
     * position the RecyclerView asks about indexes into it, so it must only be replaced together
     * with a notify call, as updateData does.
     */
    var items: ArrayList<PlanItem>
    /**
     * Read only by alarm rows, where it decides whether the chevron is visible; updateData changes
     * it in the same call that triggers the full rebind, so the new value is applied at once.
     */
    var selectionMode = false

    /**
     * Builds the rows before the RecyclerView first asks for getItemCount, so the adapter is
     * usable right after construction.
     */
    init {
        items = buildPlanItems(plans)
    }

    /* Interfaces */

    interface PlanClickListener {
        /**
         * Selection callbacks, one per bean class that can appear as a row.
         */
        fun onPlanSelected(plan: PlanBeanNew)
        fun onTimerSelected(bean: TimerBean)
        fun onAlarmSelected(bean: AlarmBean)
        fun onMultiZoneSelected(bean: MultiZonePlanBean)
    }

    /**
     * Action callbacks for switching an entry on or off and for opening or editing it; plans and
     * multi-zone plans also report the checked flag on toggle.
     */
    interface PlanActionListener {
        fun onPlanToggled(plan: PlanBeanNew, checked: Boolean)
        fun onPlanClicked(plan: PlanBeanNew)
        fun onPlanEdited(plan: PlanBeanNew)
        fun onTimerClicked(bean: TimerBean)
        fun onMultiZoneToggled(bean: MultiZonePlanBean, checked: Boolean)
        fun onMultiZoneClicked(bean: MultiZonePlanBean)
        fun onAlarmClicked(bean: AlarmBean)
    }

    /* Data Model */

    class PlanItem(var bean: AllPlanBean, var type: Int)

    /* Update Methods */

    // Inserts a title item ahead of each new device/port group
    fun buildPlanItems(list: ArrayList<AllPlanBean>): ArrayList<PlanItem> {
        /**
         * Works on a copy because section beans are inserted into it during the loop; the caller's
         * list is left unchanged.
         */
        val temp = ArrayList(list)
        val result = ArrayList<PlanItem>()
        /**
         * Group key of the last section emitted; the first bean whose mid, addr and port differ
         * from these starting values opens the first section.
         */
        var oldMid = ""
        var oldAddr = 1
        var oldPort = 1
        var i = 0
        /**
         * temp.size is read on each pass because every inserted section bean lengthens the list by
         * one.
         */
        while (i < temp.size) {
            // The index is advanced before any insertion, so after a section bean is inserted at
            // currentIndex the original bean sits at i and is visited again on the next pass.
            val currentIndex = i++
            val b = temp[currentIndex].data
            // dataType decides the cast: 2 timer, 3 alarm, 4 multi-zone, anything else
            // PlanBeanNew. If the stored object is of a different class than its dataType implies,
            // the cast throws ClassCastException.
            val data = when(temp[currentIndex].dataType) {
                2 -> b as TimerBean
                3 -> b as AlarmBean
                4 -> b as MultiZonePlanBean
                else -> b as PlanBeanNew
            }
            if(data is PlanBeanNew) {
                // Same device and port as the current section, so this bean becomes an ordinary
                // row instead of opening a new section.
                if(data.mid == oldMid && data.addr == oldAddr && data.port == oldPort) {
                    // dataType 5 becomes view type 16, bound by LocalPlanHolder; every other plan
                    // becomes 15, which onCreateViewHolder sends to PlanHolder through its else
                    // branch.
                    if(temp[currentIndex].dataType == 5) result.add(PlanItem(temp[currentIndex], 16))
                    else result.add(PlanItem(temp[currentIndex], 15))
                } else {
                    // The section row carries a fresh PlanBeanNew holding only the group key and
                    // iotId, wrapped with dataType 1.
                    val bean = AllPlanBean(PlanBeanNew(port = data.port).apply { mid = data.mid; addr = data.addr; iotId = data.iotId }, 1)
                    // Inserting ahead of the current bean is what makes the loop revisit it: temp
                    // [P(m,1,1)] becomes [S, P], result gets S, and on the next pass P matches the
                    // new key and is added as type 15.
                    temp.add(currentIndex, bean)
                    // addr 0 gives a type 5 section, bound from the main device's parameters; any
                    // other address gives a type 0 section bound from the sub-device.
                    if(data.addr == 0) result.add(PlanItem(bean, 5))
                    else result.add(PlanItem(bean, 0))
                    oldMid = data.mid
                    oldAddr = data.addr
                    oldPort = data.port
                }
            } else if(data is TimerBean) {
                // Timers group by the same three-part key; their rows get 12 and their section
                // gets 1.
                if(data.mid == oldMid && data.addr == oldAddr && data.port == oldPort) result.add(PlanItem(temp[currentIndex], 12))
                else {
                    val bean = AllPlanBean(TimerBean().apply { port = data.port; mid = data.mid; addr = data.addr; iotId = data.iotId }, 2)
                    temp.add(currentIndex, bean)
                    result.add(PlanItem(bean, 1))
                    oldMid = data.mid
                    oldAddr = data.addr
                    oldPort = data.port
                }
            } else if(data is AlarmBean) {
                // Alarms carry no port in the key: the comparison and the stored oldPort both use
                // 1, so all alarms of one mid and addr share a section. Rows get 13, the section
                // 2.
                if(data.mid == oldMid && data.addr == oldAddr && 1 == oldPort) {
                    result.add(PlanItem(temp[currentIndex], 13))
                } else {
                    val bean = AllPlanBean(AlarmBean().apply { mid = data.mid; addr = data.addr; iotId = data.iotId }, 3)
                    temp.add(currentIndex, bean)
                    result.add(PlanItem(bean, 2))
                    oldMid = data.mid
                    oldAddr = data.addr
                    oldPort = 1
                }
            } else if(data is MultiZonePlanBean) {
                // Multi-zone plans are keyed like alarms, with port fixed at 1; rows get 14 and
                // the section 4.
                if(data.mid == oldMid && data.addr == oldAddr && 1 == oldPort) {
                    result.add(PlanItem(temp[currentIndex], 14))
                } else {
                    val bean = AllPlanBean(MultiZonePlanBean().apply { mid = data.mid; addr = data.addr; iotId = data.iotId }, 4)
                    temp.add(currentIndex, bean)
                    result.add(PlanItem(bean, 4))
                    oldMid = data.mid
                    oldAddr = data.addr
                    oldPort = 1
                }
            }
        }
        /**
         * For [P(m,1,1), P(m,1,1), P(m,1,2)] the result is [section 0, 15, 15, section 0, 15].
         * Only adjacent entries merge: a key that reappears after another group opens a second
         * section. An empty input gives an empty list.
         */
        return result
    }

    /**
     * Replaces the whole row list and the selection flag; buildPlanItems copies the caller's list,
     * so the caller may keep using it.
     */
    fun updateData(plans: ArrayList<AllPlanBean>, isSelectionMode: Boolean) {
        selectionMode = isSelectionMode
        items = buildPlanItems(plans)
        // Every row is rebound and no item animations run, because no finer-grained change is
        // reported.
        notifyDataSetChanged()
    }

    /* Adapter Implementation */

    override fun getItemViewType(position: Int): Int {
        // Returns the code assigned in buildPlanItems; onCreateViewHolder must handle every code
        // produced there.
        return items[position].type
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Section types 0, 1, 2, 4 and 5 share one layout and holder; which parts of it are shown is
     * decided later in onBindViewHolder by item.type.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(context)
        return when(viewType) {
            0, 1, 2, 4, 5 -> SectionHolder(inflater.inflate(R.layout.item_all_plan_section, parent, false))
            16 -> LocalPlanHolder(inflater.inflate(R.layout.item_local_plan, parent, false))
            // MultiZoneHolder reuses the plan row layout, and every code not listed, including 15,
            // falls through to PlanHolder.
            11 -> PlanHolder(inflater.inflate(R.layout.item_all_plan, parent, false))
            12 -> TimerHolder(inflater.inflate(R.layout.item_all_timer, parent, false))
            13 -> AlarmHolder(inflater.inflate(R.layout.item_all_alarm, parent, false))
            14 -> MultiZoneHolder(inflater.inflate(R.layout.item_all_plan, parent, false))
            else -> PlanHolder(inflater.inflate(R.layout.item_all_plan, parent, false))
        }
    }

    /**
     * Checkbox presses are handled by touch listeners, which is what this lint check reports.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Reads the row through the holder's absolute adapter position instead of the position
        // argument.
        val item = items[holder.getAbsoluteAdapterPosition()]
        val bean = item.bean.data
        // A negated state attribute in a StateListDrawable state set means that state must be
        // absent. These four values build the checked or unchecked by enabled or disabled
        // combinations used for every checkbox background below.
        val disableEnableColor = -android.R.attr.state_enabled
        val checkedColor = android.R.attr.state_checked
        val enableColor = android.R.attr.state_enabled
        val disableCheckColor = -android.R.attr.state_checked
        // A SectionHolder is bound per section type. Each branch sets rainDelayLayout visibility
        // itself because holders are recycled across section types.
        if(holder is SectionHolder) {
            // Sub-device plan section: shows the sub-device name and the port's rain delay end
            // time, decoded from its stored port parameters.
            if(item.type == 0) {
                val plan = bean as PlanBeanNew
                val sh = holder
                sh.rainDelayLayout.visibility = View.VISIBLE
                // The sub-device feeds the parameter decoding below; the panel lookup only
                // supplies the display name, which stays null when no panel matches.
                val subDevice = Business.getSubDevice(plan.mid, plan.addr)
                val device = Business.getSubDevicePanel(Business.deviceList, plan.mid, plan.addr, plan.port, 1)
                sh.nameView.text = device?.getDisplayName(true)
                sh.delayedView.text = TextManager.getText(StringKey.IRRIGATION_DELAY)
                sh.delayUntilView.text = TextManager.getText(StringKey.COMMON_END_TIME)
                val t = subDevice?.pcode
                var portParam: Any? = null
                // Chooses the decoder by product code. Wired controllers, BLE controllers and
                // pumps each have their own parser, and any other or unknown code falls back to
                // the plain controller parser. A missing port string is passed as an empty string.
                if(t == ProductModel.controllerModel().pCode || t == ProductModel.altControllerModel().pCode) {
                    val controlByte = subDevice!!.getPortParamByPort(plan.port)
                    portParam = ControllerPortParam.getPortParam(controlByte ?: "")
                } else if(t == ProductModel.bleControllerModel().pCode || t == ProductModel.altBleControllerModel().pCode) {
                    val controlByte = subDevice!!.getPortParamByPort(plan.port)
                    portParam = ControllerPortParam.getBlePortParam(controlByte ?: "", subDevice, plan.port)
                } else if(t == ProductModel.pumpModel().pCode) {
                    val controlByte = subDevice!!.getPortParamByPort(plan.port)
                    portParam = PumpParam.getPumpPortParam(controlByte ?: "", subDevice.modelCode, 1)
                } else {
                    val controlByte = subDevice?.getPortParamByPort(plan.port)
                    portParam = ControllerPortParam.getPortParam(controlByte ?: "")
                }
                // Both parameter classes expose the same rainDelayDate fields. A null result shows
                // the delay as off with the time hidden; any other class leaves isOpen false and
                // gives the same display.
                if(portParam != null) {
                    var isOpen = false
                    var year = 0
                    var mon = 0
                    var day = 0
                    var hour = 0
                    var min = 0
                    if(portParam is ControllerPortParam) {
                        isOpen = portParam.rainDelayDate.isOpen
                        year = portParam.rainDelayDate.year
                        mon = portParam.rainDelayDate.month
                        day = portParam.rainDelayDate.date
                        hour = portParam.rainDelayDate.hour
                        min = portParam.rainDelayDate.minute
                    } else if(portParam is PumpParam) {
                        isOpen = portParam.rainDelayDate.isOpen
                        year = portParam.rainDelayDate.year
                        mon = portParam.rainDelayDate.month
                        day = portParam.rainDelayDate.date
                        hour = portParam.rainDelayDate.hour
                        min = portParam.rainDelayDate.minute
                    }
                    sh.delayCheckBox.setChecked(isOpen)
                    if(isOpen) {
                        sh.delayTimeLayout.visibility = View.VISIBLE
                        val c = Calendar.getInstance()
                        c.set(Calendar.YEAR, year)
                        // The decoded month is 1-based while Calendar.MONTH is 0-based, so a
                        // stored 3 becomes Calendar.MARCH. Seconds and milliseconds keep the
                        // current time's values but are not part of the displayed text.
                        c.set(Calendar.MONTH, mon - 1)
                        c.set(Calendar.DAY_OF_MONTH, day)
                        c.set(Calendar.HOUR_OF_DAY, hour)
                        c.set(Calendar.MINUTE, min)
                        // timeUnit 1 selects a 12-hour clock, and languageBean.isApmStart decides
                        // whether the AM/PM marker precedes or follows the digits. When mHome is
                        // null the 24-hour pattern is used.
                        var timePattern = " HH:mm"
                        if(Business.mHome?.timeUnit == 1) {
                            timePattern = if(Business.languageBean.isApmStart) {
                                " a hh:mm"
                            } else {
                                " hh:mm a"
                            }
                        }
                        // The date pattern comes from the home's dateFormat setting and is
                        // combined with the time pattern by DateFormatter.
                        sh.timeView.text = DateFormatter.formatDatePattern(DateFormatter.getDateFormat(Business.mHome?.dateFormat).format, timePattern, c.time)
                    } else sh.delayTimeLayout.visibility = View.INVISIBLE
                } else {
                    // No decodable parameters: the delay is shown as off.
                    sh.delayCheckBox.setChecked(false)
                    sh.delayTimeLayout.visibility = View.INVISIBLE
                }
                // Bound again on every bind so a recycled holder never keeps the previous
                // section's bean.
                ClickBinder.bind(sh.chevronView, PlanOpenClickAction(bean, subDevice, this))
                // Rebuilt on each bind; a StateListDrawable uses the first state set that matches,
                // giving four images for checked or not and enabled or not.
                val stateListDrawable2 = StateListDrawable()
                stateListDrawable2.addState(arrayOf(disableCheckColor, enableColor).toIntArray(), context.getDrawable(R.drawable.img_plan_check_off))
                stateListDrawable2.addState(arrayOf(checkedColor, enableColor).toIntArray(), context.getDrawable(R.drawable.img_plan_check_on))
                stateListDrawable2.addState(arrayOf(disableCheckColor, disableEnableColor).toIntArray(), context.getDrawable(R.drawable.img_plan_check_off_disable))
                stateListDrawable2.addState(arrayOf(checkedColor, disableEnableColor).toIntArray(), context.getDrawable(R.drawable.img_plan_check_on_disable))
                sh.delayCheckBox.background = stateListDrawable2
                // The listener receives the holder, this adapter and the section bean, so it acts
                // on the row that was just bound.
                sh.delayCheckBox.setOnTouchListener(PlanToggleTouchListener(holder, this, bean))
            } else if(item.type == 5) {
                // Main-device section (addr 0): parameters come from the main device rather than
                // from a sub-device.
                val plan = bean as PlanBeanNew
                val sh = holder
                sh.rainDelayLayout.visibility = View.VISIBLE
                var isOpen = false
                var year = 0
                var mon = 0
                var day = 0
                var hour = 0
                var min = 0
                val mainDevice = Business.getMainDevice(plan.mid)
                val device = Business.getMainDevicePanel(Business.deviceList, plan.mid, 1)
                sh.nameView.text = device?.getDisplayName(true)
                sh.delayedView.text = TextManager.getText(StringKey.IRRIGATION_DELAY)
                sh.delayUntilView.text = TextManager.getText(StringKey.COMMON_END_TIME)
                val t = mainDevice?.modelCode
                val controlByte = mainDevice?.getPortParamByPort(plan.port)
                // Anything other than the main pump model, including a device that is not found,
                // is decoded with getDpParam using the model code or 0. The pump path passes
                // plan.port as its last argument, whereas the sub-device pump path above passes 1.
                val portParam: Any? = if(t == null || t != ProductModel.mainPumpModel().modelCode) ControllerPortParam.getDpParam(controlByte ?: "", mainDevice?.modelCode ?: 0, 1) else PumpParam.getPumpPortParam(controlByte ?: "", mainDevice!!.modelCode, plan.port)
                if(portParam != null) {
                    if(portParam is ControllerPortParam) {
                        isOpen = portParam.rainDelayDate.isOpen
                        year = portParam.rainDelayDate.year
                        mon = portParam.rainDelayDate.month
                        day = portParam.rainDelayDate.date
                        hour = portParam.rainDelayDate.hour
                        min = portParam.rainDelayDate.minute
                    } else if(portParam is PumpParam) {
                        isOpen = portParam.rainDelayDate.isOpen
                        year = portParam.rainDelayDate.year
                        mon = portParam.rainDelayDate.month
                        day = portParam.rainDelayDate.date
                        hour = portParam.rainDelayDate.hour
                        min = portParam.rainDelayDate.minute
                    }
                    sh.delayCheckBox.setChecked(isOpen)
                    if(isOpen) {
                        sh.delayTimeLayout.visibility = View.VISIBLE
                        val c = Calendar.getInstance()
                        c.set(Calendar.YEAR, year)
                        c.set(Calendar.MONTH, mon - 1)
                        c.set(Calendar.DAY_OF_MONTH, day)
                        c.set(Calendar.HOUR_OF_DAY, hour)
                        c.set(Calendar.MINUTE, min)
                        var timePattern = " HH:mm"
                        if(Business.mHome?.timeUnit == 1) {
                            timePattern = if(Business.languageBean.isApmStart) {
                                " a hh:mm"
                            } else {
                                " hh:mm a"
                            }
                        }
                        sh.timeView.text = DateFormatter.formatDatePattern(DateFormatter.getDateFormat(Business.mHome?.dateFormat).format, timePattern, c.time)
                    } else sh.delayTimeLayout.visibility = View.INVISIBLE
                } else {
                    sh.delayCheckBox.setChecked(false)
                    sh.delayTimeLayout.visibility = View.INVISIBLE
                }
                // Uses the list-opening action rather than the per-device action bound for
                // sub-device sections.
                ClickBinder.bind(sh.chevronView, PlanListOpenClickAction(bean, this))
                val stateListDrawable2 = StateListDrawable()
                stateListDrawable2.addState(arrayOf(disableCheckColor, enableColor).toIntArray(), context.getDrawable(R.drawable.img_plan_check_off))
                stateListDrawable2.addState(arrayOf(checkedColor, enableColor).toIntArray(), context.getDrawable(R.drawable.img_plan_check_on))
                stateListDrawable2.addState(arrayOf(disableCheckColor, disableEnableColor).toIntArray(), context.getDrawable(R.drawable.img_plan_check_off_disable))
                stateListDrawable2.addState(arrayOf(checkedColor, disableEnableColor).toIntArray(), context.getDrawable(R.drawable.img_plan_check_on_disable))
                sh.delayCheckBox.background = stateListDrawable2
                // Uses the shared ActionTouchListener with 2 as its last argument instead of a
                // section-specific listener class.
                sh.delayCheckBox.setOnTouchListener(ActionTouchListener(holder, this, bean, 2))
            } else if(item.type == 1) {
                // Timer section: only the device name, with the rain delay area removed.
                val timer = bean as TimerBean
                val sh = holder
                // GONE rather than INVISIBLE, so the section collapses to the name row alone.
                sh.rainDelayLayout.visibility = View.GONE
                val device = Business.getSubDevicePanel(Business.deviceList, timer.mid, timer.addr, timer.port, 1)
                sh.nameView.text = device?.getDisplayName(true)
                ClickBinder.bind(sh.chevronView, TimerOpenClickAction(bean, this))
            } else if(item.type == 2) {
                val timer = bean as AlarmBean
                val sh = holder
                sh.rainDelayLayout.visibility = View.GONE
                // Alarms have no port, so the panel lookup uses port 1, matching how
                // buildPlanItems grouped them.
                val device = Business.getSubDevicePanel(Business.deviceList, timer.mid, timer.addr, 1, 1)
                sh.nameView.text = device?.getDisplayName(true)
                ClickBinder.bind(sh.chevronView, AlarmOpenClickAction(bean, this))
            } else if(item.type == 4) {
                // Multi-zone section: the delay end time is read directly from the sub-device
                // instead of being decoded from a port parameter string.
                val multiZone = bean as MultiZonePlanBean
                val sh = holder
                sh.rainDelayLayout.visibility = View.VISIBLE
                val subDevice = Business.getSubDevice(multiZone.mid, multiZone.addr)
                val device = Business.getSubDevicePanel(Business.deviceList, multiZone.mid, multiZone.addr, 1, 1)
                // Uses the panel's name field directly rather than getDisplayName.
                sh.nameView.text = device?.name
                sh.delayedView.text = TextManager.getText(StringKey.IRRIGATION_DELAY)
                sh.delayUntilView.text = TextManager.getText(StringKey.COMMON_END_TIME)
                // A null result, including when the sub-device is not found, shows the delay as
                // off.
                val rainDate = subDevice?.get801RainByPass()
                var isOpen = false
                if(rainDate != null) {
                    val year = rainDate.year
                    val month = rainDate.month
                    val day = rainDate.date
                    val hour = rainDate.hour
                    val minute = rainDate.minute
                    val emptyDate = T4Date()
                    // The delay counts as active only when the stored end time differs from a
                    // default T4Date and still lies after the current time; both comparisons go
                    // through getParamByDate.
                    if(
                        rainDate.getParamByDate() != emptyDate.getParamByDate() &&
                        T4Date.getT4DateCurrentTime().getParamByDate() < rainDate.getParamByDate()
                    ) isOpen = true
                    sh.delayCheckBox.setChecked(isOpen)
                    if(isOpen) {
                        sh.delayTimeLayout.visibility = View.VISIBLE
                        val c = Calendar.getInstance()
                        c.set(Calendar.YEAR, year)
                        c.set(Calendar.MONTH, month - 1)
                        c.set(Calendar.DAY_OF_MONTH, day)
                        c.set(Calendar.HOUR_OF_DAY, hour)
                        c.set(Calendar.MINUTE, minute)
                        var timePattern = " HH:mm"
                        if(Business.mHome?.timeUnit == 1) {
                            timePattern = if(Business.languageBean.isApmStart) {
                                " a hh:mm"
                            } else {
                                " hh:mm a"
                            }
                        }
                        sh.timeView.text = DateFormatter.formatDatePattern(DateFormatter.getDateFormat(Business.mHome?.dateFormat).format, timePattern, c.time)
                    } else sh.delayTimeLayout.visibility = View.INVISIBLE
                } else {
                    sh.delayCheckBox.setChecked(false)
                    sh.delayTimeLayout.visibility = View.INVISIBLE
                }
                // Multi-zone sections get their own open action and, below, their own toggle
                // listener, with the same four-state checkbox images as the other sections.
                ClickBinder.bind(sh.chevronView, MultiZonePlanListOpenClickAction(bean, this))
                val stateListDrawable = StateListDrawable()
                stateListDrawable.addState(arrayOf(disableCheckColor, enableColor).toIntArray(), context.getDrawable(R.drawable.img_plan_check_off))
                stateListDrawable.addState(arrayOf(checkedColor, enableColor).toIntArray(), context.getDrawable(R.drawable.img_plan_check_on))
                stateListDrawable.addState(arrayOf(disableCheckColor, disableEnableColor).toIntArray(), context.getDrawable(R.drawable.img_plan_check_off_disable))
                stateListDrawable.addState(arrayOf(checkedColor, disableEnableColor).toIntArray(), context.getDrawable(R.drawable.img_plan_check_on_disable))
                sh.delayCheckBox.background = stateListDrawable
                sh.delayCheckBox.setOnTouchListener(MultiZonePlanToggleTouchListener(holder, this, bean))
            }
        } else if(holder is PlanHolder) {
            // Cloud plan row, used for type 15 and any other code onCreateViewHolder does not
            // list.
            val plan = bean as PlanBeanNew
            val ph = holder
            // The first plan of a group (planIndex 0) sits directly under its section, so its
            // divider is hidden.
            if(plan.planIndex == 0) ph.dividerView.visibility = View.GONE else ph.dividerView.visibility = View.VISIBLE
            var timerDelim = ": "
            // The zh-CN language uses the full-width colon after labels.
            if(Business.language == "zh-CN") timerDelim = "："
            val mainDevice = Business.getMainDevice(plan.mid)
            val device = Business.getSubDevice(plan.mid, plan.addr)
            // Main pump plans, and devices whose model has a panelId equal to the panel149 model
            // code, use positionName149. The model lookup is done with code 0 when the sub-device
            // is missing.
            if(mainDevice != null && mainDevice.modelCode == ProductModel.mainPumpModel().modelCode) {
                ph.positionView.text = plan.positionName149
            } else {
                if((GlobalModelUtils.findModelByModelCode(device?.modelCode ?: 0))?.panelId == ProductModel.panel149Model().modelCode.toString()) {
                    ph.positionView.text = plan.positionName149
                } else ph.positionView.text = plan.getPositionName()
            }
            ph.timeTitleView.text = TextManager.getText(StringKey.COMMON_START_TIME) + timerDelim
            // Water-usage plans show a volume; every other control mode shows a duration string.
            if(plan.planControlMode == PlanBeanNew.PlanControlMode.MODE_WATER_USAGE) {
                ph.valueTitleView.text = TextManager.getText(StringKey.COMMON_WATER_CONSUMPTION) + timerDelim
                // volumeUnit 0 means litres; any other value, and a null mHome, selects gallons.
                val waterUnitStr = if(Business.mHome?.volumeUnit == 0) {
                    TextManager.getText(StringKey.UNIT_CAPACITY_L)
                } else TextManager.getText(StringKey.UNIT_CAPACITY_GAL)
                var waterValueFloat: Float
                if(Business.mHome?.volumeUnit == 0) {
                    waterValueFloat = plan.tempWaterVolume
                } else {
                    // Litres become gallons at 0.2642, rounded half-up to one decimal through the
                    // float's string form. 10 L gives 2.642, shown as 2.6; 6000 L gives 1585.2,
                    // then capped to 1585.
                    val bg = BigDecimal((plan.tempWaterVolume * 0.2642f).toString())
                    waterValueFloat = bg.setScale(1, BigDecimal.ROUND_HALF_UP).toFloat()
                    if(waterValueFloat > 1585f) waterValueFloat = 1585f
                }
                // Whole values drop their fraction, so 264.0 prints as 264 followed by the unit.
                // Other values are rounded again to one decimal, so 2.6 prints as 2.6.
                ph.valueView.text = if(waterValueFloat == floor(waterValueFloat)) {
                    val builder = StringBuilder()
                    builder.append(waterValueFloat.toInt()).append(waterUnitStr).toString()
                } else {
                    val bg2 = BigDecimal(waterValueFloat.toString())
                    val waterValue = bg2.setScale(1, BigDecimal.ROUND_HALF_UP)
                    StringBuilder().append(waterValue).append(waterUnitStr).toString()
                }
            } else {
                ph.valueTitleView.text = TextManager.getText(StringKey.PLAN_SETTINGS_DURATION) + timerDelim
                ph.valueView.text = plan.getDurationTime()
            }
            // The hour and minute digits get separate spans; offset is the index where the two
            // hour digits start in the built text.
            val hourSpan = PlanHourSpan(context)
            val minuteSpan = PlanMinuteSpan(context)
            var offset = 0
            val spannable = SpannableStringBuilder()
            // A null mHome counts as 24-hour here.
            val is12Hour = Business.mHome?.timeUnit == 1
            var startHour: String? = null
            if(is12Hour) {
                // The 12-hour text is read as a two-character marker, one separator character and
                // then hh:mm, as in "PM 07:30".
                startHour = plan.getStartTime(true).trim()
                // hourStr holds those first two characters, which form the marker rather than the
                // hour.
                var hourStr = startHour.substring(0, 2)
                hourStr = hourStr.trim()
                if(Business.languageBean.isApmStart) {
                    spannable.append(hourStr)
                    if(Business.languageBean.needSpace) spannable.append(" ")
                    // With the marker first, "PM" plus the optional space puts the digits at index
                    // 3, so the spans cover 3 to 5 and 6 to 8.
                    offset = spannable.length
                }
                // Everything after the separator, such as "07:30" from "PM 07:30".
                val timePart = startHour.substring(3, startHour.length)
                spannable.append(timePart.trim())
                // With the marker last the text becomes "07:30 PM" or "07:30PM", and offset stays
                // 0.
                if(!Business.languageBean.isApmStart) {
                    if(Business.languageBean.needSpace) spannable.append(" ")
                    spannable.append(hourStr.toString())
                }
            } else {
                // 24-hour text is used as is, for example "19:30", with offset 0.
                val time = plan.getStartTime(false).trim()
                spannable.append(time.trim())
            }
            // The hour span covers offset to offset+2 and the minute span offset+3 to offset+5,
            // skipping the colon. A time part shorter than five characters makes setSpan throw
            // IndexOutOfBoundsException.
            spannable.setSpan(hourSpan, offset, offset + 2, 0)
            spannable.setSpan(minuteSpan, offset + 3, offset + 5, 0)
            ph.timeView.setText(spannable, TextView.BufferType.SPANNABLE)
            // Flush devices always show the flush label. Mode 3 gets a cycle icon. Devices passing
            // isTiDevice, pumps and main pumps use getModeName, and all others use normalModeName.
            if(device != null && device.modelCode == ProductModel.flushModel().modelCode) {
                ph.modeView.text = TextManager.getText(StringKey.DEVICE_FLUSH)
            } else if(plan.mode == 3) {
                // The trailing space is the character the ImageSpan draws the icon over.
                val builder = SpannableString(plan.normalModeName + " ")
                val imageSpan = ImageSpan(context, R.mipmap.img_cycle_logo)
                builder.setSpan(imageSpan, builder.length - 1, builder.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                ph.modeView.text = builder
            } else if(Business.isTiDevice(device?.modelCode) || (device != null && device.pcode == ProductModel.pumpModel().pCode) || (mainDevice != null && mainDevice.modelCode == ProductModel.mainPumpModel().modelCode)) {
                ph.modeView.text = plan.getModeName()
            } else {
                ph.modeView.text = plan.normalModeName
            }
            // For repeatMode 4 the text is split onto two lines when it is longer than pwdl * 3 +
            // 2 characters.
            var repeatTime = plan.getRepeatTime()
            if(plan.repeatMode == 4) {
                // With pwdl 3 the limit is 11. A 20-character string is broken after its first 12
                // characters, because the index is bumped by one before cutting.
                var splitIndex = Business.languageBean.pwdl * 3 + 2
                if(repeatTime.length > splitIndex) {
                    splitIndex++
                    repeatTime = repeatTime.substring(0, splitIndex) + "\n" + repeatTime.substring(splitIndex, repeatTime.length)
                }
            }
            ph.repeatView.text = repeatTime
            val stateListDrawable2 = StateListDrawable()
            stateListDrawable2.addState(arrayOf(disableCheckColor, enableColor).toIntArray(), context.getDrawable(R.drawable.img_plan_check_off))
            stateListDrawable2.addState(arrayOf(checkedColor, enableColor).toIntArray(), context.getDrawable(R.drawable.img_plan_check_on))
            stateListDrawable2.addState(arrayOf(disableCheckColor, disableEnableColor).toIntArray(), context.getDrawable(R.drawable.img_plan_check_off_disable))
            stateListDrawable2.addState(arrayOf(checkedColor, disableEnableColor).toIntArray(), context.getDrawable(R.drawable.img_plan_check_on_disable))
            ph.planCheckBox.background = stateListDrawable2
            // isTakeOn drives both the checkbox and the text colours of the position and mode
            // views.
            if(plan.isTakeOn) {
                ph.planCheckBox.setChecked(true)
                ph.positionView.setTextColor(activeTextColor)
                ph.modeView.setTextColor(activeTextColor)
            } else {
                ph.planCheckBox.setChecked(false)
                ph.positionView.setTextColor(inactiveTextColor)
                ph.modeView.setTextColor(inactiveTextColor)
            }
            // A tap on the whole row goes to PlanDeleteClickAction. The checkbox touch goes
            // separately to PlanTakeOnTouchListener, which also receives the main device and gets
            // null when none was found.
            ClickBinder.bind(holder.itemView, PlanDeleteClickAction(holder, this, bean))
            ph.planCheckBox.setOnTouchListener(PlanTakeOnTouchListener(holder, bean, this, mainDevice))
        } else if(holder is LocalPlanHolder) {
            // Local plan row (dataType 5): shows the device's next scheduled run instead of the
            // plan's own start time.
            val plan = bean as PlanBeanNew
            val ph = holder
            if(plan.planIndex == 0) ph.dividerView.visibility = View.GONE else ph.dividerView.visibility = View.VISIBLE
            var timerDelim = ": "
            if(Business.language == "zh-CN") timerDelim = "："
            // The position label is a fixed string, not the plan's port name.
            ph.positionView.text = TextManager.getText(StringKey.DEVICE_LOCAL_PLAN)
            ph.timeTitleView.text = TextManager.getText(StringKey.DEVICE_NEXT_TIME) + timerDelim
            if(plan.planControlMode == PlanBeanNew.PlanControlMode.MODE_WATER_USAGE) {
                ph.valueTitleView.text = TextManager.getText(StringKey.COMMON_WATER_CONSUMPTION) + timerDelim
                val waterUnitStr = if(Business.mHome?.volumeUnit == 0) {
                    TextManager.getText(StringKey.UNIT_CAPACITY_L)
                } else TextManager.getText(StringKey.UNIT_CAPACITY_GAL)
                var waterValueFloat: Float
                if(Business.mHome?.volumeUnit == 0) {
                    waterValueFloat = plan.tempWaterVolume
                } else {
                    val bg = BigDecimal((plan.tempWaterVolume * 0.2642f).toString())
                    waterValueFloat = bg.setScale(1, BigDecimal.ROUND_HALF_UP).toFloat()
                    if(waterValueFloat > 1585f) waterValueFloat = 1585f
                }
                ph.valueView.text = if(waterValueFloat == floor(waterValueFloat)) {
                    val builder = StringBuilder()
                    builder.append(waterValueFloat.toInt()).append(waterUnitStr).toString()
                } else {
                    val bg2 = BigDecimal(waterValueFloat.toString())
                    val waterValue = bg2.setScale(1, BigDecimal.ROUND_HALF_UP)
                    StringBuilder().append(waterValue).append(waterUnitStr).toString()
                }
            } else {
                ph.valueTitleView.text = TextManager.getText(StringKey.PLAN_SETTING_HOW_LONG) + timerDelim
                // A duration of 0 is shown as "--".
                ph.valueView.text = if(plan.duration == 0) "--" else plan.getDurationTime()
            }
            var nextPlanStr: String? = null
            val mainDevice = Business.getMainDevice(plan.mid)
            // The next run comes from the main pump when the plan belongs to one, otherwise from
            // the sub-device, both queried with 1. A missing sub-device yields null.
            nextPlanStr = if(mainDevice != null && mainDevice.modelCode == ProductModel.mainPumpModel().modelCode) {
                mainDevice.getPumpNextPlanTime(1)
            } else {
                val portInfo = Business.getSubDevice(plan.mid, plan.addr)
                portInfo?.getPortNextPlanTime(1)
            }
            // Null is folded into the empty string so one emptiness check covers both cases.
            if(nextPlanStr == null) nextPlanStr = ""
            if(nextPlanStr.isNotEmpty()) {
                // A non-empty value must parse with the pattern yyyy/MM/dd HH:mm; if parseDate
                // returns null, the !! throws.
                val date = DateUtils.parseDate("yyyy/MM/dd HH:mm", nextPlanStr)!!
                var timePattern = ""
                // Here only timeUnit 0 selects 24-hour, so a null mHome falls through to the
                // 12-hour patterns, unlike the section and plan rows.
                if(Business.mHome?.timeUnit == 0) {
                    timePattern = "HH:mm"
                } else {
                    timePattern = if(Business.languageBean.isApmStart) {
                        "$1 hh:mm"
                    } else {
                        "hh:mm $1"
                    }
                }
                val datePattern = DateFormatter.getDateFormat(Business.mHome?.dateFormat).format
                // Time and date go into separate views, each formatted from the same parsed
                // instant.
                ph.timeView.text = DateFormatter.formatPatternOrDefault(timePattern, date.time)
                ph.dateView.text = DateFormatter.formatPatternOrDefault(datePattern.toString(), date.time)
            } else {
                ph.timeView.text = "--"
                ph.dateView.text = "--"
            }
            // Local rows always use getModeName, with the same cycle-icon suffix for mode 3.
            if(plan.mode == 3) {
                val builder = SpannableString(plan.getModeName() + " ")
                val imageSpan = ImageSpan(context, R.mipmap.img_cycle_logo)
                builder.setSpan(imageSpan, builder.length - 1, builder.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                ph.modeView.text = builder
            } else ph.modeView.text = plan.getModeName()
            val localRepeatTime = plan.localRepeatTime
            ph.repeatView.text = localRepeatTime
            // Local plans get no on/off switch in this list: the checkbox is removed from the
            // layout and no listener is bound to it.
            ph.planCheckBox.visibility = View.GONE
        } else if(holder is TimerHolder) {
            // Timer row: start time, switch-on or switch-off action, and repeat text.
            val timer = bean as TimerBean
            val ph = holder
            // As with plans, the first timer of a group hides its divider.
            if(timer.timerIndex == 0) ph.dividerView.visibility = View.GONE else ph.dividerView.visibility = View.VISIBLE
            var timerDelim = ": "
            if(Business.language == "zh-CN") timerDelim = "："
            ph.positionView.text = timer.getPositionName()
            ph.timeTitleView.text = TextManager.getText(StringKey.COMMON_START_TIME) + timerDelim
            val hourSpan = TimerHourSpan(context)
            val minuteSpan = TimerMinuteSpan(context)
            var offset = 0
            val spannable = SpannableStringBuilder()
            val is12Hour = Business.mHome?.timeUnit == 1
            var startHour: String? = null
            if(is12Hour) {
                startHour = timer.getStartTime(true).trim()
                var hourStr = startHour.substring(0, 2)
                hourStr = hourStr.trim()
                if(Business.languageBean.isApmStart) {
                    spannable.append(hourStr)
                    if(Business.languageBean.needSpace) spannable.append(" ")
                    offset = spannable.length
                }
                val timePart = startHour.substring(3, startHour.length)
                spannable.append(timePart.trim())
                if(!Business.languageBean.isApmStart) {
                    if(Business.languageBean.needSpace) spannable.append(" ")
                    spannable.append(hourStr.toString())
                }
            } else {
                val time = timer.getStartTime(false).trim()
                spannable.append(time.trim())
            }
            // Same span layout as plan rows: hour digits at offset, minute digits three characters
            // later.
            spannable.setSpan(hourSpan, offset, offset + 2, 0)
            spannable.setSpan(minuteSpan, offset + 3, offset + 5, 0)
            ph.timeView.setText(spannable, TextView.BufferType.SPANNABLE)
            // Mode 1 shows the switch-on icon and label; mode 0 shows the switch-off ones.
            if(timer.mode == 1) {
                ph.statusIcon.setImageResource(R.drawable.selector_timer_on)
                ph.statusNameView.text = TextManager.getText(StringKey.WIFI_SOCKET_TAKE_ON)
            } else if(timer.mode == 0) {
                ph.statusIcon.setImageResource(R.drawable.selector_timer_off)
                ph.statusNameView.text = TextManager.getText(StringKey.WIFI_SOCKET_TAKE_OFF)
            }
            // Same two-line split as plan rows.
            var repeatTime = timer.getRepeatTime()
            if(timer.repeatMode == 4) {
                var splitIndex = Business.languageBean.pwdl * 3 + 2
                if(repeatTime.length > splitIndex) {
                    splitIndex++
                    repeatTime = repeatTime.substring(0, splitIndex) + "\n" + repeatTime.substring(splitIndex, repeatTime.length)
                }
            }
            ph.repeatView.text = repeatTime
            val stateListDrawable = StateListDrawable()
            stateListDrawable.addState(arrayOf(disableCheckColor, enableColor).toIntArray(), context.getDrawable(R.drawable.img_plan_check_off))
            stateListDrawable.addState(arrayOf(checkedColor, enableColor).toIntArray(), context.getDrawable(R.drawable.img_plan_check_on))
            stateListDrawable.addState(arrayOf(disableCheckColor, disableEnableColor).toIntArray(), context.getDrawable(R.drawable.img_plan_check_off_disable))
            stateListDrawable.addState(arrayOf(checkedColor, disableEnableColor).toIntArray(), context.getDrawable(R.drawable.img_plan_check_on_disable))
            ph.timerCheckBox.background = stateListDrawable
            // For repeatMode 0, a timer that is switched on is rechecked with canTakeOn and the
            // result is written back into the bean, so binding can turn the stored flag off.
            if(timer.isTakeOn && timer.repeatMode == 0) {
                timer.isTakeOn = timer.canTakeOn()
            }
            // Checked state, position colour, and the status icon's selected state and opacity
            // (full or half) all follow isTakeOn.
            if(timer.isTakeOn) {
                ph.timerCheckBox.setChecked(true)
                ph.positionView.setTextColor(activeTextColor)
                ph.statusIcon.isSelected = true
                ph.statusIcon.alpha = 1.0f
            } else {
                ph.timerCheckBox.setChecked(false)
                ph.positionView.setTextColor(inactiveTextColor)
                ph.statusIcon.isSelected = false
                ph.statusIcon.alpha = 0.5f
            }
            ph.timerCheckBox.setOnTouchListener(TimerTakeOnTouchListener(holder, this, bean))
            // A row tap opens TimerEditClickAction; a checkbox touch goes to
            // TimerTakeOnTouchListener.
            ClickBinder.bind(holder.itemView, TimerEditClickAction(holder, this, bean))
        } else if(holder is AlarmHolder) {
            // Alarm row: the AM/PM marker has its own view, so the time text always starts with
            // the hour digits.
            val alarm = bean as AlarmBean
            val aholder = holder
            val hourSpan = AlarmHourSpan(context)
            val minuteSpan = AlarmMinuteSpan(context)
            val spannable = SpannableStringBuilder()
            val is12Hour = Business.mHome?.timeUnit == 1
            var startHour: String? = null
            // In 12-hour mode the first two characters of the start time go to amPmView and the
            // rest, trimmed, to the time text. For example, "AM 06:45" gives "AM" and "06:45".
            if(is12Hour) {
                startHour = alarm.getStartTime(true).trim()
                aholder.amPmView.visibility = View.VISIBLE
                aholder.amPmView.text = startHour.substring(0, 2)
                val timePart = startHour.substring(2, startHour.length)
                spannable.append(timePart.trim())
            } else {
                startHour = alarm.getStartTime(false).trim()
                // INVISIBLE keeps the marker view's space in the layout while the 24-hour time is
                // shown.
                aholder.amPmView.text = "AM"
                aholder.amPmView.visibility = View.INVISIBLE
                spannable.append(startHour.trim())
            }
            // Offsets are fixed at 0 because nothing precedes the digits in this view.
            spannable.setSpan(hourSpan, 0, 2, 0)
            spannable.setSpan(minuteSpan, 3, 5, 0)
            aholder.timeView.setText(spannable, TextView.BufferType.SPANNABLE)
            var repeatTime = alarm.repeatTime
            if(alarm.repeatMode == 4) {
                var splitIndex = Business.languageBean.pwdl * 3 + 2
                if(repeatTime.length > splitIndex) {
                    splitIndex++
                    repeatTime = repeatTime.substring(0, splitIndex) + "\n" + repeatTime.substring(splitIndex, repeatTime.length)
                }
            }
            aholder.repeatView.text = repeatTime
            // Same canTakeOn write-back as timer rows.
            if(alarm.isTakeOn && alarm.repeatMode == 0) {
                alarm.isTakeOn = alarm.canTakeOn()
            }
            // Switched-off alarms dim the checkbox and the snooze icon to half opacity and swap in
            // the inactive snooze image.
            if(alarm.isTakeOn) {
                aholder.alarmCheckBox.setChecked(true)
                aholder.amPmView.setTextColor(activeTextColor)
                aholder.repeatView.setTextColor(activeTextColor)
                aholder.timeView.setTextColor(activeTextColor)
                aholder.snoozeView.setTextColor(activeTextColor)
                aholder.alarmCheckBox.alpha = 1.0f
                aholder.snoozeIcon.alpha = 1.0f
                aholder.snoozeIcon.setImageResource(R.mipmap.img_snooze_active)
            } else {
                aholder.alarmCheckBox.setChecked(false)
                aholder.amPmView.setTextColor(inactiveTextColor)
                aholder.repeatView.setTextColor(inactiveTextColor)
                aholder.timeView.setTextColor(inactiveTextColor)
                aholder.snoozeView.setTextColor(inactiveTextColor)
                aholder.alarmCheckBox.alpha = 0.5f
                aholder.snoozeIcon.alpha = 0.5f
                aholder.snoozeIcon.setImageResource(R.mipmap.img_snooze)
            }
            // snoozeMode 0 hides the snooze icon and text while keeping their space. Modes 2, 3
            // and 4 each have a fixed label, and any other mode shows an empty one.
            if(alarm.snoozeMode == 0) {
                aholder.snoozeIcon.visibility = View.INVISIBLE
                aholder.snoozeView.visibility = View.INVISIBLE
            } else {
                aholder.snoozeIcon.visibility = View.VISIBLE
                aholder.snoozeView.visibility = View.VISIBLE
                val snoozeText: String = when(alarm.snoozeMode) {
                    2 -> "10分钟11"
                    3 -> "15分钟11"
                    4 -> "20分钟11"
                    else -> ""
                }
                aholder.snoozeView.text = snoozeText
            }
            // Alarm rows are the only rows that read selectionMode.
            if(selectionMode) aholder.chevronView.visibility = View.VISIBLE else aholder.chevronView.visibility = View.INVISIBLE
            val stateListDrawable = StateListDrawable()
            stateListDrawable.addState(arrayOf(disableCheckColor, enableColor).toIntArray(), context.getDrawable(R.drawable.img_plan_check_off))
            stateListDrawable.addState(arrayOf(checkedColor, enableColor).toIntArray(), context.getDrawable(R.drawable.img_plan_check_on))
            stateListDrawable.addState(arrayOf(disableCheckColor, disableEnableColor).toIntArray(), context.getDrawable(R.drawable.img_plan_check_off_disable))
            stateListDrawable.addState(arrayOf(checkedColor, disableEnableColor).toIntArray(), context.getDrawable(R.drawable.img_plan_check_on_disable))
            aholder.alarmCheckBox.background = stateListDrawable
            aholder.alarmCheckBox.setOnTouchListener(AlarmTakeOnTouchListener(holder, this, bean))
            // A row tap goes to AlarmEditClickAction; a checkbox touch goes to
            // AlarmTakeOnTouchListener.
            ClickBinder.bind(holder.itemView, AlarmEditClickAction(holder, this, bean))
        } else if(holder is MultiZoneHolder) {
            // Multi-zone row: laid out like a plan row but filled from MultiZonePlanBean fields,
            // with a monospace span on the minute digits.
            val multiZone = bean as MultiZonePlanBean
            val ph = holder
            if(multiZone.planIndex == 0) ph.dividerView.visibility = View.GONE else ph.dividerView.visibility = View.VISIBLE
            var timerDelim = ": "
            if(Business.language == "zh-CN") timerDelim = "："
            ph.positionView.text = multiZone.positionName
            ph.timeTitleView.text = TextManager.getText(StringKey.COMMON_START_TIME) + timerDelim
            ph.valueTitleView.text = TextManager.getText(StringKey.PLAN_SETTINGS_DURATION) + timerDelim
            ph.valueView.text = multiZone.durationTime
            val hourSpan = MultiZoneHourSpan(context)
            val minuteSpan = MonospaceTextSpan(context)
            var offset = 0
            val spannable = SpannableStringBuilder()
            val is12Hour = Business.mHome?.timeUnit == 1
            var startHour: String? = null
            if(is12Hour) {
                startHour = multiZone.getStartTime(true).trim()
                var hourStr = startHour.substring(0, 2)
                hourStr = hourStr.trim()
                if(Business.languageBean.isApmStart) {
                    spannable.append(hourStr)
                    if(Business.languageBean.needSpace) spannable.append(" ")
                    offset = spannable.length
                }
                val timePart = startHour.substring(3, startHour.length)
                spannable.append(timePart.trim())
                if(!Business.languageBean.isApmStart) {
                    if(Business.languageBean.needSpace) spannable.append(" ")
                    spannable.append(hourStr.toString())
                }
            } else {
                val time = multiZone.getStartTime(false).trim()
                spannable.append(time.trim())
            }
            spannable.setSpan(hourSpan, offset, offset + 2, 0)
            spannable.setSpan(minuteSpan, offset + 3, offset + 5, 0)
            ph.timeView.setText(spannable, TextView.BufferType.SPANNABLE)
            // Mode 3 gets the same trailing cycle icon as plans.
            if(multiZone.mode == 3) {
                val builder = SpannableString(multiZone.modeName + " ")
                val imageSpan = ImageSpan(context, R.mipmap.img_cycle_logo)
                builder.setSpan(imageSpan, builder.length - 1, builder.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                ph.modeView.text = builder
            } else ph.modeView.text = multiZone.modeName
            var repeatTime = multiZone.repeatTime
            if(multiZone.repeatMode == 4) {
                var splitIndex = Business.languageBean.pwdl * 3 + 2
                if(repeatTime.length > splitIndex) {
                    splitIndex++
                    repeatTime = repeatTime.substring(0, splitIndex) + "\n" + repeatTime.substring(splitIndex, repeatTime.length)
                }
            }
            ph.repeatView.text = repeatTime
            val stateListDrawable = StateListDrawable()
            stateListDrawable.addState(arrayOf(disableCheckColor, enableColor).toIntArray(), context.getDrawable(R.drawable.img_plan_check_off))
            stateListDrawable.addState(arrayOf(checkedColor, enableColor).toIntArray(), context.getDrawable(R.drawable.img_plan_check_on))
            stateListDrawable.addState(arrayOf(disableCheckColor, disableEnableColor).toIntArray(), context.getDrawable(R.drawable.img_plan_check_off_disable))
            stateListDrawable.addState(arrayOf(checkedColor, disableEnableColor).toIntArray(), context.getDrawable(R.drawable.img_plan_check_on_disable))
            ph.planCheckBox.background = stateListDrawable
            // isTakeOn sets the checkbox and the mode and position colours.
            if(multiZone.isTakeOn) {
                ph.planCheckBox.setChecked(true)
                ph.modeView.setTextColor(activeTextColor)
                ph.positionView.setTextColor(activeTextColor)
            } else {
                ph.planCheckBox.setChecked(false)
                ph.modeView.setTextColor(inactiveTextColor)
                ph.positionView.setTextColor(inactiveTextColor)
            }
            // A row tap opens the multi-zone edit action; a checkbox touch goes to the multi-zone
            // take-on listener.
            ClickBinder.bind(holder.itemView, MultiZonePlanEditClickAction(holder, this, bean))
            ph.planCheckBox.setOnTouchListener(MultiZonePlanTakeOnTouchListener(holder, this, bean))
        }
    }

    /* View Holders */

    class SectionHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Views are looked up once when the holder is created; binding only writes to them. The
         * section layout holds both the name and the rain-delay controls, which each section type
         * shows or removes.
         */
        val rainDelayLayout = view.findViewById<RelativeLayout>(R.id.rlRainDelay)
        val nameView = view.findViewById<TextView>(R.id.tvName)
        val delayedView = view.findViewById<TextView>(R.id.tvDelayed)
        val delayUntilView = view.findViewById<TextView>(R.id.tvDelayUntil)
        val delayCheckBox = view.findViewById<CheckBox>(R.id.cbDelay)
        val delayTimeLayout = view.findViewById<LinearLayout>(R.id.llDelayTime)
        val timeView = view.findViewById<TextView>(R.id.tvTime)
        val chevronView = view.findViewById<ImageView>(R.id.ivChevron)
    }

    /**
     * Holder for item_all_plan. MultiZoneHolder reads the same ids because it is inflated from
     * that layout too.
     */
    class PlanHolder(view: View) : RecyclerView.ViewHolder(view) {
        val positionView = view.findViewById<TextView>(R.id.tvPosition)
        val timeTitleView = view.findViewById<TextView>(R.id.tvTimeTitle)
        val timeView = view.findViewById<TextView>(R.id.tvTime)
        val planCheckBox = view.findViewById<CheckBox>(R.id.cbPlan)
        val valueTitleView = view.findViewById<TextView>(R.id.tvValueTitle)
        val valueView = view.findViewById<TextView>(R.id.tvValue)
        val modeView = view.findViewById<TextView>(R.id.tvMode)
        val repeatView = view.findViewById<TextView>(R.id.tvRepeat)
        val dividerView = view.findViewById<View>(R.id.line)
    }

    /**
     * Same views as PlanHolder plus a date view for the next run's date.
     */
    class LocalPlanHolder(view: View) : RecyclerView.ViewHolder(view) {
        val positionView = view.findViewById<TextView>(R.id.tvPosition)
        val timeTitleView = view.findViewById<TextView>(R.id.tvTimeTitle)
        val timeView = view.findViewById<TextView>(R.id.tvTime)
        val dateView = view.findViewById<TextView>(R.id.tvDate)
        val planCheckBox = view.findViewById<CheckBox>(R.id.cbPlan)
        val valueTitleView = view.findViewById<TextView>(R.id.tvValueTitle)
        val valueView = view.findViewById<TextView>(R.id.tvValue)
        val modeView = view.findViewById<TextView>(R.id.tvMode)
        val repeatView = view.findViewById<TextView>(R.id.tvRepeat)
        val dividerView = view.findViewById<View>(R.id.line)
    }

    /**
     * The timer layout adds a status icon and label for the switch-on or switch-off action.
     */
    class TimerHolder(view: View) : RecyclerView.ViewHolder(view) {
        val positionView = view.findViewById<TextView>(R.id.tvPosition)
        val timeTitleView = view.findViewById<TextView>(R.id.tvTimeTitle)
        val timeView = view.findViewById<TextView>(R.id.tvTime)
        val timerCheckBox = view.findViewById<CheckBox>(R.id.cbTimer)
        val statusIcon = view.findViewById<ImageView>(R.id.ivStatus)
        val statusNameView = view.findViewById<TextView>(R.id.tvStatusName)
        val repeatView = view.findViewById<TextView>(R.id.tvRepeat)
        val dividerView = view.findViewById<View>(R.id.line)
    }

    /**
     * The alarm layout has no position or divider view; the chevron is shown only in selection
     * mode.
     */
    class AlarmHolder(view: View) : RecyclerView.ViewHolder(view) {
        val timeView = view.findViewById<TextView>(R.id.tvTime)
        val amPmView = view.findViewById<TextView>(R.id.tvAmPm)
        val alarmCheckBox = view.findViewById<CheckBox>(R.id.cbAlarm)
        val repeatView = view.findViewById<TextView>(R.id.tvRepeat)
        val snoozeIcon = view.findViewById<ImageView>(R.id.ivSnooze)
        val snoozeView = view.findViewById<TextView>(R.id.tvSnooze)
        val chevronView = view.findViewById<ImageView>(R.id.ivChevron)
    }

    /**
     * Reads the same ids as PlanHolder from the shared plan row layout.
     */
    class MultiZoneHolder(view: View) : RecyclerView.ViewHolder(view) {
        val positionView = view.findViewById<TextView>(R.id.tvPosition)
        val timeTitleView = view.findViewById<TextView>(R.id.tvTimeTitle)
        val timeView = view.findViewById<TextView>(R.id.tvTime)
        val planCheckBox = view.findViewById<CheckBox>(R.id.cbPlan)
        val valueTitleView = view.findViewById<TextView>(R.id.tvValueTitle)
        val valueView = view.findViewById<TextView>(R.id.tvValue)
        val modeView = view.findViewById<TextView>(R.id.tvMode)
        val repeatView = view.findViewById<TextView>(R.id.tvRepeat)
        val dividerView = view.findViewById<View>(R.id.line)
    }
}
