/*
 * Renders a compact list of watering plans, each row showing the start time, either a water amount
 * or a duration, and a mode label. Display choices follow the current home's settings in Business:
 * volumeUnit picks litres or gallons and timeUnit picks 12- or 24-hour time, while
 * Business.language picks the colon style. The list is sorted once at construction, and rows
 * recycle through a PlanViewHolder kept in the view tag.
 */
package app.ui.adapter

import android.content.Context
import android.text.SpannableStringBuilder
import android.text.style.TextAppearanceSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import text.StringKey
import app.text.TextManager
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.bean.PlanBeanNew
import com.lorrotor.homgar.constant.ProductModel
import java.math.BigDecimal
import kotlin.math.floor

class SimplePlanAdapter(private val context: Context, var plans: ArrayList<PlanBeanNew>) :
    BaseAdapter() {
    override fun getCount() = plans.size

    override fun getItem(position: Int): Any = plans[position]

    override fun getItemId(position: Int) = position.toLong()

    init {
        // sortWith reorders the caller's list in place, and only here, so a list assigned to plans
        // later keeps its own order.
        plans.sortWith(ScheduleComparator(0))
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val holder: PlanViewHolder
        val view: View

        if (convertView == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_simple_plan, parent, false)
            holder = PlanViewHolder(view)
            view.tag = holder
        } else {
            view = convertView
            holder = view.tag as PlanViewHolder
        }

        val pbn = plans[position]

        // Chinese text gets the full-width colon after the row titles.
        val separator = if (Business.language == "zh-CN") "：" else ":"

        if (pbn.planControlMode == PlanBeanNew.PlanControlMode.MODE_WATER_USAGE) {
            holder.durationTitleView.text =
                "${TextManager.lookup.getText(StringKey.COMMON_WATER_CONSUMPTION)}$separator"
            
            // 非升单位时换算为加仑，最大 1585
            val unit = if (Business.mHome?.volumeUnit == 0) {
                TextManager.lookup.getText(StringKey.UNIT_CAPACITY_L)
            } else {
                TextManager.lookup.getText(StringKey.UNIT_CAPACITY_GAL)
            }
            var capacity = if (Business.mHome?.volumeUnit == 0) {
                pbn.tempWaterVolume
            } else {
                // Example: 10 L gives about 2.642 gal, rounded half-up to one decimal as 2.6. Any
                // result above 1585 is capped at 1585.
                val transform =
                    BigDecimal((pbn.tempWaterVolume * 0.2642f).toString()).setScale(1, BigDecimal.ROUND_HALF_UP)
                        .toFloat()
                if (transform > 1585f) 1585f else transform
            }
            // Whole values drop the decimal, so 5.0 shows as 5, while others keep one decimal
            // place.
            holder.durationView.text = if (capacity == floor(capacity)) {
                "${capacity.toInt()}$unit"
            } else {
                "${BigDecimal(capacity.toString()).setScale(1, BigDecimal.ROUND_HALF_UP)}$unit"
            }
        } else {
            holder.durationTitleView.text =
                "${TextManager.lookup.getText(StringKey.PLAN_SETTINGS_DURATION)}$separator"
            holder.durationView.text = pbn.getDurationTime()
        }

        // Two span objects are needed because a Spannable holds each span object at one range
        // only, so reusing one object would move it from the hours to the minutes.
        val hourSpan = HourSpan(context)
        val minuteSpan = MinuteSpan(context)
        val time = SpannableStringBuilder()
        if (Business.mHome?.timeUnit == 1) {
            // 12H
            val startTime = pbn.getStartTime(true).trim()
            holder.amPmView.visibility = View.VISIBLE

            // The 12-hour string must start with a two-character marker and one separator
            // character. The marker goes to amPmView and the rest goes to the time text.
            holder.amPmView.text = startTime.substring(0, 2).trim()
            time.append(startTime.substring(3, startTime.length).trim())
        } else {
            val startTime = pbn.getStartTime(false).trim()
            holder.amPmView.visibility = View.INVISIBLE

            time.append(startTime.trim())
        }
        // The spans expect an HH:MM layout, with hours at indexes 0–1 and minutes at 3–4, so the
        // time text must be at least five characters long.
        time.setSpan(hourSpan, 0, 2, 0)
        time.setSpan(minuteSpan, 3, 5, 0)
        holder.timeView.setText(time, TextView.BufferType.SPANNABLE)

        val d = Business.getSubDevice(pbn.MID, pbn.addr)
        // A subdevice of the flush model gets the flush label, while an unknown device or any
        // other model falls back to the plan's own mode name.
        val mode = if (d != null && d.modelCode == ProductModel.FLUSH_DEVICE.modelCode) {
            TextManager.lookup.getText(StringKey.DEVICE_FLUSH)
        } else {
            pbn.getModeName()
        }
        holder.modeView.text = mode

        return view
    }

    class HourSpan(context: Context) :
        TextAppearanceSpan(context, R.style.style_monospace)

    class MinuteSpan(context: Context) :
        TextAppearanceSpan(context, R.style.style_monospace)

    class PlanViewHolder(view: View) {
        val timeView: TextView = view.findViewById(R.id.tvTime)
        val amPmView: TextView = view.findViewById(R.id.tvAmPm)
        val durationTitleView: TextView = view.findViewById(R.id.tvDurationTitle)
        val durationView: TextView = view.findViewById(R.id.tvDuration)
        val modeView: TextView = view.findViewById(R.id.tvMode)
    }

}
