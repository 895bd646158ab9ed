/*
 * Lists a device's plans in a plain adapter view, each row showing the start time, an optional
 * prefix view, an amount or duration scaled by `percent`, and the mode name. The list is sorted
 * once at construction with PlanComparator(0). getView reuses recycled rows through the holder
 * stored in the tag and reads the language and the home's volume and time units from Business on
 * every call.
 */
package app.ui.adapter

import android.content.Context
import android.text.SpannableStringBuilder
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
import java.math.BigDecimal
import kotlin.math.floor

class BleSimplePlanAdapter(val context: Context, var plans: ArrayList<PlanBeanNew>) : BaseAdapter() {
    /**
     * Percentage applied to every shown amount and duration: 100 shows the stored values, 50
     * halves them.
     */
    var percent: Int = 100

    init {
        // Sorts the given list in place, once. A list assigned to `plans` later is shown in its
        // own order.
        plans.sortWith(PlanComparator(0))
    }

    class PlanViewHolder(itemView: View) {
        val time: TextView = itemView.findViewById(R.id.tvTime)
        val amPm: TextView = itemView.findViewById(R.id.tvAmPm)
        val durationTitle: TextView = itemView.findViewById(R.id.tvDurationTitle)
        val duration: TextView = itemView.findViewById(R.id.tvDuration)
        val mode: TextView = itemView.findViewById(R.id.tvMode)
    }

    override fun getCount() = plans.size
    override fun getItem(position: Int) = plans[position]
    override fun getItemId(position: Int) = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view: View
        val vh: PlanViewHolder
        if (convertView == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_simple_plan, parent, false)
            vh = PlanViewHolder(view)
            view.tag = vh
        } else {
            view = convertView
            vh = view.tag as PlanViewHolder
        }
        val plan = getItem(position)
        val isZh = Business.language == "zh-CN"
        // Uses a full-width colon for Chinese and a plain ":" without a space otherwise, unlike
        // the ": " used in BlePortPlanAdapter.
        val colon = if (isZh) "：" else ":"
        if (plan.planControlMode == PlanBeanNew.PlanControlMode.MODE_WATER_USAGE) {
            vh.durationTitle.text = TextManager.lookup.getText(StringKey.COMMON_WATER_CONSUMPTION) + colon
            val isMetric = Business.mHome?.volumeUnit == 0
            val unit =  if(isMetric) TextManager.lookup.getText(StringKey.UNIT_CAPACITY_L) else TextManager.lookup.getText(StringKey.UNIT_CAPACITY_GAL)
            // Convert litres to gallons, capped at 1585
            var tempWaterVolume = if(Business.mHome?.volumeUnit == 0) {
                    plan.tempWaterVolume
                } else {
                    val temp = (plan.tempWaterVolume * 0.2642f).toString().toBigDecimal().setScale(1,BigDecimal.ROUND_HALF_UP).toFloat()
                    if (temp > 1585f) 1585f else temp
                }
            // Lowest amount that is shown
            val unitValue = if(Business.mHome?.volumeUnit == 0) 0.3f else "0.07926001".toBigDecimal().setScale(1, BigDecimal.ROUND_HALF_UP).toFloat()
            // percent is applied after the litre-to-gallon step. 10 L at 50 gives 5, while 0.4 L
            // at 50 gives 0.2, which is raised to the floor of 0.3. In gallons, the floor string
            // 0.07926001 rounds half-up to 0.1.
            val finalTemp = tempWaterVolume * percent / 100
            val tempWaterVolumeFinal = if (finalTemp < unitValue) unitValue else finalTemp
            // Whole results show without decimals, e.g. "5" plus the unit. Others are rounded
            // half-up to one decimal through their string, so 2.25 shows as "2.3".
            vh.duration.text = if(tempWaterVolumeFinal == floor(tempWaterVolumeFinal)) {
                "${tempWaterVolumeFinal.toInt()}$unit"
            } else {
                "${tempWaterVolumeFinal.toString().toBigDecimal().setScale(1, BigDecimal.ROUND_HALF_UP)}$unit"
            }
            vh.duration.text
        } else {
            vh.durationTitle.text = TextManager.lookup.getText(StringKey.PLAN_SETTINGS_DURATION) + colon
            // The duration is scaled on the result of plan.copy(), and the text comes from that
            // object's getDurationTime. With percent 50, a duration of 90 becomes 45.
            val planTemp = plan.copy()
            planTemp.duration = planTemp.duration * percent / 100
            vh.duration.text = planTemp.getDurationTime()
        }
        val monospaceSpanLeft = MonospaceSpanLeft(context)
        val monospaceSpanRight = MonospaceSpanRight(context)
        val ssb = SpannableStringBuilder()
        // In 12-hour mode the first two characters go to the amPm view and the text from index 3
        // to the time: "PM 07:30" shows "PM" and "07:30". In 24-hour mode amPm is INVISIBLE, which
        // keeps its space in the layout.
        if (Business.mHome?.timeUnit == 1) {
            val time = plan.getStartTime(true).trim().toString()
            vh.amPm.visibility = View.VISIBLE
            val modTime = time.substring(0, 2).trim().toString()
            vh.amPm.text = modTime
            ssb.append(time.substring(3, time.length).trim().toString())
        } else {
            val time = plan.getStartTime(false).trim().toString()
            vh.amPm.visibility = View.INVISIBLE
            ssb.append(time.trim().toString())
        }
        // The spans sit on offsets 0–2 and 3–5, the hour and minute digits of "HH:MM". A shorter
        // time makes setSpan throw IndexOutOfBoundsException.
        ssb.setSpan(monospaceSpanLeft, 0, 2, 0)
        ssb.setSpan(monospaceSpanRight, 3, 5, 0)
        vh.time.setText(ssb, TextView.BufferType.SPANNABLE)
        vh.mode.text = plan.getModeName()
        return view
    }
}
