/*
 * Turns a list of event records into the rows of an Android ListView, with a day header placed
 * before each run of events that share a calendar day. buildDataList keeps one event per eid and
 * wraps each kept event in a DataItem. It then inserts header items of view type 0 wherever two
 * neighbouring events fall on different days in the home's time zone. updateData swaps in a
 * freshly built list and tells the view to redraw. getView inflates or recycles one of two layouts
 * by view type. For an event row it picks a text template by event code, fills the template's
 * bracketed placeholders from the event's rule entries and the global Business state, and then
 * sets the text colour, icon, time column and divider lines. Because Business.mHome supplies the
 * volume, temperature and time units and the date format, its values at draw time decide how each
 * event row reads.
 */
package adapter

import app.dialog.CommonUtils
import theme.ThemeColors
import android.content.Context
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ImageSpan
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.bean.EventBean
import com.lorrotor.homgar.constant.ProductModel
import app.util.ListUtils
import events.EventCatalog
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.SimpleDateFormat
import java.util.HashMap
import java.util.Locale
import java.util.TimeZone
import app.text.DateFormatter
import app.text.Logger
import text.StringKey
import app.text.TextManager
import app.text.DateUtils

/**
 * The constructor list is passed through buildDataList once, in the initializer of dataList, so
 * the adapter never holds the caller's list itself. Later changes to the events must go through
 * updateData or setEvents to be shown.
 */
class SpEventAdapter(val context: Context, list: ArrayList<EventBean>) : BaseAdapter() {
    /**
     * Log tag passed to every Logger call in this class; it is the simple class name.
     */
    val tag: String = SpEventAdapter::class.java.simpleName
    /**
     * Marker text that the irrigation-mode branches append to a status string. After the template
     * is filled, getView searches for this marker and covers it with an image span exactly ten
     * characters long, which is the length of this literal. If the literal changes, the span
     * length used in both span blocks must change with it.
     */
    val logoPlaceholder = "[soakLogo]"
    /**
     * Holds headers and events mixed in display order, so getCount, getItem and getView all index
     * into the same list. It is replaced as a whole by updateData and never edited in place.
     */
    var dataList: ArrayList<DataItem> = buildDataList(list)
    @JvmField var listener: TextCallback? = null

    /**
     * Counts header rows and event rows together, since both occupy positions in the list.
     */
    override fun getCount(): Int = dataList.size
    override fun getItem(position: Int): Any = dataList[position]
    /**
     * Ids are simply positions, so the same event gets a different id after a rebuild that adds or
     * removes rows before it.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    /**
     * Two view types: date section and event
     */
    override fun getViewTypeCount() = 2

    /**
     * Returns 0 for a day header and 1 for an event. The value must stay below getViewTypeCount,
     * and getView relies on it both to pick a layout and to look at neighbouring rows when
     * deciding which divider lines to show.
     */
    override fun getItemViewType(position: Int): Int {
        return dataList[position].viewType
    }

    /**
     * 构建数据列表，包括分组date数据
     */
    fun buildDataList(list: ArrayList<EventBean>): ArrayList<DataItem> {
        // Removes duplicates by eid: the first event with a given eid is kept and later ones are
        // skipped, while the input order is preserved. For example, events with eids A, B, A, C
        // yield A, B, C. The map is used only for the membership check.
        val eidMap = HashMap<String, EventBean>()
        val uniqueList = ArrayList<EventBean>()
        val iterator = list.iterator()
        while (iterator.hasNext()) {
            val event = iterator.next() as? EventBean
            if (event != null && !eidMap.containsKey(event.eid)) {
                eidMap[event.eid] = event
                uniqueList.add(event)
            }
        }
        // Each kept event becomes a DataItem with the default view type 1, meaning an event row,
        // before any headers are added.
        val dataList = ArrayList<DataItem>()
        for (event in uniqueList){
            dataList.add(DataItem(event))
        }
        /* Add group headers */
        try {
            // The yyyyMMdd text is used only to compare calendar days, in the home's time zone.
            // When the home or its time zone is null, an empty id is passed, and Java's
            // TimeZone.getTimeZone returns GMT for an unknown id.
            val dateFormat = SimpleDateFormat("yyyyMMdd")
            dateFormat.timeZone = TimeZone.getTimeZone(Business.mHome?.timeZone?:"")
            // Walks the list while inserting into it, so the index jumps over each new header. For
            // example, for events e0 and e1 on the same day and e2 on a later day: a header is
            // inserted at 0 and i becomes 2; e0 and e1 match, so i becomes 3; e1 and e2 differ, so
            // a header is inserted at 3 and i becomes 5. The result is H, e0, e1, H, e2.
            var i = 0
            while (i < dataList.size) {
                // The first event always gets a header at index 0. This shifts every event down by
                // one, so an event row never sits at position 0 once this pass completes.
                if (i == 0) {
                    val event = EventBean(timestamp = dataList[i].eventBean.timestamp)
                    val item = DataItem(event)
                    item.viewType = 0
                    dataList.add(0, item)
                } else {
                    // Compares the row just before i with the row at i. Because a header carries
                    // its event's timestamp, a header and the event right after it always format
                    // to the same day.
                    val day1 = dataList[i - 1].eventBean.timestamp
                    val day2 = dataList[i].eventBean.timestamp
                    val timeStr1 = dateFormat.format(day1)
                    val timeStr2 = dateFormat.format(day2)
                    // A new day starts here, so a header holding the current event's timestamp is
                    // inserted in front of it. Days are compared only between neighbours, so the
                    // input must be ordered by time: events of one day that are not adjacent each
                    // get their own header.
                    if (timeStr1 != timeStr2) {
                        val event = EventBean(timestamp = dataList[i].eventBean.timestamp)
                        val item3 = DataItem(event)
                        item3.viewType = 0
                        dataList.add(i, item3)
                    } else {
                        // Same day as the previous row, so move on one row without inserting
                        // anything.
                        i++
                        continue
                    }
                }
                // Skips both the header just inserted and the event it precedes, so the next
                // comparison is between that event and the following one.
                i += 2
            }
        } catch (e: Exception) {
            // If header building throws, the list is returned with whatever headers were inserted
            // up to that point. The events themselves are all still present.
            Logger.logError(tag,e.toString())
            e.printStackTrace()
        }
        return dataList
    }

    /**
     * Same as updateData; both names lead to one rebuild and one notification.
     */
    fun setEvents(list: ArrayList<EventBean>) = updateData(list)

    fun updateData(list: ArrayList<EventBean>) {
        // Rebuilds the whole list, including deduplication and headers, from the new events.
        // notifyDataSetChanged is then needed so the ListView asks again for the count and the
        // rows.
        this.dataList = buildDataList(list)
        notifyDataSetChanged()
    }

    /**
     * Builds or refills one row. Type 1 rows get the full event rendering, type 0 rows get the
     * date header, and the method returns the recycled view when one was given.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var rootView: View? = null
        // For a header row this EventBean was built from a timestamp alone, so only the header
        // branch below reads it then.
        val currentItem = dataList[position] // current item
        val event = currentItem.eventBean
        val itemViewType = getItemViewType(position)

        // Event row. The view-holder pattern keeps findViewById calls to one set per inflated
        // view.
        if (itemViewType == 1) {
            val holder: EventViewHolder?
            if (convertView == null) {
                /* No buffer, create */
                rootView = LayoutInflater.from(context).inflate(R.layout.item_sp_event, parent, false) as View
                // The holder is stored in the view's tag so a recycled view can be refilled
                // without more lookups. The ListView only passes back a convertView of the same
                // view type, so the cast in the else branch finds an EventViewHolder.
                holder = EventViewHolder(rootView)
                rootView.tag = holder
            } else {
                /* have cache, get */
                rootView = convertView
                holder = convertView.tag as EventViewHolder
            }

            /* Set device name */

            val subDevice = if (event.addr == 0){
                // An addr of 0 means the event belongs to a main device, which is looked up by mid
                // alone; any other addr is looked up as a sub-device by mid, addr and port.
                Business.getMainDevicePanel(Business.deviceList,event.mid)
            } else {
                Business.getSubDevicePanel(Business.deviceList,event.mid,event.addr,event.port,1)
            }
            /* Sub panel event change style */
            if ((subDevice?.pCode == ProductModel.G().pCode) || (subDevice?.pCode == ProductModel.F().pCode) || (subDevice?.pCode == ProductModel.J().pCode)){
                holder.deviceNameView.text = Business.getMainDevice(subDevice.panelId.mid)?.name ?: ""
            } else {
                // Power-on events use the device's plain name, while other events use
                // getDisplayName(true). In both cases the event's own subDeviceName is the
                // fallback when the device is missing or its name is empty.
                if (event.code == EventCatalog.subDevicePowerOn.code){
                    holder.deviceNameView.text = if (subDevice?.name.isNullOrEmpty()) event.subDeviceName else subDevice?.name
                } else {
                    holder.deviceNameView.text = if (subDevice?.getDisplayName(true).isNullOrEmpty()) event.subDeviceName else subDevice?.getDisplayName(true)
                }
            }

            // Cleared first because a recycled view still shows the previous row's text. Event
            // codes with no branch below, and power-on or gateway events with no type "8" rule,
            // are therefore shown with empty content.
            holder.contentView.text = ""
            when (event.code) {
                // Watering record. J devices of model J, L or K, and q devices, replace the title
                // chosen above with their display name. For J devices this overrides the
                // main-device name set earlier.
                EventCatalog.wateringRecord.code -> {
                    if (subDevice?.pCode == ProductModel.J().pCode) {
                        if ((subDevice.modelCode == ProductModel.J().modelCode) ||
                            (subDevice.modelCode == ProductModel.L().modelCode) ||
                            (subDevice.modelCode == ProductModel.K().modelCode)) {
                            holder.deviceNameView.text = if (subDevice.getDisplayName(true).isNullOrEmpty()) event.subDeviceName else subDevice.getDisplayName(true)
                        }
                    } else if (subDevice?.pCode == ProductModel.q().pCode){
                        holder.deviceNameView.text = if (subDevice.getDisplayName(true).isNullOrEmpty()) event.subDeviceName else subDevice.getDisplayName(true)
                    }
                    // Two flags picked from the rule list decide which of the watering templates
                    // is used below.
                    var isGoodSensorUnLimited = false
                    var isGoodSensorTermination = false
                    // Rule count captured once for the placeholder loop further down.
                    val powerList = event.rule.size
                    for (power in event.rule) {
                        try {
                            // Any type "3" rule with a volume above zero sets the first flag, and
                            // any type "11" rule with a non-zero value sets the second. A value
                            // that does not parse is logged, and that rule then leaves both flags
                            // unchanged.
                            if (power.type == "3" && power.value.toFloat() > 0f) {
                                isGoodSensorUnLimited = true
                            }
                            if (power.type == "11" && power.value.toInt() != 0) {
                                isGoodSensorTermination = true
                            }
                        } catch (e: NumberFormatException) {
                            CommonUtils.logNumberFormatError(e, Logger.instance, tag)
                        }
                    }
                    // Same model set as the title override above: pCode J with model code J, L or
                    // K.
                    val isDFCModel = ((subDevice?.pCode == ProductModel.J().pCode) &&
                            ((subDevice.modelCode == ProductModel.J().modelCode ||
                                    (subDevice.modelCode == ProductModel.L().modelCode) ||
                                    (subDevice.modelCode == ProductModel.K().modelCode))))

                    // Template choice. For the J/L/K models only the type "11" flag matters:
                    // EVENT_CONTENT_WATERING_801_W_E when it is set and 801_N_Z when it is not.
                    // Other devices use EXCEPTION_W_Q when both flags are set, W_Q when only the
                    // volume flag is set, EXCEPTION_N_Q when only the termination flag is set, and
                    // N_Q when neither is set.
                    var out = if (isDFCModel){
                        if (!isGoodSensorTermination){
                            TextManager.TextLookup.getText(StringKey.EVENT_CONTENT_WATERING_801_N_Z)
                        } else TextManager.TextLookup.getText(StringKey.EVENT_CONTENT_WATERING_801_W_E)
                    } else {
                        if (isGoodSensorUnLimited && isGoodSensorTermination){
                            TextManager.TextLookup.getText(StringKey.EVENT_CONTENT_WATERING_EXCEPTION_W_Q)
                        } else if (isGoodSensorUnLimited && !isGoodSensorTermination){
                            TextManager.TextLookup.getText(StringKey.EVENT_CONTENT_WATERING_W_Q)
                        } else if (!isGoodSensorUnLimited && isGoodSensorTermination){
                            TextManager.TextLookup.getText(StringKey.EVENT_CONTENT_WATERING_EXCEPTION_N_Q)
                        } else {
                            TextManager.TextLookup.getText(StringKey.EVENT_CONTENT_WATERING_N_Q)
                        }
                    }
                    // The port comes from the looked-up device, not from the event.
                    out = out.replace("[port]", "${subDevice?.port}")
                    val eventType = EventCatalog.wateringRecord
                    // The catalog entry's name is loaded just before getName reads it into the
                    // [event_type] placeholder.
                    eventType.loadName()
                    out = out.replace("[event_type]", eventType.getName())

                    // Each rule fills the placeholder named after its own key, so a rule with key
                    // k replaces [k]. A template placeholder with no matching rule stays in the
                    // text as written.
                    if (event.rule.isNotEmpty()){
                        // Computed before the loop because the type "4" duration below depends on
                        // it, whatever order the rules arrive in. It is true only when a type "1"
                        // rule has the value "3".
                        val needShowSoak = try {
                            event.rule.find{it.type == "1"}?.value == "3"
                        } catch (e: Exception) {
                            false
                        }
                        for (pos in 0 until powerList) {
                            val power = event.rule[pos]
                            when (power.type) {
                                "1" -> {
                                    // Irrigation mode text. For mode "1", Ti devices, pCode r
                                    // devices and model t devices get the continuous-irrigation
                                    // text and all others get normal irrigation. Mode "3" is
                                    // normal irrigation followed by the logo marker, which later
                                    // becomes an image. Any other value clears the placeholder.
                                    val value = when(power.value) {
                                        "1" -> {
                                            if (Business.isTiDevice(subDevice?.modelCode) || subDevice?.pCode == ProductModel.r().pCode || subDevice?.modelCode == ProductModel.t().modelCode){
                                                TextManager.TextLookup.getText(StringKey.CONTROLLER_CONTINUOUS_IRRIGATION)
                                            } else {
                                                TextManager.TextLookup.getText(StringKey.CONTROLLER_NORMAL_IRRIGATION)
                                            }
                                        }
                                        "2" -> {
                                            TextManager.TextLookup.getText(StringKey.CONTROLLER_MIST)
                                        }
                                        "3" -> {
                                            TextManager.TextLookup.getText(StringKey.CONTROLLER_NORMAL_IRRIGATION) + logoPlaceholder
                                        }
                                        else -> ""
                                    }
                                    out = out.replace("[${power.key}]", value)
                                }
                                "2" -> {
                                    // Maps the control source to text. Values that are not listed,
                                    // including "7", replace the placeholder with an empty string.
                                    val value = when (power.value) {
                                        "1" -> TextManager.TextLookup.getText(StringKey.CTRL_MODE_MANUAL)
                                        "2" -> TextManager.TextLookup.getText(StringKey.CTRL_MODE_APP)
                                        "3" -> TextManager.TextLookup.getText(StringKey.CTRL_MODE_CONTROL_CENTER)
                                        "4" -> TextManager.TextLookup.getText(StringKey.CTRL_MODE_PLAN)
                                        "5" -> TextManager.TextLookup.getText(StringKey.CTRL_MODE_PLATFORM)
                                        "6" -> TextManager.TextLookup.getText(StringKey.CTRL_MODE_VOICE)
                                        "8" -> TextManager.TextLookup.getText(StringKey.CTRL_MODE_PLATFORM_MANUAL)
                                        "9" -> TextManager.TextLookup.getText(StringKey.CTRL_MODE_GATEWAY)
                                        "10" -> TextManager.TextLookup.getText(StringKey.CTRL_MODE_EDGE)
                                        else -> ""
                                    }
                                    out = out.replace("[${power.key}]", value)
                                }
                                "3" -> {
                                    // Without a home the volume placeholder is left untouched,
                                    // because the unit is unknown.
                                    if (Business.mHome != null){
                                        try {
                                            // The raw value is in tenths of a litre. With
                                            // volumeUnit 0 it is shown in litres without rounding;
                                            // otherwise it is converted to gallons at 0.2642 per
                                            // litre and rounded half-up to one decimal. For
                                            // example, "1234" becomes 123.4 in litres, or 32.60228
                                            // rounded to 32.6 in gallons.
                                            val showLValue = "" + if (Business.mHome?.volumeUnit == 0) {
                                                "${power.value.toFloat() / 10}${TextManager.TextLookup.getText(StringKey.UNIT_CAPACITY_L)}"
                                            } else {
                                                val source = (power.value.toFloat() / 10 * 0.2642f).toDouble()
                                                "${BigDecimal(source).divide(BigDecimal(1), 1, RoundingMode.HALF_UP).toFloat()}${TextManager.TextLookup.getText(StringKey.UNIT_CAPACITY_GAL)}"
                                            }
                                            out = out.replace("[${power.key}]", showLValue)
                                        } catch (e: NumberFormatException) {
                                            Logger.logError(tag,"水量解析错误")
                                        }
                                    }
                                }
                                "4" -> {
                                    try {
                                        // Seconds are dropped and the number is read as minutes
                                        // only when the event's param contains no "#" and a type
                                        // "1" rule has the value "3".
                                        val noShowSecond = (!event.param.contains("#")) && needShowSoak

                                        // Splits the number into hours, minutes and seconds and
                                        // leaves out zero parts. For example, 125 in the normal
                                        // case gives 2 minutes and 5 seconds; in the no-seconds
                                        // case the same 125 gives 2 hours and 5 minutes. A value
                                        // of zero or below is shown as 0 seconds.
                                        val timeNum = power.value.toInt()
                                        val value = if (timeNum > 0) {
                                            val second = if (noShowSecond) 0 else timeNum % 60
                                            val minutes = if (noShowSecond) timeNum % 60 else timeNum / 60 % 60
                                            val hours = if (noShowSecond) timeNum / 60 % 60 else timeNum / 60 / 60
                                            var timeStr = ""
                                            if (hours != 0) {
                                                timeStr += "$hours${TextManager.TextLookup.getText(StringKey.TIME_HOUR_S)}"
                                            }
                                            if (minutes != 0) {
                                                timeStr += "$minutes${TextManager.TextLookup.getText(StringKey.TIME_MINUTE_S)}"
                                            }
                                            if (second != 0)
                                                timeStr += "$second${TextManager.TextLookup.getText(StringKey.TIME_SECOND_S)}"
                                            timeStr
                                        } else {
                                            "0${TextManager.TextLookup.getText(StringKey.TIME_SECOND_S)}"
                                        }
                                        out = out.replace("[${power.key}]", value)
                                    } catch (e: NumberFormatException) {
                                        Logger.logError(tag,"时间解析错误")
                                    }
                                }
                                "11" -> {
                                    // Maps the termination reason code to text. Any code outside 1
                                    // to 13 clears the placeholder.
                                    val value = when (power.value) {
                                        "1" -> TextManager.TextLookup.getText(StringKey.TERMINATION_OF_WATER_SHORTAGE)
                                        "2" -> TextManager.TextLookup.getText(StringKey.TERMINATION_OF_POWER_SHORTAGE)
                                        "3" -> TextManager.TextLookup.getText(StringKey.TERMINATION_OF_HIGH_HUMIDITY)
                                        "4" -> TextManager.TextLookup.getText(StringKey.TERMINATION_OF_RAIN)
                                        "5" -> TextManager.TextLookup.getText(StringKey.TERMINATION_OF_RAIN_DELAY)
                                        "6" -> TextManager.TextLookup.getText(StringKey.TERMINATION_OF_PLAN)
                                        "7" -> TextManager.TextLookup.getText(StringKey.TERMINATION_OF_MANUAL)
                                        "8" -> TextManager.TextLookup.getText(StringKey.TERMINATION_OF_DETECT_RAINY)
                                        "9" -> TextManager.TextLookup.getText(StringKey.TERMINATION_OF_HIGH_HUMIDITY_SKIP)
                                        "10" -> TextManager.TextLookup.getText(StringKey.TERMINATION_OF_FORECAST_RAINY)
                                        "11" -> TextManager.TextLookup.getText(StringKey.TERMINATION_OF_VALVE_ABNORMAL)
                                        "12" -> TextManager.TextLookup.getText(StringKey.TERMINATION_OF_MAIN_VALVE_ABNORMAL)
                                        "13" -> TextManager.TextLookup.getText(StringKey.TERMINATION_OF_EDGE_CONTROL_STOP)
                                        else -> ""
                                    }
                                    out = out.replace("[${power.key}]", value)
                                }
                            }
                        }

                    }

                    // The event time is stored with a "T" between date and time, so the T is
                    // swapped for a space to match the yyyy-MM-dd HH:mm:ss pattern before the date
                    // is formatted with the home's date format.
                    val date = DateUtils.parseDate("yyyy-MM-dd HH:mm:ss", event.time.replace("T", " "))
                    out = out.replace("[time]", DateFormatter.formatDateTimeOf(Business.mHome?.dateFormat, date))

                    // The logo marker appears only when a rule chose mode "3". The image span is
                    // added only when the marker is found past the first character; otherwise the
                    // plain string is shown.
                    val index = out.indexOf(logoPlaceholder)
                    if (index > 0){
                        val span = SpannableString(out)
                        val textDrawable = context.getDrawable(R.mipmap.img_cycle_logo)
                        // The icon is made 14dp square in pixels for the current screen density.
                        // For example, at a density of 2.0 this gives 28 px.
                        val textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14f, context.resources.displayMetrics).toInt()
                        textDrawable?.setBounds(0, 0, textSize, textSize)
                        // The span covers index to index + 10, the exact length of the logo
                        // marker, so the marker characters are drawn as the icon instead of text.
                        span.setSpan(ImageSpan(textDrawable!!, ImageSpan.ALIGN_CENTER), index, index + 10, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                        holder.contentView.text = span
                    } else {
                        holder.contentView.text = out
                    }

                    // Informational events share the hint colour; the alarm branches further down
                    // use the red colour instead.
                    CommonUtils.setTextColorRes(context,R.color.text_smart_config_hint,holder.contentView)
                }
                // Water usage record. Only type "3" volume rules and type "4" duration rules are
                // filled in, each into the placeholder named by its key.
                EventCatalog.waterUsageRecord.code -> {
                    var out = TextManager.TextLookup.getText(StringKey.EVENT_CONTENT_WATER_USAGE)
                    if (event.rule.isNotEmpty()) {
                        for (power in event.rule) {
                            if (power.type == "3") { // 水量
                                if (Business.mHome != null){
                                    try {
                                        val value = "" + if (Business.mHome?.volumeUnit == 0) {
                                            "${power.value.toFloat() / 10}${TextManager.TextLookup.getText(StringKey.UNIT_CAPACITY_L)}"
                                        } else {
                                            val capacity = (power.value.toFloat()/10 * 0.2642f)
                                            val source = capacity.toDouble()
                                            // Small gallon amounts keep two decimals. For example,
                                            // "300" is 30 L, which is 7.926 gallons and shows as
                                            // 7.93; "1000" is 100 L, which is 26.42 gallons and
                                            // shows as 26.4. In litres the value is shown without
                                            // rounding.
                                            val scale = if (capacity < 10) 2 else 1

                                            val usage = BigDecimal(source).divide(BigDecimal(1), scale, RoundingMode.HALF_UP).toFloat()
                                            "${usage}${TextManager.TextLookup.getText(StringKey.UNIT_CAPACITY_GAL)}"
                                        }
                                        out = out.replace("[${power.key}]", value)
                                    } catch (e: NumberFormatException) {
                                        Logger.logError(tag,"水量解析错误")
                                    }
                                }
                            } else if (power.type == "4"){ // 时间
                                try {
                                    // Plain seconds here, with no minutes-only mode. For example,
                                    // 3725 becomes 1 hour, 2 minutes and 5 seconds; 60 becomes 1
                                    // minute, with the zero seconds part left out.
                                    val timeNum = power.value.toInt()
                                    val value = if (timeNum > 0) {
                                        val second = timeNum % 60
                                        val minutes = timeNum / 60 % 60
                                        val hours = timeNum / 60 / 60
                                        var timeStr = ""
                                        if (hours != 0 ) {
                                            timeStr += "$hours${TextManager.TextLookup.getText(StringKey.TIME_HOUR_S)}"
                                        }
                                        if (minutes != 0) {
                                            timeStr += "$minutes${TextManager.TextLookup.getText(StringKey.TIME_MINUTE_S)}"
                                        }
                                        if (second != 0)
                                            timeStr += "$second${TextManager.TextLookup.getText(StringKey.TIME_SECOND_S)}"
                                        timeStr
                                    } else {
                                        "0${TextManager.TextLookup.getText(StringKey.TIME_SECOND_S)}"
                                    }
                                    out = out.replace("[${power.key}]", value)
                                } catch (e: NumberFormatException) {
                                    Logger.logError(tag,"时间解析错误")
                                }
                            }
                        }
                    }
                    val date = DateUtils.parseDate("yyyy-MM-dd HH:mm:ss", event.time.replace("T", " "))
                    out = out.replace("[time]", DateFormatter.formatDateTimeOf(Business.mHome?.dateFormat, date))
                    holder.contentView.text = out

                    CommonUtils.setTextColorRes(context,R.color.text_smart_config_hint,holder.contentView)
                }
                // Device control record. For q devices the title becomes the plain device name.
                EventCatalog.waterControlRecord.code -> {
                    if (subDevice?.pCode == ProductModel.q().pCode){
                        holder.deviceNameView.text = subDevice.name
                    }

                    var isGoodSensorTermination = false
                    // For the J, L and K models and for q devices, the mere presence of a type
                    // "16" rule selects the _W_Z templates; the rule's value is not examined for
                    // this.
                    if ((subDevice?.modelCode == ProductModel.J().modelCode) ||
                        ((subDevice?.modelCode == ProductModel.L().modelCode)) ||
                        ((subDevice?.modelCode == ProductModel.K().modelCode)) ||
                        (subDevice?.pCode == ProductModel.q().pCode)){
                        for (pos in 0 until event.rule.size) {
                            val power = event.rule[pos]
                            try {
                                if (power.type == "16") isGoodSensorTermination = true
                            } catch (e: NumberFormatException) {
                                CommonUtils.logNumberFormatError(e, Logger.instance, tag)
                            }
                        }
                    }

                    // Each placeholder key is set only together with its value, when the matching
                    // rule type is present. This is why the empty-key replacements further down
                    // change nothing.
                    var platformStr = ""
                    var statusStr = ""
                    var portStr = ""
                    var platformKey = ""
                    var statusKey = ""
                    var portKey = ""
                    var operatorValue = ""
                    var operatorKey = ""
                    var operatorPlatformValue = ""

                    if (event.rule.isNotEmpty()) {
                        val powerList = event.rule.size
                        for (pos in 0 until powerList) {
                            val power = event.rule[pos]
                            when (power.type) {
                                "1" -> {
                                    statusKey = "[device_status]"
                                    statusStr = power.value
                                }
                                "2" -> {
                                    platformKey = "[operate_platform]"
                                    operatorPlatformValue = power.value
                                }
                                "9" -> {
                                    operatorKey = "[operator]"
                                    operatorValue = power.value
                                }
                                    "16" -> {
                                        // The type "16" value is a port bitmask: bit i set means
                                        // port i + 1, and the ports are joined with commas. For
                                        // example, "5" gives "1,3" and "32768" gives "16". Bits
                                        // above 15 are ignored, and a non-numeric value leaves the
                                        // list as it was.
                                        var portString = portStr
                                        try {
                                            for (i in 0 until 16) {
                                                if ((power.value.toLong() shr i and 1L) == 1L) {
                                                    portString = if (portString.isEmpty())
                                                        "$portString${i + 1}"
                                                    else
                                                        "$portString,${i + 1}"
                                                }
                                            }
                                        } catch (e: NumberFormatException) {
                                            e.printStackTrace()
                                        }
                                        // When no bit is set, or the value failed to parse, the
                                        // port text becomes the DEVICE_BAT_NONE string.
                                        if (portString.isEmpty()) portString = TextManager.TextLookup.getText(StringKey.DEVICE_BAT_NONE)
                                        portKey = "[port]"
                                        portStr = portString
                                    }

                            }
                        }
                    }
                    // A control source of "2" picks the _APP variant of the template; with the
                    // type "16" flag set, the _W_Z variant of each template is used instead.
                    var out = if (!isGoodSensorTermination){
                        if (operatorPlatformValue == "2") {
                            TextManager.TextLookup.getText(StringKey.EVENT_CONTENT_DEVICE_CONTROL_APP)
                        } else {
                            TextManager.TextLookup.getText(StringKey.EVENT_CONTENT_DEVICE_CONTROL)
                        }
                    } else {
                        if (operatorPlatformValue == "2") {
                            TextManager.TextLookup.getText(StringKey.EVENT_CONTENT_DEVICE_CONTROL_APP_W_Z)
                        } else {
                            TextManager.TextLookup.getText(StringKey.EVENT_CONTENT_DEVICE_CONTROL_W_Z)
                        }
                    }
                    // Same mapping as in the watering branch, with the addition of "7", the socket
                    // power-on mode. If no type "2" rule exists, this is an empty string.
                    platformStr = when (operatorPlatformValue) {
                        "1" -> {
                            TextManager.TextLookup.getText(StringKey.CTRL_MODE_MANUAL)
                        }
                        "2" -> {
                            TextManager.TextLookup.getText(StringKey.CTRL_MODE_APP)
                        }
                        "3" -> {
                            TextManager.TextLookup.getText(StringKey.CTRL_MODE_CONTROL_CENTER)
                        }
                        "4" -> {
                            TextManager.TextLookup.getText(StringKey.CTRL_MODE_PLAN)
                        }
                        "5" -> {
                            TextManager.TextLookup.getText(StringKey.CTRL_MODE_PLATFORM)
                        }
                        "6" -> {
                            TextManager.TextLookup.getText(StringKey.CTRL_MODE_VOICE)
                        }
                        "7" -> {
                            TextManager.TextLookup.getText(StringKey.CTRL_MODE_SOCKET_POWER_ON)
                        }
                        "8" -> {
                            TextManager.TextLookup.getText(StringKey.CTRL_MODE_PLATFORM_MANUAL)
                        }
                        "9" -> {
                            TextManager.TextLookup.getText(StringKey.CTRL_MODE_GATEWAY)
                        }
                        "10" -> {
                            TextManager.TextLookup.getText(StringKey.CTRL_MODE_EDGE)
                        }
                        else -> ""
                    }

                    // The status code becomes text. Codes "1" and "3" follow the irrigation-mode
                    // rules of the watering branch, including the logo marker for "3", and "0"
                    // means off.
                    statusStr = when (statusStr.let { statusStr }) {
                        "0" -> {
                            TextManager.TextLookup.getText(StringKey.EVENT_IRRIGATION_DEVICE_OFF)
                        }
                        "1" -> {
                            if (Business.isTiDevice(subDevice?.modelCode) || subDevice?.pCode == ProductModel.r().pCode || subDevice?.modelCode == ProductModel.t().modelCode){
                                TextManager.TextLookup.getText(StringKey.CONTROLLER_CONTINUOUS_IRRIGATION)
                            } else {
                                TextManager.TextLookup.getText(StringKey.CONTROLLER_NORMAL_IRRIGATION)
                            }
                        }
                        "2" -> {
                            TextManager.TextLookup.getText(StringKey.CONTROLLER_MIST)
                        }
                        "3" -> {
                            TextManager.TextLookup.getText(StringKey.CONTROLLER_NORMAL_IRRIGATION) + logoPlaceholder
                        }
                        else -> ""
                    }
                    // When a key stayed empty, its value is also empty, and replacing an empty
                    // string with an empty string in Kotlin leaves the text unchanged. So the
                    // replacements only act for rule types that were actually present.
                    out = out.replace(platformKey, platformStr, false)
                    out = out.replace(statusKey, statusStr, false)
                    out = out.replace(portKey, portStr, false)
                    out = out.replace(operatorKey, operatorValue, false)
                    val eventType = EventCatalog.waterControlRecord
                    eventType.loadName()
                    out = out.replace("[event_type]", eventType.getName())

                    val date = DateUtils.parseDate("yyyy-MM-dd HH:mm:ss", event.time.replace("T", " "))
                    out = out.replace("[time]", DateFormatter.formatDateTimeOf(Business.mHome?.dateFormat, date))

                    // Only status "3" adds the logo marker, so only that status reaches the
                    // image-span path, which works the same way as in the watering branch.
                    val index = out.indexOf(logoPlaceholder)
                    if (index > 0){
                        val span = SpannableString(out)
                        val textDrawable = context.getDrawable(R.mipmap.img_cycle_logo)
                        val textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14f, context.resources.displayMetrics).toInt()
                        textDrawable?.setBounds(0, 0, textSize, textSize)
                        span.setSpan(ImageSpan(textDrawable!!, ImageSpan.ALIGN_CENTER), index, index + 10, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                        holder.contentView.text = span
                    } else {
                        holder.contentView.text = out
                    }
                    CommonUtils.setTextColorRes(context,R.color.text_smart_config_hint,holder.contentView)
                }
                // Device online or offline. Each type "8" rule overwrites the content, so the last
                // one wins; a value of "1" means online and any other value means offline.
                EventCatalog.subDevicePowerOn.code -> {
                    if (event.rule.isNotEmpty()) {
                        for (power in event.rule) {
                            when (power.type) {
                                "8" -> {
                                    var out = if (power.value == "1") TextManager.TextLookup.getText(StringKey.EVENT_CONTENT_DEVICE_ONLINE) else {
                                        TextManager.TextLookup.getText(StringKey.EVENT_CONTENT_DEVICE_OFFLINE)
                                    }
                                    // Uses the time text when it is present; otherwise it formats
                                    // the epoch timestamp, in the event's own time zone when one
                                    // is given.
                                    val timeStr = if (event.time.isNotEmpty()){
                                        val df = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                                        val date = df.parse(event.time.replace("T"," "))
                                        DateFormatter.formatDateTimeOf(Business.mHome?.dateFormat, date)
                                    } else {
                                        val timeZone = if (event.timezone.isNotEmpty()) TimeZone.getTimeZone(event.timezone) else null
                                        DateFormatter.formatDateTime(Business.mHome?.dateFormat, event.timestamp, false, timeZone)
                                    }
                                    out = out.replace("[time]", timeStr)
                                    holder.contentView.text = out
                                    CommonUtils.setTextColorRes(context,R.color.text_smart_config_hint,holder.contentView)
                                }
                            }
                        }
                    }

                }
                // Socket control. It is built like the device-control branch but has no port and
                // no image span.
                EventCatalog.socketControl.code -> {
                    var out = ""
                    var policyStr = ""
                    var statusStr = ""
                    var statusKey = ""
                    var platformKey = ""
                    var operatorValue = ""
                    var operatorKey = ""
                    var operatorPlatformValue = ""

                    if (event.rule.isNotEmpty()) {
                        val powerList = event.rule.size
                        for (pos in 0 until powerList) {
                            val power = event.rule[pos]
                            when (power.type) {
                                "1" -> {
                                    statusStr = power.value
                                    statusKey = "[device_status]"
                                }
                                "2" -> {
                                    platformKey = "[operate_platform]"
                                    operatorPlatformValue = power.value
                                }
                                "9" -> {
                                    operatorKey = "[operator]"
                                    operatorValue = power.value
                                }
                            }
                        }
                    }
                    out = if (operatorPlatformValue == "2") {
                        TextManager.TextLookup.getText(StringKey.EVENT_CONTENT_DEVICE_CONTROL_APP)
                    } else {
                        TextManager.TextLookup.getText(StringKey.EVENT_CONTENT_DEVICE_CONTROL)
                    }
                    // The same source codes as the device-control branch, except that "4" is shown
                    // with the timer text instead of the plan text.
                    policyStr = when (operatorPlatformValue) {
                        "1" -> {
                            TextManager.TextLookup.getText(StringKey.CTRL_MODE_MANUAL)
                        }
                        "2" -> {
                            TextManager.TextLookup.getText(StringKey.CTRL_MODE_APP)
                        }
                        "3" -> {
                            TextManager.TextLookup.getText(StringKey.CTRL_MODE_CONTROL_CENTER)
                        }
                        "4" -> {
                            TextManager.TextLookup.getText(StringKey.CTRL_MODE_TIMER)
                        }
                        "5" -> {
                            TextManager.TextLookup.getText(StringKey.CTRL_MODE_PLATFORM)
                        }
                        "6" -> {
                            TextManager.TextLookup.getText(StringKey.CTRL_MODE_VOICE)
                        }
                        "7" -> {
                            TextManager.TextLookup.getText(StringKey.CTRL_MODE_SOCKET_POWER_ON)
                        }
                        "8" -> {
                            TextManager.TextLookup.getText(StringKey.CTRL_MODE_PLATFORM_MANUAL)
                        }
                        "9" -> {
                            TextManager.TextLookup.getText(StringKey.CTRL_MODE_GATEWAY)
                        }
                        "10" -> {
                            TextManager.TextLookup.getText(StringKey.CTRL_MODE_EDGE)
                        }
                        else -> ""
                    }
                    // Only "0" reads as off. Any other value, including the empty string left when
                    // no type "1" rule exists, reads as on.
                    statusStr = if (statusStr == "0"){
                        TextManager.TextLookup.getText(StringKey.WIFI_SOCKET_TAKE_OFF)
                    } else {
                        TextManager.TextLookup.getText(StringKey.WIFI_SOCKET_TAKE_ON)
                    }
                    out = out.replace(platformKey, policyStr, false)
                    // The status text is never empty at this point, so replacing an empty key with
                    // it would insert the text between every character. The guard skips the
                    // replacement when no status rule set the key.
                    if (statusKey.isNotEmpty()) out = out.replace(statusKey, statusStr, false)
                    out = out.replace(operatorKey, operatorValue, false)
                    val eventType = EventCatalog.socketControl
                    eventType.loadName()
                    out = out.replace("[event_type]", eventType.getName())

                    val date = DateUtils.parseDate("yyyy-MM-dd HH:mm:ss", event.time.replace("T", " "))
                    out = out.replace("[time]", DateFormatter.formatDateTimeOf(Business.mHome?.dateFormat, date))
                    holder.contentView.text = out
                    CommonUtils.setTextColorRes(context,R.color.text_smart_config_hint,holder.contentView)
                }
                // Valve detection lists the ports from the type "16" bitmask, decoded the same way
                // as above, or the none text when no bit is set.
                EventCatalog.valveDetection.code -> {
                    var portStr = ""
                    if (event.rule.isNotEmpty()) {
                        val powerList = event.rule.size
                        for (pos in 0 until powerList) {
                            val power = event.rule[pos]
                            if (power.type == "16"){
                                var portString = portStr
                                try {
                                    for (i in 0 until 16) {
                                        if ((power.value.toLong() shr i and 1L) == 1L) {
                                            portString = if (portString.isEmpty())
                                                "$portString${i + 1}"
                                            else
                                                "$portString,${i + 1}"
                                        }
                                    }
                                } catch (e: NumberFormatException) {
                                    e.printStackTrace()
                                }
                                portStr = portString
                            }
                        }
                    }
                    if (portStr.isEmpty()) portStr = TextManager.TextLookup.getText(StringKey.DEVICE_BAT_NONE)
                    var out = TextManager.TextLookup.getText(StringKey.CONTENT_VALVE_DETECTION)
                    out = out.replace("[port]", portStr)
                    val eventType = EventCatalog.valveDetection
                    eventType.loadName()
                    out = out.replace("[event_type]", eventType.getName())

                    val date = DateUtils.parseDate("yyyy-MM-dd HH:mm:ss", event.time.replace("T", " "))
                    out = out.replace("[time]", DateFormatter.formatDateTimeOf(Business.mHome?.dateFormat, date))
                    holder.contentView.text = out
                    CommonUtils.setTextColorRes(context,R.color.text_smart_config_hint,holder.contentView)
                }
                // Close alarm. The operator comes from the last type "9" rule, or is blank when
                // there is none.
                EventCatalog.closeAlarm.code -> {
                    var operatorValue = ""
                    if (event.rule.isNotEmpty()) {
                        val powerList = event.rule.size
                        for (pos in 0 until powerList) {
                            val power = event.rule[pos]
                            if (power.type == "9"){
                                operatorValue = power.value
                            }
                        }
                    }
                    var out = TextManager.TextLookup.getText(StringKey.CONTENT_CLOSE_ALARM)
                    out = out.replace("[operator]", operatorValue)
                    val eventType = EventCatalog.closeAlarm
                    eventType.loadName()
                    out = out.replace("[event_type]", eventType.getName())

                    val date = DateUtils.parseDate("yyyy-MM-dd HH:mm:ss", event.time.replace("T", " "))
                    out = out.replace("[time]", DateFormatter.formatDateTimeOf(Business.mHome?.dateFormat, date))
                    holder.contentView.text = out
                    CommonUtils.setTextColorRes(context, R.color.text_smart_config_hint, holder.contentView)
                }
                // Gateway online or offline. This works like the power-on branch, but the
                // timestamp fallback passes no time zone.
                EventCatalog.gatewayStatusRecord.code -> {
                    if (event.rule.isNotEmpty()) {
                        for (power in event.rule) {
                            when (power.type) {
                                "8" -> {
                                    var out = if (power.value == "1") TextManager.TextLookup.getText(StringKey.EVENT_CONTENT_GATEWAY_ONLINE) else {
                                        TextManager.TextLookup.getText(StringKey.EVENT_CONTENT_GATEWAY_OFFLINE)
                                    }
                                    val timeStr = if (event.time.isNotEmpty()){
                                        val df = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                                        val date = df.parse(event.time.replace("T"," "))
                                        DateFormatter.formatDateTimeOf(Business.mHome?.dateFormat, date)
                                    } else {
                                        DateFormatter.formatDateTime(Business.mHome?.dateFormat, event.timestamp, false)
                                    }
                                    out = out.replace("[time]", timeStr)
                                    holder.contentView.text = out
                                    CommonUtils.setTextColorRes(context, R.color.text_smart_config_hint, holder.contentView)
                                }
                            }
                        }
                    }

                }
                // Leak and shortage alarms share the red colour. A leak reported by a device with
                // pCode g uses the by-sensor template.
                EventCatalog.waterLeakAlarm.code, EventCatalog.waterShortageAlarm.code -> {
                    var code = if (event.code == EventCatalog.waterLeakAlarm.code){
                        if (subDevice?.pCode == ProductModel.g().pCode){
                            StringKey.EVENT_CONTENT_LEAKAGE_BY_SENSOR
                        } else {
                            StringKey.EVENT_CONTENT_LEAKAGE
                        }
                    } else {
                        StringKey.EVENT_CONTENT_SHORTAGE
                    }
                    var out = TextManager.TextLookup.getText(code)
                    val date = DateUtils.parseDate("yyyy-MM-dd HH:mm:ss", event.time.replace("T", " "))
                    out = out.replace("[time]", DateFormatter.formatDateTimeOf(Business.mHome?.dateFormat, date))
                    holder.contentView.text = out
                    CommonUtils.setTextColorRes(context, R.color.text_red_humidity, holder.contentView)
                }
                // Both readings are in tenths of a degree: the warning value fills [max] and the
                // current value fills [value].
                EventCatalog.highTemperatureWarning.code -> {
                    var maxTemp = 0f
                    var currentTemp = 0f
                    var currentStr = ""
                    if (event.rule.isNotEmpty()) {
                        for (power in event.rule) {
                            if (power.type == "7") {
                                if (power.key == "warning_value") {
                                    try {
                                        maxTemp = power.value.toFloat() / 10
                                    } catch (e: NumberFormatException) {
                                        e.printStackTrace()
                                    }
                                } else if (power.key == "current_value") {
                                    try {
                                        // The short-range limits 32767 and -32768 mark
                                        // out-of-range readings, which are shown as HH and LL and
                                        // skip the conversion. The warning value is always
                                        // converted.
                                        if (power.value.toFloat() == Short.MAX_VALUE.toFloat()){
                                            currentStr = "HH"
                                        } else if (power.value.toFloat() == Short.MIN_VALUE.toFloat()){
                                            currentStr = "LL"
                                        } else {
                                            currentTemp = (power.value.toFloat() / 10)
                                        }
                                    } catch (e: NumberFormatException) {
                                        e.printStackTrace()
                                    }
                                }
                            }
                        }
                    }
                    // Port 2 uses the pool temperature template instead of the general one.
                    var out = if (event.port == 2){
                        TextManager.TextLookup.getText(StringKey.EVENT_HIGH_POOL_TEMP_CONTENT)
                    } else {
                        TextManager.TextLookup.getText(StringKey.EVENT_HIGH_TEMP_CONTENT)
                    }
                    val temperatureUnit: String
                    var valueMax = ""
                    var value = currentStr
                    // Readings are treated as Fahrenheit. Unit 0 converts to Celsius with (F - 32)
                    // / 1.8, and unit 1 shows the value as is; both round half-up to one decimal.
                    // For example, "770" is 77.0 °F, which becomes 25.0 °C.
                    when (Business.mHome?.temperatureUnit) {
                        0 -> {
                            valueMax = BigDecimal(((maxTemp - 32) / 1.8)).setScale(1, BigDecimal.ROUND_HALF_UP).toString()
                            value = if (currentStr.isEmpty()) {
                                BigDecimal(((currentTemp - 32) / 1.8)).setScale(1, BigDecimal.ROUND_HALF_UP).toString()
                            } else { currentStr }
                            temperatureUnit = TextManager.TextLookup.getText(StringKey.UNIT_TEMPERATURE_CELSIUS)
                        }
                        1 -> {
                            // The float's decimal text is fed into BigDecimal here, so 77.0 stays
                            // exactly 77.0 before rounding.
                            valueMax = BigDecimal(maxTemp.toString()).setScale(1, BigDecimal.ROUND_HALF_UP).toString()
                            value = if (currentStr.isEmpty()) {
                                BigDecimal(currentTemp.toString()).setScale(1, BigDecimal.ROUND_HALF_UP).toString()
                            } else { currentStr }
                            temperatureUnit = TextManager.TextLookup.getText(StringKey.UNIT_TEMPERATURE_FAHRENHEIT)
                        }
                        else -> {
                            temperatureUnit = ""
                        }
                    }
                    val date = DateUtils.parseDate("yyyy-MM-dd HH:mm:ss", event.time.replace("T", " "))
                    out = out.replace("[time]", DateFormatter.formatDateTimeOf(Business.mHome?.dateFormat, date))
                    out = out.replace("[max]", valueMax)
                    out = out.replace("[value]", value)
                    out = out.replace("[unit]", temperatureUnit)
                    holder.contentView.text = out
                    CommonUtils.setTextColorRes(context, R.color.text_red_humidity, holder.contentView)
                }
                // Low temperature alarm. It is parsed and converted exactly like the
                // high-temperature branch, but fills [min] instead of [max].
                EventCatalog.lowTemperatureWarning.code -> {
                    var minTemp = 0f
                    var currentTemp = 0f
                    var currentStr = ""
                    if (event.rule.isNotEmpty()) {
                        for (power in event.rule) {
                            if (power.type == "7") {
                                if (power.key == "warning_value") {
                                    try {
                                        minTemp = power.value.toFloat() / 10
                                    } catch (e: NumberFormatException) {
                                        e.printStackTrace()
                                    }
                                } else if (power.key == "current_value") {
                                    try {
                                        if (power.value.toFloat() == Short.MAX_VALUE.toFloat()){
                                            currentStr = "HH"
                                        } else if (power.value.toFloat() == Short.MIN_VALUE.toFloat()){
                                            currentStr = "LL"
                                        } else {
                                            currentTemp = (power.value.toFloat() / 10)
                                        }
                                    } catch (e: NumberFormatException) {
                                        e.printStackTrace()
                                    }
                                }
                            }
                        }
                    }
                    var out = if (event.port == 2){
                        TextManager.TextLookup.getText(StringKey.EVENT_LOW_POOL_TEMP_CONTENT)
                    } else {
                        TextManager.TextLookup.getText(StringKey.EVENT_LOW_TEMP_CONTENT)
                    }
                    val temperatureUnit: String
                    var valueMin = ""
                    var value = currentStr
                    when (Business.mHome?.temperatureUnit) {
                        0 -> {
                            valueMin = BigDecimal(((minTemp - 32) / 1.8)).setScale(1, BigDecimal.ROUND_HALF_UP).toString()
                            value = if (currentStr.isEmpty()) {
                                BigDecimal(((currentTemp - 32) / 1.8)).setScale(1, BigDecimal.ROUND_HALF_UP).toString()
                            } else { currentStr }
                            temperatureUnit = TextManager.TextLookup.getText(StringKey.UNIT_TEMPERATURE_CELSIUS)
                        }
                        1 -> {
                            valueMin = BigDecimal(minTemp.toString()).setScale(1, BigDecimal.ROUND_HALF_UP).toString()
                            value = if (currentStr.isEmpty()) {
                                BigDecimal(currentTemp.toString()).setScale(1, BigDecimal.ROUND_HALF_UP).toString()
                            } else { currentStr }
                            temperatureUnit = TextManager.TextLookup.getText(StringKey.UNIT_TEMPERATURE_FAHRENHEIT)
                        }
                        else -> {
                            temperatureUnit = ""
                        }
                    }
                    val date = DateUtils.parseDate("yyyy-MM-dd HH:mm:ss", event.time.replace("T", " "))
                    out = out.replace("[time]", DateFormatter.formatDateTimeOf(Business.mHome?.dateFormat, date))
                    out = out.replace("[min]", valueMin)
                    out = out.replace("[value]", value)
                    out = out.replace("[unit]", temperatureUnit)
                    holder.contentView.text = out
                    CommonUtils.setTextColorRes(context, R.color.text_red_humidity, holder.contentView)
                }
                // Freeze alarm. Only the current reading is used, with the same sentinel markers
                // and unit handling as the temperature alarms.
                EventCatalog.freeze.code -> {
                    var currentTemp = 0f
                    var currentStr = ""
                    if (event.rule.isNotEmpty()) {
                        for (power in event.rule) {
                            if (power.type == "7") {
                                if (power.key == "current_value") {
                                    try {
                                        if (power.value.toFloat() == Short.MAX_VALUE.toFloat()){
                                            currentStr = "HH"
                                        } else if (power.value.toFloat() == Short.MIN_VALUE.toFloat()){
                                            currentStr = "LL"
                                        } else {
                                            currentTemp = (power.value.toFloat() / 10)
                                        }
                                    } catch (e: NumberFormatException) {
                                        e.printStackTrace()
                                    }
                                }
                            }
                        }
                    }
                    var out = TextManager.TextLookup.getText(StringKey.EVENT_FREEZE_CONTENT)
                    val temperatureUnit: String
                    var value = currentStr
                    when (Business.mHome?.temperatureUnit) {
                        0 -> {
                            value = if (currentStr.isEmpty()) {
                                BigDecimal(((currentTemp - 32) / 1.8)).setScale(1, BigDecimal.ROUND_HALF_UP).toString()
                            } else { currentStr }
                            temperatureUnit = TextManager.TextLookup.getText(StringKey.UNIT_TEMPERATURE_CELSIUS)
                        }
                        1 -> {
                            value = if (currentStr.isEmpty()) {
                                BigDecimal(currentTemp.toString()).setScale(1, BigDecimal.ROUND_HALF_UP).toString()
                            } else { currentStr }
                            temperatureUnit = TextManager.TextLookup.getText(StringKey.UNIT_TEMPERATURE_FAHRENHEIT)
                        }
                        else -> {
                            temperatureUnit = ""
                        }
                    }
                    val date = DateUtils.parseDate("yyyy-MM-dd HH:mm:ss", event.time.replace("T", " "))
                    out = out.replace("[time]", DateFormatter.formatDateTimeOf(Business.mHome?.dateFormat, date))
                    out = out.replace("[value]", value)
                    out = out.replace("[unit]", temperatureUnit)
                    holder.contentView.text = out
                    CommonUtils.setTextColorRes(context, R.color.text_red_humidity, holder.contentView)
                }
                // Humidity values are whole percentages. A value that does not parse leaves 0 in
                // the text.
                EventCatalog.highHumidity.code -> {
                    var maxHumidity = 0
                    var currentHumidity = 0
                    if (event.rule.isNotEmpty()) {
                        for (power in event.rule) {
                            if (power.type == "10") {
                                if (power.key == "warning_value") {
                                    try {
                                        maxHumidity = power.value.toInt()
                                    } catch (e: NumberFormatException) {
                                        e.printStackTrace()
                                    }
                                } else if (power.key == "current_value") {
                                    try {
                                        currentHumidity = power.value.toInt()
                                    } catch (e: NumberFormatException) {
                                        e.printStackTrace()
                                    }
                                }
                            }
                        }
                    }
                    var out = TextManager.TextLookup.getText(StringKey.EVENT_HIGH_HUMIDITY_CONTENT)
                    val date = DateUtils.parseDate("yyyy-MM-dd HH:mm:ss", event.time.replace("T", " "))
                    out = out.replace("[time]", DateFormatter.formatDateTimeOf(Business.mHome?.dateFormat, date))
                    out = out.replace("[max]", maxHumidity.toString())
                    out = out.replace("[value]", currentHumidity.toString())
                    out = out.replace("[unit]", "%")
                    holder.contentView.text = out
                    CommonUtils.setTextColorRes(context, R.color.text_red_humidity, holder.contentView)
                }
                // Low humidity works the same way as high humidity, but fills [min].
                EventCatalog.lowHumidity.code -> {
                    var minHumidity = 0
                    var currentHumidity = 0
                    if (event.rule.isNotEmpty()) {
                        for (power in event.rule) {
                            if (power.type == "10") {
                                if (power.key == "warning_value") {
                                    try {
                                        minHumidity = power.value.toInt()
                                    } catch (e: NumberFormatException) {
                                        e.printStackTrace()
                                    }
                                } else if (power.key == "current_value") {
                                    try {
                                        currentHumidity = power.value.toInt()
                                    } catch (e: NumberFormatException) {
                                        e.printStackTrace()
                                    }
                                }
                            }
                        }
                    }
                    var out = TextManager.TextLookup.getText(StringKey.EVENT_LOW_HUMIDITY_CONTENT)
                    val date = DateUtils.parseDate("yyyy-MM-dd HH:mm:ss", event.time.replace("T", " "))
                    out = out.replace("[time]", DateFormatter.formatDateTimeOf(Business.mHome?.dateFormat, date))
                    out = out.replace("[min]", minHumidity.toString())
                    out = out.replace("[value]", currentHumidity.toString())
                    out = out.replace("[unit]", "%")
                    holder.contentView.text = out
                    CommonUtils.setTextColorRes(context, R.color.text_red_humidity, holder.contentView)
                }
                // Excessive water use. Each placeholder is replaced as soon as its rule is seen,
                // so a value that fails to parse still appears, as 0 with its unit.
                EventCatalog.excessiveWaterConsumption.code -> {
                    var maxUsageTime = 0
                    var maxUsageAmount = 0
                    var usageAmount = 0f
                    val waterUnit = if (Business.mHome?.volumeUnit == 0) TextManager.TextLookup.getText(StringKey.UNIT_CAPACITY_L) else TextManager.TextLookup.getText(StringKey.UNIT_CAPACITY_GAL)
                    var value = TextManager.TextLookup.getText(StringKey.EVENT_CONTENT_EXCESSIVE_WATER_CONS)
                    if (event.rule.isNotEmpty()) {
                        for (power in event.rule) {
                            if (power.type == "5"){ // 用时
                                if (power.key == "time_hours") {
                                    try {
                                        maxUsageTime = power.value.toInt()
                                    } catch (e: NumberFormatException) {
                                        e.printStackTrace()
                                    }
                                    val timeUnit = TextManager.TextLookup.getText(StringKey.TIME_HOUR_S)
                                    // Languages whose needSpace is set get a space between the
                                    // number and its unit.
                                    val valueS = if (Business.languageBean.needSpace) "${maxUsageTime} $timeUnit" else "${maxUsageTime}$timeUnit"
                                    val key = "[${power.key}]"
                                    value = value.replace(key, valueS, false)
                                }
                            } else if (power.type == "3"){ // 用水量
                                if (power.key == "threshold") {
                                    try {
                                        if (Business.mHome?.volumeUnit == 0) {
                                            // The threshold is in tenths of a litre and is cut to
                                            // whole litres by integer division, or converted to
                                            // gallons and rounded to a whole number. For example,
                                            // "1000" gives 100 L or 26 gal.
                                            maxUsageAmount = power.value.toInt() / 10
                                        } else {
                                            maxUsageAmount = BigDecimal((power.value.toInt() / 10f * 0.2642)).setScale(0, BigDecimal.ROUND_HALF_UP).toInt()
                                        }
                                    } catch (e: NumberFormatException) {
                                        e.printStackTrace()
                                    }
                                    val valueS = if (Business.languageBean.needSpace) "${maxUsageAmount} $waterUnit" else "${maxUsageAmount}$waterUnit"
                                    val key = "[${power.key}]"
                                    value = value.replace(key, valueS, false)
                                } else if (power.key == "usage") {
                                    try {
                                        if (Business.mHome?.volumeUnit == 0) {
                                            // Usage keeps one decimal in litres and two decimals
                                            // in gallons below 10 gallons. For example, "300"
                                            // gives 30.0 L or 7.93 gal.
                                            usageAmount = BigDecimal((power.value.toInt() / 10.0)).setScale(1, BigDecimal.ROUND_HALF_UP).toFloat()
                                        } else {
                                            val capacity = power.value.toInt() / 10.0 * 0.2642
                                            val scale = if (capacity < 10) 2 else 1
                                            usageAmount = BigDecimal(capacity).setScale(scale, BigDecimal.ROUND_HALF_UP).toFloat()
                                        }
                                    } catch (e: NumberFormatException) {
                                        e.printStackTrace()
                                    }
                                    val valueS = if (Business.languageBean.needSpace) "${usageAmount} $waterUnit" else "${usageAmount}${waterUnit}"
                                    val key = "[${power.key}]"
                                    value = value.replace(key, valueS, false)
                                }
                            }
                        }
                    }
                    // Same time fallback as the power-on branch: the time text first, then the
                    // timestamp in the event's time zone.
                    val timeStr = if (event.time.isNotEmpty()){
                        val df = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                        val date = df.parse(event.time.replace("T"," "))
                        DateFormatter.formatDateTimeOf(Business.mHome?.dateFormat, date)
                    } else {
                        val timeZone = if (event.timezone.isNotEmpty()) TimeZone.getTimeZone(event.timezone) else null
                        DateFormatter.formatDateTime(Business.mHome?.dateFormat, event.timestamp, false, timeZone)
                    }
                    value = value.replace("[time]", timeStr)
                    holder.contentView.text = value
                    CommonUtils.setTextColorRes(context, R.color.text_red_humidity, holder.contentView)
                }
                // CO2 values are whole numbers, shown with the PPM unit.
                EventCatalog.co2Excessive.code -> {
                    var maxMax = 0
                    var maxCurrent = 0
                    if (event.rule.isNotEmpty()) {
                        for (power in event.rule) {
                            if (power.type == "12") {
                                if (power.key == "warning_value") {
                                    try {
                                        maxMax = power.value.toInt()
                                    } catch (e: NumberFormatException) {
                                        e.printStackTrace()
                                    }
                                } else if (power.key == "current_value") {
                                    try {
                                        maxCurrent = power.value.toInt()
                                    } catch (e: NumberFormatException) {
                                        e.printStackTrace()
                                    }
                                }
                            }
                        }
                    }
                    var out = TextManager.TextLookup.getText(StringKey.EVENT_CO2_EXCESSIVE_CONTENT)
                    val date = DateUtils.parseDate("yyyy-MM-dd HH:mm:ss", event.time.replace("T", " "))
                    out = out.replace("[time]", DateFormatter.formatDateTimeOf(Business.mHome?.dateFormat, date))
                    out = out.replace("[max]", maxMax.toString())
                    out = out.replace("[value]", maxCurrent.toString())
                    out = out.replace("[unit]", "PPM")
                    holder.contentView.text = out
                    CommonUtils.setTextColorRes(context, R.color.text_red_humidity, holder.contentView)
                }
                // Power values are in tenths of a watt, so "12345" is 1234.5 W.
                EventCatalog.powerExcessive.code -> {
                    var maxMax = 0f
                    var maxCurrent = 0f
                    if (event.rule.isNotEmpty()) {
                        for (power in event.rule) {
                            if (power.type == "14") {
                                if (power.key == "warning_electric_power") {
                                    try {
                                        maxMax = power.value.toInt() / 10f
                                    } catch (e: NumberFormatException) {
                                        e.printStackTrace()
                                    }
                                } else if (power.key == "current_electric_power") {
                                    try {
                                        maxCurrent = power.value.toInt() / 10f
                                    } catch (e: NumberFormatException) {
                                        e.printStackTrace()
                                    }
                                }
                            }
                        }
                    }
                    // 阈值最大单位和值
                    var maxMaxStr = ""
                    var maxMaxUnit = ""
                    var maxMaxTemp = 1f
                    var showMaxMaxDecimal = 0
                    // Picks the unit and the number of decimals by size. Below 1000 W: W with one
                    // decimal. Below 10,000 W: W with none. Below 100,000 W: kW with two decimals.
                    // Below 1,000,000 W: kW with one decimal. From there up: kW with none. A
                    // negative value matches no tier and keeps divisor 1, scale 0 and an empty
                    // unit.
                    if (maxMax>=0 && maxMax<1000){
                        maxMaxUnit = "W"
                        maxMaxTemp = 1f
                        showMaxMaxDecimal = 1
                    } else if (maxMax>=1000 && maxMax<10_000){
                        maxMaxUnit = "W"
                        maxMaxTemp = 1f
                        showMaxMaxDecimal = 0
                    } else if (maxMax>=10_000 && maxMax<100_000){
                        maxMaxUnit = "kW"
                        maxMaxTemp = 1000f
                        showMaxMaxDecimal = 2
                    } else if (maxMax>=100_000 && maxMax<1_000_000){
                        maxMaxUnit = "kW"
                        maxMaxTemp = 1000f
                        showMaxMaxDecimal = 1
                    } else if (maxMax>=1_000_000 && maxMax<9_999_000 || maxMax>=9_999_000){
                        maxMaxUnit = "kW"
                        maxMaxTemp = 1000f
                        showMaxMaxDecimal = 0
                    }
                    // For example, 12345.6 W falls in the third tier and becomes 12.3456 kW, which
                    // rounds to 12.35.
                    var maxMaxDouble = maxMax.toDouble() / maxMaxTemp
                    val maxMaxBigdecimal = BigDecimal(maxMaxDouble)
                    maxMaxStr = maxMaxBigdecimal.setScale(showMaxMaxDecimal, RoundingMode.HALF_UP).toString()
                    // 当前功率的单位和值
                    var currentMaxStr = ""
                    var currentMaxUnit = ""
                    var currentMaxTemp = 1f
                    var showCurrentMaxDecimal = 0
                    // The current reading uses the same size tiers as the threshold, so the two
                    // can show different units.
                    if (maxCurrent>=0 && maxCurrent<1000){
                        currentMaxUnit = "W"
                        currentMaxTemp = 1f
                        showCurrentMaxDecimal = 1
                    } else if (maxCurrent>=1000 && maxCurrent<10_000){
                        currentMaxUnit = "W"
                        currentMaxTemp = 1f
                        showCurrentMaxDecimal = 0
                    } else if (maxCurrent>=10_000 && maxCurrent<100_000){
                        currentMaxUnit = "kW"
                        currentMaxTemp = 1000f
                        showCurrentMaxDecimal = 2
                    } else if (maxCurrent>=100_000 && maxCurrent<1_000_000){
                        currentMaxUnit = "kW"
                        currentMaxTemp = 1000f
                        showCurrentMaxDecimal = 1
                    } else if (maxCurrent>=1_000_000 && maxCurrent<9_999_000 || maxCurrent>=9_999_000){
                        currentMaxUnit = "kW"
                        currentMaxTemp = 1000f
                        showCurrentMaxDecimal = 0
                    }
                    var currentMaxDouble = maxCurrent.toDouble() / currentMaxTemp
                    val currentMaxBigdecimal = BigDecimal(currentMaxDouble)
                    currentMaxStr = currentMaxBigdecimal.setScale(showCurrentMaxDecimal, RoundingMode.HALF_UP).toString()
                    // 生成字符串
                    var out = TextManager.TextLookup.getText(StringKey.EVENT_POWER_EXCESSIVE_CONTENT)
                    val date = DateUtils.parseDate("yyyy-MM-dd HH:mm:ss", event.time.replace("T", " "))
                    out = out.replace("[time]", DateFormatter.formatDateTimeOf(Business.mHome?.dateFormat, date))
                    out = out.replace("[max]", maxMaxStr)
                    out = out.replace("[max_unit]", maxMaxUnit)
                    out = out.replace("[value]", currentMaxStr)
                    out = out.replace("[current_unit]", currentMaxUnit)

                    holder.contentView.text = out
                    CommonUtils.setTextColorRes(context, R.color.text_red_humidity, holder.contentView)
                }
                // Cost values are in hundredths, so "12345" is 123.45.
                EventCatalog.costExcessive.code -> {
                    var maxMax = 0f
                    var maxCurrent = 0f
                    if (event.rule.isNotEmpty()) {
                        for (power in event.rule) {
                            if (power.type == "13") {
                                if (power.key == "warning_value") {
                                    try {
                                        maxMax = power.value.toFloat() / 100
                                    } catch (e: NumberFormatException) {
                                        e.printStackTrace()
                                    }
                                } else if (power.key == "current_value") {
                                    try {
                                        maxCurrent = power.value.toFloat() / 100
                                    } catch (e: NumberFormatException) {
                                        e.printStackTrace()
                                    }
                                }
                            }
                        }
                    }
                    // The threshold is rounded to a whole amount and the current cost to two
                    // decimals. For example, 123.45 shows as 123 and 123.45.
                    val maxMaxStr = BigDecimal(maxMax.toString()).setScale(0, RoundingMode.HALF_UP).toString()
                    val currentMaxStr = BigDecimal(maxCurrent.toString()).setScale(2, RoundingMode.HALF_UP).toString()
                    var out = TextManager.TextLookup.getText(StringKey.EVENT_COST_EXCESSIVE_CONTENT)
                    val date = DateUtils.parseDate("yyyy-MM-dd HH:mm:ss", event.time.replace("T", " "))
                    out = out.replace("[time]", DateFormatter.formatDateTimeOf(Business.mHome?.dateFormat, date))
                    out = out.replace("[max]", maxMaxStr)
                    out = out.replace("[value]", currentMaxStr)
                    // When there is no home or no currency character, the text falls back to the
                    // dollar sign.
                    val currency = Business.mHome?.currencyCharacter?:"$"
                    out = out.replace("[currency]", currency)
                    holder.contentView.text = out
                    CommonUtils.setTextColorRes(context, R.color.text_red_humidity, holder.contentView)
                }
                // Valve failure. Type "15" with value "1" is reported as a closing abnormality,
                // and every other value as a valve abnormality.
                EventCatalog.valveFailure.code -> {
                    holder.deviceNameView.text = if (subDevice?.getDisplayName(true).isNullOrEmpty()) event.subDeviceName else subDevice?.getDisplayName(true)
                    var statusStr = ""
                    if (event.rule.isNotEmpty()) {
                        val powerList = event.rule.size
                        for (pos in 0 until powerList) {
                            val power = event.rule[pos]
                            when (power.type) {
                                "15" -> {
                                    statusStr = when(power.value){
                                        "0" -> TextManager.TextLookup.getText(StringKey.TERMINATION_OF_VALVE_ABNORMAL)
                                        "1" -> TextManager.TextLookup.getText(StringKey.VALVE_CLOSE_ABNORMALITY)
                                        else -> TextManager.TextLookup.getText(StringKey.TERMINATION_OF_VALVE_ABNORMAL)
                                    }
                                }
                            }
                        }
                    }

                    var out = TextManager.TextLookup.getText(StringKey.CONTENT_VALVE_FAILURE_N_Z)
                    // The port is taken from the looked-up device, as in the watering branch.
                    out = out.replace("[port]", subDevice?.port.toString())
                    out = out.replace("[code]", statusStr)
                    val eventType = EventCatalog.valveFailure
                    eventType.loadName()
                    out = out.replace("[event_type]", eventType.getName())

                    val date = DateUtils.parseDate("yyyy-MM-dd HH:mm:ss", event.time.replace("T", " "))
                    out = out.replace("[time]", DateFormatter.formatDateTimeOf(Business.mHome?.dateFormat, date))
                    holder.contentView.text = out
                    CommonUtils.setTextColorRes(context, R.color.text_red_humidity, holder.contentView)
                }
                // Low battery needs no rule values; only the time is filled in.
                EventCatalog.lowBattery.code -> {
                    var out = TextManager.TextLookup.getText(StringKey.EVENT_CONTENT_LOW_POWER)
                    val date = DateUtils.parseDate("yyyy-MM-dd HH:mm:ss", event.time.replace("T", " "))
                    out = out.replace("[time]", DateFormatter.formatDateTimeOf(Business.mHome?.dateFormat, date))
                    holder.contentView.text = out
                    CommonUtils.setTextColorRes(context, R.color.text_red_humidity, holder.contentView)
                }
            }

            // Characters 8 to 12 of timeStr are read as an HH:mm clock time, such as 14:30.
            val time = event.timeStr.substring(8, 13)
            // For a 12-hour display, the time is parsed and reformatted both in UTC, so the clock
            // value is not shifted. For example, 14:30 becomes 02:30 PM, or PM 02:30 when the
            // language puts the marker first. A parse failure falls back to a timestamp of 0.
            val apmString = if (Business.mHome?.timeUnit == 1) {
                val simpleDateFormat = SimpleDateFormat("HH:mm")
                simpleDateFormat.timeZone = TimeZone.getTimeZone("UTC")
                val date = simpleDateFormat.parse(time)
                val timestamp = date?.time ?: 0L

                // The zh-CN language gets Chinese AM/PM markers; every other language gets English
                // ones.
                val locale = if (Business.language == "zh-CN") Locale.CHINESE else Locale.ENGLISH
                val simpleDateFormatApm = if (Business.languageBean.isApmStart) SimpleDateFormat("a hh:mm", locale) else  SimpleDateFormat("hh:mm a", locale)
                simpleDateFormatApm.timeZone = TimeZone.getTimeZone("UTC")
                simpleDateFormatApm.format(timestamp)
            } else time
            holder.timeView.text = apmString  // Set time

            /* Set splitter, the last one does not need to be shown */
            if (position == dataList.size - 1 || getItemViewType(position + 1) == 0) {
                // The bottom line is hidden on the last row and on the last event before a new day
                // header, so no line runs past the end of a day.
                holder.bottomLine.visibility = View.INVISIBLE
            } else {
                holder.bottomLine.visibility = View.VISIBLE
            }
            /* The top line is hidden right below a section header */
            if (getItemViewType(position - 1) == 0) {
                // Reads the row above. Since a header always precedes the first event, this
                // position exists for an event row, and the top line is hidden just below a
                // header.
                holder.topLine.visibility = View.INVISIBLE
            } else {
                holder.topLine.visibility = View.VISIBLE
            }

            // Codes 1 to 127 get the themed custom icon and codes 128 to 255 get the warning icon.
            // Any other code, including 0 and anything above 255, also falls back to the custom
            // icon.
            when (event.code) {
                in 1..127 -> {
                    holder.eventTypeIcon.setImageDrawable(ThemeColors.getDrawable(context, R.mipmap.img_event_custom))
                }
                in 128..255 -> {
                    holder.eventTypeIcon.setImageResource(R.mipmap.img_event_warning)
                }
                else -> {
                    holder.eventTypeIcon.setImageDrawable(ThemeColors.getDrawable(context, R.mipmap.img_event_custom))
                }
            }


            /* Content click event */
            rootView.setOnClickListener(ContentClickListener(this, holder))
        } else if (itemViewType == 0) {
            // Day header row. It uses its own layout and holder, reused through the view tag in
            // the same way as event rows.
            val holder: SectionViewHolder?
            if (convertView == null) {
                /* No buffer, create */
                rootView = LayoutInflater.from(context).inflate(R.layout.item_sp_event_section, parent, false) as View
                holder = SectionViewHolder(rootView)
                rootView.tag = holder
            } else {
                /* have cache, get */
                rootView = convertView
                holder = convertView.tag as SectionViewHolder
            }


            try {
                // timeStr is read as starting with yyyyMMdd: characters 6 and 7 give the day of
                // the month, and characters 4 and 5 give the month number, such as 03 for 3, which
                // becomes a month name. An empty timeStr leaves the views as they were.
                if (event.timeStr.isNotEmpty()) {
                    holder.dateView.text = event.timeStr.substring(6, 8)
                    holder.monthView.text = ListUtils.getMonthName(event.timeStr.substring(4, 6).toInt())
                    holder.dayOfWeekView.text = ListUtils.getDayOfWeekName(event.dayOfWeek)
                }
            } catch (e: NumberFormatException) {
                CommonUtils.logNumberFormatError(e, Logger.instance, tag)
            }
        }
        // A recycled view is returned as is after being refilled; otherwise the newly inflated
        // view is returned.
        return convertView ?: rootView!!
    }

    /**
     * Interface callback
     */
    fun interface TextCallback {
        /**
         * Single-method callback, so a Kotlin lambda can be assigned to listener. It receives a
         * char sequence together with a note id string.
         */
        fun onResult(any: CharSequence, noteId: String)
    }

    /**
     * Caches the three text views of the header layout, which are looked up once per inflated
     * view.
     */
    class SectionViewHolder(itemView: View) {
        val dateView: TextView = itemView.findViewById(R.id.tvDate)
        val monthView: TextView = itemView.findViewById(R.id.tvMonth)
        val dayOfWeekView: TextView = itemView.findViewById(R.id.tvDayOfWeek)
    }

    /**
     * Caches the event row's divider lines, icon and text views, so rebinding a recycled row needs
     * no findViewById calls.
     */
    class EventViewHolder(itemView: View) {
        val topLine: View = itemView.findViewById(R.id.topLine)
        val eventTypeIcon: ImageView = itemView.findViewById(R.id.ivEventType)
        val bottomLine: View = itemView.findViewById(R.id.bottomLine)
        @JvmField val deviceNameView: TextView = itemView.findViewById(R.id.tvDeviceName)
        val timeView: TextView = itemView.findViewById(R.id.tvTime)
        val contentView: TextView = itemView.findViewById(R.id.tvContent)
    }

    /**
     * One row of the list. A view type of 1 means an event and 0 means a day header; buildDataList
     * sets 0 on the header items it creates.
     */
    class DataItem(val eventBean: EventBean) {
        var viewType = 1
    }
}
