/*
 * Builds the two row views for a device list entry and fills each with the on/off state of the
 * entry's sub-panel and the time of the next timer action that would change that state. Both
 * holders look up the sub-panel with `getSubDevicePanel(deviceList, mid, 1, 1, 0)` and then the
 * sub-device at that panel's mid and addr, and pick texts by `workMode`. They cut the timer string
 * into fields by fixed character positions and format the date with the home's date format. When
 * the home's `timeUnit` is 1 they show a 12-hour clock with a morning/afternoon prefix.
 * `createViewHolder` chooses between the grid and line holders by view type.
 */
package com.lorrotor.homgar.ui.adapter.deviceHolder

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView

import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.bean.DevicePanel

import app.dialog.CommonUtils
import app.text.DateFormatter
import app.text.Logger
import text.StringKey
import app.text.TextManager

import java.util.Calendar

class HWG004WRFHolderBuilder(mContext: Context) : MainViewHolderBuilder(mContext) {
    /**
     * Grid-style holder that shows the state in `switchText2` and the next timer time and date in
     * the `llNextWork` block.
     */
    inner class NextWorkHolder(mContext: Context, view: View) : MainViewHolderBuilder.GridDeviceHolder(mContext, view) {
        val nextWorkLayout: LinearLayout = view.findViewById(R.id.llNextWork)
        val workTimeText: TextView = view.findViewById(R.id.tvWorkTime)
        val workDateText: TextView = view.findViewById(R.id.tvWorkDate)
        val switchText2: TextView = view.findViewById(R.id.tvSwitch)

        override fun onBindExtra(myDevicePanel: DevicePanel) {
            openLayout.visibility = View.GONE
            switchLayout.visibility = View.VISIBLE
            val business = Business
            val subDevicePanel = business.getSubDevicePanel(business.deviceList,
                    myDevicePanel.panelId.mid, 1, 1, 0)
            // With no sub-panel, mid falls back to an empty string and addr to 0, and
            // `getSubDevice` is still called with these values.
            val panelMid = subDevicePanel?.panelId?.mid ?: ""
            val subAddr = subDevicePanel?.addr ?: 0
            val subDevice = business.getSubDevice(panelMid, subAddr)
            var nextTime = ""
            // The state text is cleared first, so a recycled view keeps no earlier device's text
            // when `workMode` is null or neither 0 nor 1.
            switchText2.text = ""
            // `workMode` 0 shows "off" and asks for the next timer of action 1 (the opening time).
            // `workMode` 1 shows "on" and asks for action 0 (the closing time). Any other value
            // leaves `nextTime` empty, which hides the timer block.
            when (subDevicePanel?.workMode) {
                0 -> {
                    val sb1 = StringBuilder().append(TextManager.lookup.getText(StringKey.SOCKET_CURRENT_STATE))
                    switchText2.text = sb1.append(TextManager.lookup.getText(StringKey.STATE_OFF)).toString()
                    nextTime = subDevice?.getNextTimerTime(1, subDevicePanel.port) ?: ""
                    nextWorkText.text = TextManager.lookup.getText(StringKey.TIMER_NEXT_OPEN_TIME)
                }
                1 -> {
                    val sb2 = StringBuilder().append(TextManager.lookup.getText(StringKey.SOCKET_CURRENT_STATE))
                    switchText2.text = sb2.append(TextManager.lookup.getText(StringKey.STATE_ON)).toString()
                    nextTime = subDevice?.getNextTimerTime(0, subDevicePanel.port) ?: ""
                    nextWorkText.text = TextManager.lookup.getText(StringKey.TIMER_NEXT_CLOSE_TIME)
                }
            }
            // An empty `nextTime` means there is no upcoming timer, so the whole next-work block
            // is hidden.
            if (nextTime.isEmpty()) {
                nextWorkLayout.visibility = View.GONE
            } else {
                nextWorkLayout.visibility = View.VISIBLE
                try {
                    // next timer time is laid out as yyyy-MM-dd HH:mm
                    val sYear = nextTime.substring(0, 4)
                    // The fields are read at fixed offsets. The month is at 5–7, the day at 8–10,
                    // the hour at 11–13 and the minute at 14–16, so the separators between them
                    // are never parsed.
                    val sMonth = nextTime.substring(5, 7)
                    val sDay = nextTime.substring(8, 10)
                    val sHour = nextTime.substring(11, 13)
                    val sMinute = nextTime.substring(14, 16)
                    val calendar = Calendar.getInstance()
                    calendar[Calendar.YEAR] = sYear.toInt()
                    // `Calendar` months count from zero, so a month field of "03" is stored as 2.
                    calendar[Calendar.MONTH] = sMonth.toInt() - 1
                    calendar[Calendar.DAY_OF_MONTH] = sDay.toInt()
                    calendar[Calendar.HOUR_OF_DAY] = sHour.toInt()
                    calendar[Calendar.MINUTE] = sMinute.toInt()
                    workDateText.text = DateFormatter.formatDateTimeOf(
                            business.mHome?.dateFormat, calendar.time)
                    // In 24-hour mode the prefix stays empty and `showHour` stays the raw
                    // two-digit hour taken from the string.
                    var hourChar: String? = ""
                    var showHour = sHour
                    // 12-hour clock with a morning/afternoon prefix
                    if (business.mHome?.timeUnit == 1) {
                        val nHour = sHour.toInt()
                        // Hours 0–11 take the morning text and hours 12–23 take the afternoon
                        // text.
                        hourChar = if (nHour < 12) {
                            TextManager.lookup.getText(StringKey.DAY_MORNING)
                        } else {
                            TextManager.lookup.getText(StringKey.DAY_AFTERNOON)
                        }
                        if (nHour < 12) {
                            // Morning hours map as follows: 0 gives "12", 9 gives "09" and 11
                            // gives "11".
                            showHour = when {
                                nHour == 0 -> "12"
                                nHour < 10 -> "0$nHour"
                                else -> nHour.toString()
                            }
                        } else {
                            // Afternoon hours drop 12 and pad to two digits: 12 gives "12", 14
                            // gives "02" and 23 gives "11".
                            showHour = when {
                                nHour == 12 -> "12"
                                nHour - 12 < 10 -> "0" + (nHour - 12)
                                else -> (nHour - 12).toString()
                            }
                        }
                    }
                    // In 12-hour mode a time of "14:07" shows as the afternoon text, a space, then
                    // "02:07".
                    workTimeText.text = "$hourChar $showHour:$sMinute"
                } catch (e: NumberFormatException) {
                    // Only a `NumberFormatException` from the `toInt` calls is caught here. The
                    // timer block is then hidden, so a half-filled time is not shown.
                    CommonUtils.logNumberFormatError(e, Logger.instance, tag)
                    nextWorkLayout.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Line-style holder that lays out state, time and label across three text views in the
     * `llTextValue1` row.
     */
    inner class TextValueHolder(mContext: Context, view: View) : MainViewHolderBuilder.LineDeviceHolder(mContext, view) {
        val textValueLayout: LinearLayout = view.findViewById(R.id.llTextValue1)
        val textValue1: TextView = view.findViewById(R.id.tv1TextValue1)
        val textValue2: TextView = view.findViewById(R.id.tv2TextValue1)
        val textValue3: TextView = view.findViewById(R.id.tv3TextValue1)

        /**
         * The warning and offline texts are hidden, and the sensor row is shown for every bind of
         * this holder.
         */
        override fun onBindExtra(myDevicePanel: DevicePanel) {
            warningText.visibility = View.GONE
            offlineText.visibility = View.GONE
            sensorLayout.visibility = View.VISIBLE
            textValueLayout.visibility = View.VISIBLE
            val business = Business
            val subDevicePanel = business.getSubDevicePanel(business.deviceList,
                    myDevicePanel.panelId.mid, 1, 1, 0)
            val panelMid = subDevicePanel?.panelId?.mid ?: ""
            val subAddr = subDevicePanel?.addr ?: 0
            val subDevice = business.getSubDevice(panelMid, subAddr)
            var nextTime = ""
            var status = ""
            when (subDevicePanel?.workMode) {
                0 -> {
                    val sb1 = StringBuilder().append(TextManager.lookup.getText(StringKey.SOCKET_CURRENT_STATE))
                    status = sb1.append(TextManager.lookup.getText(StringKey.STATE_OFF)).toString()
                    nextTime = subDevice?.getNextTimerTime(1, subDevicePanel.port) ?: ""
                    textValue3.text = TextManager.lookup.getText(StringKey.TIMER_NEXT_OPEN_TIME)
                }
                1 -> {
                    val sb2 = StringBuilder().append(TextManager.lookup.getText(StringKey.SOCKET_CURRENT_STATE))
                    status = sb2.append(TextManager.lookup.getText(StringKey.STATE_ON)).toString()
                    nextTime = subDevice?.getNextTimerTime(0, subDevicePanel.port) ?: ""
                    textValue3.text = TextManager.lookup.getText(StringKey.TIMER_NEXT_CLOSE_TIME)
                }
            }
            // Without a timer, the state goes into the middle view. The first view is made
            // `INVISIBLE` rather than `GONE`, so it keeps its space and the state stays in the
            // same place, and the label is removed.
            if (nextTime.isEmpty()) {
                textValue2.text = status
                textValue1.visibility = View.INVISIBLE
                textValue2.visibility = View.VISIBLE
                textValue3.visibility = View.GONE
            } else {
                // With a timer, the state moves up to the first view. The middle view then carries
                // the time and date, and the third view carries the next-open or next-close label.
                textValue1.text = status
                textValue1.visibility = View.VISIBLE
                textValue2.visibility = View.VISIBLE
                textValue3.visibility = View.VISIBLE
                try {
                    // next timer time is laid out as yyyy-MM-dd HH:mm
                    val sYear = nextTime.substring(0, 4)
                    val sMonth = nextTime.substring(5, 7)
                    val sDay = nextTime.substring(8, 10)
                    val sHour = nextTime.substring(11, 13)
                    val sMinute = nextTime.substring(14, 16)
                    val calendar = Calendar.getInstance()
                    calendar[Calendar.YEAR] = sYear.toInt()
                    calendar[Calendar.MONTH] = sMonth.toInt() - 1
                    calendar[Calendar.DAY_OF_MONTH] = sDay.toInt()
                    calendar[Calendar.HOUR_OF_DAY] = sHour.toInt()
                    calendar[Calendar.MINUTE] = sMinute.toInt()
                    val sDate = DateFormatter.formatDateTimeOf(
                            business.mHome?.dateFormat, calendar.time)
                    var hourChar: String? = ""
                    var showHour = sHour
                    // 12-hour clock with a morning/afternoon prefix
                    if (business.mHome?.timeUnit == 1) {
                        val nHour = sHour.toInt()
                        hourChar = if (nHour < 12) {
                            TextManager.lookup.getText(StringKey.DAY_MORNING)
                        } else {
                            TextManager.lookup.getText(StringKey.DAY_AFTERNOON)
                        }
                        if (nHour < 12) {
                            showHour = when {
                                nHour == 0 -> "12"
                                nHour < 10 -> "0$nHour"
                                else -> nHour.toString()
                            }
                        } else {
                            showHour = when {
                                nHour == 12 -> "12"
                                nHour - 12 < 10 -> "0" + (nHour - 12)
                                else -> (nHour - 12).toString()
                            }
                        }
                    }
                    // Unlike the grid holder, no space is put between the morning/afternoon prefix
                    // and the hour here.
                    val sTime = "$hourChar$showHour:$sMinute"
                    // The time comes first and the formatted date follows after a space.
                    textValue2.text = "$sTime $sDate"
                } catch (e: NumberFormatException) {
                    CommonUtils.logNumberFormatError(e, Logger.instance, tag)
                    // On a parse failure, the time and label views are hidden, while the state
                    // text already set in the first view stays visible.
                    textValue2.visibility = View.GONE
                    textValue3.visibility = View.GONE
                }
            }
        }
    }

    /**
     * View type 1 gets the grid holder and every other type gets the line holder. Each uses the
     * layout that `getLayoutRes` returns for that same type.
     */
    override fun createViewHolder(viewType: Int, viewCreateCallback: (Int) -> View): RecyclerView.ViewHolder {
        val view: View
        when (viewType) {
            1 -> {
                @LayoutRes val gridRes = getLayoutRes(viewType)
                view = viewCreateCallback(gridRes)
                return NextWorkHolder(context, view)
            }
            else -> {
                @LayoutRes val lineRes = getLayoutRes(viewType)
                view = viewCreateCallback(lineRes)
                return TextValueHolder(context, view)
            }
        }
    }

}
