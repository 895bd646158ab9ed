/*
 * Renders watering plans in an AdapterView using two row layouts chosen by the plan's port:
 * DEFAULT_PORT rows list every zone with its duration, and other rows show one start time,
 * duration and mode. Plans are sorted once at construction, and getItemViewType and getView both
 * branch on the same port test, so recycled rows always carry the matching holder in their tag.
 * Durations are computed from the durations array passed in, and labels come from TextManager with
 * a colon whose form depends on Business.language.
 */
package app.ui.adapter

import android.content.Context
import android.text.SpannableStringBuilder
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import text.StringKey
import app.text.TextManager
import app.ui.listeners.PlanComparator
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.bean.MultiZonePlanBean
import com.lorrotor.homgar.bean.ZoneDurationBean
import com.lorrotor.homgar.ui.widget.ZoneDurationView
import java.util.ArrayList

class SimpleMultiPlanAdapter(private val context: Context, var durations: Array<Int>, var plans: ArrayList<MultiZonePlanBean>) : BaseAdapter() {
    companion object {
        private const val DEFAULT_PORT = 0
    }

    init {
        // Sorting happens only here, so a list later assigned to plans keeps whatever order it
        // has.
        plans.sortWith(PlanComparator(1))
    }

    override fun getCount(): Int {
        return plans.size
    }

    override fun getItem(position: Int): Any {
        return plans[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getViewTypeCount(): Int {
        return 2
    }

    override fun getItemViewType(position: Int): Int {
        // Must match the layout choice in getView: ListView only passes back a convertView
        // inflated for the same view type, which is what makes the tag casts below hold.
        return if (plans[position].port == DEFAULT_PORT) 0 else 1
    }

    class PlanViewHolder(view: View): RecyclerView.ViewHolder(view) {
        val positionView: TextView = view.findViewById(R.id.tvPosition)
        val startDateTitleView: TextView = view.findViewById(R.id.tvStartDateTitle)
        val startDateView: TextView = view.findViewById(R.id.tvStartDate)
        val startTimeTitleView: TextView = view.findViewById(R.id.tvStartTimeTitle)
        val startTimeView: TextView = view.findViewById(R.id.tvStartTime)
        val durationView: TextView = view.findViewById(R.id.tvDuration)
        val contentLayout: LinearLayout = view.findViewById(R.id.llContent)
    }

    class PortPlanViewHolder(view: View): RecyclerView.ViewHolder(view) {
        val timeView: TextView = view.findViewById(R.id.tvTime)
        val amPmView: TextView = view.findViewById(R.id.tvAmPm)
        val durationTitleView: TextView = view.findViewById(R.id.tvDurationTitle)
        val portDurationView: TextView = view.findViewById(R.id.tvDuration)
        val modeView: TextView = view.findViewById(R.id.tvMode)
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
        val plan = plans[position]

        // Declared as the base type so one variable can hold either holder class; the is checks
        // below pick the binding branch.
        val holder: RecyclerView.ViewHolder
        val view: View
        if (convertView == null) {
            val layoutId = if (plan.port == DEFAULT_PORT) R.layout.item_simple_multi_plan else R.layout.item_simple_plan
            view = ViewUtilsKt.inflateView(context, layoutId, parent, false , "from(mContext).inflate(layoutId, parent, false)")

            holder = if (plan.port == DEFAULT_PORT) {
                PlanViewHolder(view)
            }  else {
                PortPlanViewHolder(view)
            }
            view.tag = holder
        } else {
            view = convertView
            holder = if (plan.port == DEFAULT_PORT) {
                view.tag as PlanViewHolder
            }  else {
                view.tag as PortPlanViewHolder
            }
        }

        // zh-CN uses the full-width colon after titles; every other language gets an ASCII colon.
        val spacer = if (Business.language == "zh-CN") "：" else ":"

        if (holder is PlanViewHolder) {
            holder.apply {
                positionView.text = plan.positionName
                startDateTitleView.text = "${TextManager.lookup.getText(StringKey.PLAN_EFFECTIVE_DATE)}$spacer"
                startTimeTitleView.text = "${TextManager.lookup.getText(StringKey.COMMON_START_TIME)}$spacer"
                durationView.text = TextManager.lookup.getText(StringKey.PLAN_SETTINGS_DURATION)
                startDateView.text = plan.planStartDate
                // timeUnit 1 asks getZoneStartTime for the form with an AM/PM marker, the same
                // split the port branch relies on.
                startTimeView.text = if (Business.mHome?.timeUnit == 1) {
                    plan.getZoneStartTime(true).trim()
                } else {
                    plan.getZoneStartTime(false).trim()
                }
            }

            val zoneDays = mutableListOf<ZoneDurationBean>()
            // For a DEFAULT_PORT plan, each zone in plan.zones yields one entry with its own
            // calendar duration, in list order.
            if (plan.port == DEFAULT_PORT) {
                for (zone in plan.zones) {
                    val duration = plan.getPortCalendarDurationTime(zone, durations)
                    zoneDays.add(ZoneDurationBean(zone, duration))
                }
            } else {
                val duration = plan.getPortCalendarDurationTime(plan.port, durations)
                zoneDays.add(ZoneDurationBean(plan.port, duration))
            }

            // Recycled rows still hold the zone views of the plan they showed before; clearing
            // first keeps them from piling up.
            holder.contentLayout.removeAllViews()
            // Each ZoneDurationView shows up to two zones
            var i = 0
            // Steps two entries per pass: five zones give three ZoneDurationViews, the last with
            // only its first slot filled.
            while (i < zoneDays.size) {
                val zoneModel1 = zoneDays[i]
                i++

                var zoneModel2: ZoneDurationBean? = null
                if (i < zoneDays.size) {
                    zoneModel2 = zoneDays[i]
                    i++
                }

                val zoneLayout = ZoneDurationView(context)
                holder.contentLayout.addView(zoneLayout)
                // needSpace decides whether a space separates the port label from the zone number.
                val space = if (Business.languageBean.needSpace) " " else ""

                val spacer = if (Business.language == "zh-CN") "：" else ":"
                val text1 = "${zoneLayout.portKey}$space${zoneModel1.zone}$spacer"
                val span1 = MonospaceTextSpan(zoneLayout.context)
                val builder1 = SpannableStringBuilder()
                builder1.append(text1)
                // The span covers the whole label, from the port label through the colon.
                builder1.setSpan(span1, 0, text1.length, 0)
                zoneLayout.tvZone1.setText(builder1, TextView.BufferType.SPANNABLE)
                zoneLayout.tvDuration1.text = zoneModel1.durationStr

                if (zoneModel2 != null) {
                    zoneLayout.llZone2.visibility = View.VISIBLE
                    val text2 = "${zoneLayout.portKey}$space${zoneModel2.zone}$spacer"
                    val span2 = MonospaceTextSpan(zoneLayout.context)
                    val builder2 = SpannableStringBuilder()
                    builder2.append(text2)
                    builder2.setSpan(span2, 0, text2.length, 0)
                    zoneLayout.tvZone2.setText(builder2, TextView.BufferType.SPANNABLE)
                    zoneLayout.tvDuration2.text = zoneModel2.durationStr
                } else {
                    // GONE collapses the unused second slot, so an odd last zone takes no extra
                    // room.
                    zoneLayout.llZone2.visibility = View.GONE
                }
            }
        } else if (holder is PortPlanViewHolder) {
            holder.apply {
                // Port rows show a single duration for plan.port, with the same localized colon
                // after the title.
                durationTitleView.text = "${TextManager.lookup.getText(StringKey.PLAN_SETTINGS_DURATION)}$spacer"
                portDurationView.text = if (plan.port != DEFAULT_PORT) {
                    plan.getPortCalendarDurationTime(plan.port, durations)
                } else {
                    plan.getCalendarDurationTime(durations)
                }
            }

            val hourSpan = MonospaceHourSpan(context)
            val amPmSpan = MonospaceAmPmSpan(context)

            val builder = SpannableStringBuilder()
            // In the AM/PM form the marker goes to its own view and only the clock part is styled
            // here; otherwise the marker view is hidden but keeps its space.
            if (Business.mHome?.timeUnit == 1) {
                val displayStartTime = plan.getZoneStartTime(true).trim()
                holder.amPmView.visibility = View.VISIBLE
                // The first two characters hold the AM/PM marker
                val amPm = displayStartTime.substring(0, 2)
                holder.amPmView.text = amPm.trim()
                // Index 2 is skipped as the separator, so a value such as "PM 08:30" gives marker
                // "PM" and time "08:30".
                val time = displayStartTime.substring(3, displayStartTime.length)
                builder.append(time.trim())
            } else {
                val displayStartTime = plan.getZoneStartTime(false).trim()
                holder.amPmView.visibility = View.INVISIBLE
                builder.append(displayStartTime.trim())
            }
            // Both spans use fixed offsets, so they assume the time text starts with two digits, a
            // separator and two more digits: "08:30" puts hours at 0..2 and minutes at 3..5.
            builder.setSpan(hourSpan, 0, 2, 0)
            builder.setSpan(amPmSpan, 3, 5, 0)

            holder.timeView.setText(builder, TextView.BufferType.SPANNABLE)
            holder.modeView.text = plan.modeName
        }

        return view
    }
}
