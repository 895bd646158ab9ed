/*
 * Shows a timeline of scene logs as list rows of three kinds, chosen by each bean's type: a date
 * section (0), a scene name header (1) and an action entry (2). getView reuses the convert view
 * and the holder stored in its tag, then fills it from the bean. formatLogTime turns logTime into
 * a local "yyyyMMddHH:mm" string using the home's zone name and an optional DST schedule read from
 * Business.mHome. Action rows check the next row's sceneId to close off a scene group, so dataList
 * must keep each scene's actions next to each other. Taps on an action go to the listener field
 * with the scene id.
 */
package com.lorrotor.homgar.smartPlus.ui.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.dialog.CommonUtils
import app.text.Logger
import app.ui.adapter.UtilityHelper
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import app.util.ListUtils
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import ui.setOnClick

class SpSmartLogsAdapter(val mContext: Context) : BaseAdapter() {

    val logTag = "SpSmartLogsAdapter"

    /**
     * Flat list in display order; getView reads rows straight from it by position, so a bean's
     * place in this list decides where it is drawn.
     */
    var dataList = ArrayList<SpSmartSceneLogsBean>()

    override fun getViewTypeCount(): Int = 3

    /**
     * BaseAdapter needs this value to lie in 0 until getViewTypeCount(), so every bean's type must
     * be 0, 1 or 2; a recycled convertView then comes from a row of the same type, which is what
     * lets its tag be cast to that type's holder below.
     */
    override fun getItemViewType(position: Int): Int {
        return dataList[position].type
    }

    @SuppressLint("SetTextI18n")
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val bootTitleBean = dataList[position]
        val layoutId: Int
        val viewType = getItemViewType(position)
        lateinit var itemView: View
        lateinit var sectionHolder: SectionViewHolder
        lateinit var actionHolder: ActionViewHolder
        lateinit var headerHolder: HeaderViewHolder
        when (viewType) {
            0 -> {
                layoutId = R.layout.item_sp_smart_log_section
                if (convertView == null) {
                    itemView = LayoutInflater.from(mContext).inflate(layoutId, parent, false)
                    sectionHolder = SectionViewHolder(itemView)
                    itemView.tag = sectionHolder
                } else {
                    itemView = convertView
                    sectionHolder = itemView.tag as SectionViewHolder
                }
                try {
                    // formatLogTime gives e.g. "2023051714:05": characters 6 to 8 give the day
                    // "17", and characters 4 to 6 give the month "05", which is parsed to 5 for
                    // the month name.
                    if (bootTitleBean.logTime != 0L) {
                        sectionHolder.dateView.text = bootTitleBean.formatLogTime().substring(6, 8)
                        sectionHolder.monthView.text = ListUtils.monthName(bootTitleBean.formatLogTime().substring(4, 6).toInt())
                        sectionHolder.dayOfWeekView.text =
                            ListUtils.dayOfWeekName(bootTitleBean.getDayOfWeek())
                    }
                } catch (e: NumberFormatException) {
                    // Reached when the month characters are not a number.
                    CommonUtils.logNumberFormatError(e, Logger.instance, logTag)
                }
            }

            1 -> {
                layoutId = R.layout.item_sp_smart_log_scene
                if (convertView == null) {
                    itemView = LayoutInflater.from(mContext).inflate(layoutId, parent, false)
                    headerHolder = HeaderViewHolder(itemView)
                    itemView.tag = headerHolder
                } else {
                    itemView = convertView
                    headerHolder = itemView.tag as HeaderViewHolder
                }
                headerHolder.sceneNameView.text = bootTitleBean.sceneName
            }

            2 -> {
                layoutId = R.layout.item_sp_smart_log_action
                if (convertView == null) {
                    itemView = LayoutInflater.from(mContext).inflate(layoutId, parent, false)
                    actionHolder = ActionViewHolder(itemView)
                    itemView.tag = actionHolder
                } else {
                    itemView = convertView
                    actionHolder = itemView.tag as ActionViewHolder
                }
                // A row closes its scene group when it is the last row or the next row has another
                // sceneId: it then gets the rounded-bottom background and both end lines. Inside a
                // group it stays plain white with the lines hidden.
                if (position + 1 < count && dataList[position + 1].sceneId == dataList[position].sceneId) {
                    actionHolder.actionLayout.setBackgroundResource(R.color.white)
                    actionHolder.endLine.visibility = View.GONE
                    actionHolder.endLine2.visibility = View.GONE
                } else {
                    actionHolder.actionLayout.setBackgroundResource(R.drawable.bg_white_corner_8_bottom)
                    actionHolder.endLine.visibility = View.VISIBLE
                    actionHolder.endLine2.visibility = View.VISIBLE
                }
                // State 0 shows the correct icon, 1 the attention icon and 2 the error icon.
                when (bootTitleBean.state) {
                    0 -> {
                        actionHolder.actionIcon.setImageResource(R.mipmap.img_sp_smart_log_correct)
                    }

                    1 -> {
                        actionHolder.actionIcon.setImageResource(R.mipmap.img_sp_smart_log_attention)
                    }

                    2 -> {
                        actionHolder.actionIcon.setImageResource(R.mipmap.img_sp_smart_log_err)
                    }
                }
                // Dropping the eight date characters leaves "HH:mm", e.g. "14:05"; an empty
                // formatted time leaves only a leading space before value.
                val time = bootTitleBean.formatLogTime().drop(8)
                actionHolder.actionText.text = "$time ${bootTitleBean.value}"
                // The listener is read when the tap happens, so a listener set after binding still
                // gets the call; sceneId is narrowed to Int.
                actionHolder.contentLayout.setOnClick {
                    listener?.onActionClick(bootTitleBean.sceneId.toInt())
                }
            }
        }
        // When a view was handed in, itemView is that same view, so either way the bound view is
        // returned.
        return convertView ?: itemView
    }

    override fun getCount(): Int = dataList.size

    override fun getItem(position: Int): Any = dataList[position]

    override fun getItemId(position: Int): Long = position.toLong()

    class SectionViewHolder(itemView: View) {
        val dateView: TextView = itemView.findViewById(R.id.tvDate)
        val monthView: TextView = itemView.findViewById(R.id.tvMonth)
        val dayOfWeekView: TextView = itemView.findViewById(R.id.tvDayOfWeek)
    }

    class HeaderViewHolder(itemView: View) {
        val sceneNameView: TextView = itemView.findViewById(R.id.tvSceneName)
    }

    class ActionViewHolder(itemView: View) {
        val actionLayout: LinearLayout = itemView.findViewById(R.id.llAction)
        val contentLayout: LinearLayout = itemView.findViewById(R.id.llContent)
        val actionIcon: ImageView = itemView.findViewById(R.id.ivAction)
        val actionText: TextView = itemView.findViewById(R.id.tvAction)
        val endLine: View = itemView.findViewById(R.id.vEnd)
        val endLine2: View = itemView.findViewById(R.id.vEnd2)
    }

    /**
     * One list row; type picks the layout, and each layout reads only some of these fields.
     */
    data class SpSmartSceneLogsBean(
        var sceneId: Long,
        var logTime: Long,
        var value: String,
        var sceneName: String,
        var state: Int,
        var type: Int,
    ) {
        /**
         * Returns "" when logTime is zero or formatting fails, otherwise the local wall time as
         * "yyyyMMddHH:mm".
         */
        fun formatLogTime(): String {
            var result = ""
            if (logTime != 0L) {
                try {
                    var remainingTime = 0
                    val aids = Business.mHome?.zoneName ?: ""
                    val nd =
                        Calendar.getInstance(TimeZone.getTimeZone(if (aids.isEmpty()) "UTC" else aids))
                    nd.setTimeInMillis(logTime)
                    // ZONE_OFFSET is the zone's standard offset without daylight saving; any DST
                    // shift is added below from the home's own schedule.
                    val jz = nd[Calendar.ZONE_OFFSET]
                    val result1 = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
                    result1[Calendar.YEAR] = 2020
                    result1[Calendar.MONTH] = 0
                    result1[Calendar.DAY_OF_MONTH] = 1
                    result1[Calendar.HOUR_OF_DAY] = 0
                    result1[Calendar.MINUTE] = 0
                    result1[Calendar.SECOND] = 0
                    result1[Calendar.MILLISECOND] = 0
                    // f is 2020-01-01 00:00 UTC in millis, the point the DST schedule counts from.
                    val f = result1.timeInMillis
                    val ef = Business.mHome?.zoneDst ?: ""
                    // Without a schedule only the standard offset is applied.
                    if (ef.isEmpty()) {
                        result1.setTimeInMillis(logTime + jz)
                    } else {
                        try {
                            // Schedule format: the first field is the DST shift in decimal
                            // minutes; each further field is a hex count of 10-minute units
                            // measured from the previous transition, or from f for the first one.
                            val efs = ef.split(",")
                            var offset = 0
                            val intList = arrayListOf<String>()
                            efs.toCollection(intList)
                            offset = intList[0].toInt()
                            offset *= 60 * 1000
                            val dst = Array(intList.size - 1) { 0L }
                            val dstList = arrayListOf<Long>()
                            dstList.addAll(dst)
                            var change = -1
                            var i = 1
                            while (i < intList.size) {
                                var time =
                                    intList[i].toLong(16) * 10 * 60 * 1000 // * 10min
                                if (i == 1) {
                                    time += f
                                } else {
                                    time += dstList[i - 2]
                                }
                                // Stops at the first transition later than logTime; change is then
                                // the number of transitions already passed. If logTime is past
                                // every transition, change stays -1.
                                if (time > logTime) {
                                    change = i - 1
                                    break
                                }
                                dstList[i - 1] = time
                                i++
                            }
                            // An odd number of passed transitions means logTime lies in a DST
                            // period. With "60,5,..." and logTime between f+50 min and the next
                            // transition, change is 1, so 3,600,000 ms is added.
                            val dstEnable = (change > 0 && change % 2 == 1)
                            if (dstEnable) {
                                remainingTime += offset
                            }
                            result1.setTimeInMillis(logTime + jz + remainingTime)
                        } catch (numberFormatException: NumberFormatException) {
                            // A field that does not parse drops the DST shift and keeps the
                            // standard offset.
                            result1.setTimeInMillis(logTime + jz)
                        }
                    }

                    // The millis are already shifted to local time, so formatting them as UTC
                    // prints the local wall-clock time.
                    val zoneName = "UTC"
                    val simpleDateFormat = SimpleDateFormat("yyyyMMddHH:mm", Locale.getDefault())
                    simpleDateFormat.timeZone = TimeZone.getTimeZone(zoneName)
                    result = simpleDateFormat.format(result1.timeInMillis)
                } catch (logTime: Exception) {
                    UtilityHelper.logExceptionMessage(logTime, Logger.instance, "NoticeBean")
                }
            }
            return result
        }

        /**
         * Uses the home's timeZone field, not zoneName, and no DST schedule. It returns Calendar's
         * 1 (Sunday) to 7 (Saturday), or -1 when logTime is zero or a failure is caught. An
         * unknown zone id resolves to GMT.
         */
        fun getDayOfWeek(): Int {
            if (logTime != 0L) {
                try {
                    val calendar = Calendar.getInstance()
                    calendar.setTime(Date(logTime))
                    val ms: String = Business.mHome?.timeZone ?: ""
                    calendar.setTimeZone(TimeZone.getTimeZone(ms))
                    return calendar[Calendar.DAY_OF_WEEK]
                } catch (e: Exception) {
                    UtilityHelper.logExceptionMessage(e, Logger.instance, "NoticeBean")
                }
            }
            return -1
        }
    }

    interface ActionClickListener {
        fun onActionClick(sceneId: Int)
    }

    /**
     * Receives action taps; while null, taps do nothing.
     */
    var listener: ActionClickListener? = null

}
