/*
 * Builds the two RecyclerView holders for this sub-device panel, choosing between them by view
 * type. On each bind, updateExtra reads panel.workMode to show an on or off state, finds the
 * panel's sub-device and asks it for the next timer time on the panel's port. That time string is
 * cut at fixed character positions and rebuilt in a Calendar, and its date is formatted with the
 * home's dateFormat. When the home's timeUnit is 1, the hour is shown on a 12-hour clock with a
 * morning or afternoon label.
 */
package com.lorrotor.homgar.ui.adapter.deviceHolder

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.bean.DevicePanel
import app.text.DateFormatter
import app.text.Logger
import text.StringKey
import app.text.TextManager
import app.util.ViewUtils.findSubDevice
import app.device.CommonUtils.appendAndSetText
import app.dialog.CommonUtils.logNumberFormatError
import java.util.Calendar

class HCS003FRFHolderBuilder(mContext: Context): SubViewHolderBuilder(mContext) {
    /**
     * This row variant packs the state, the next time and its label into the three text views of
     * llTextValue1. The warning, offline and sensor views come from BaseTextValueHolder.
     */
    inner class TextValueViewHolder(mContext: Context, view: View): BaseTextValueHolder(mContext, view) {
        val llTextValue1 = view.findViewById<LinearLayout>(R.id.llTextValue1)
        val tv1TextValue1 = view.findViewById<TextView>(R.id.tv1TextValue1)
        val tv2TextValue1 = view.findViewById<TextView>(R.id.tv2TextValue1)
        val tv3TextValue1 = view.findViewById<TextView>(R.id.tv3TextValue1)

        override fun updateExtra(panel: DevicePanel) {
            // Visibility is reset on every bind because holders are recycled, and an earlier bind
            // may have hidden or shown these views.
            tvWarning.visibility = View.GONE
            tvOffline.visibility = View.GONE
            llSensor.visibility = View.VISIBLE

            llTextValue1.visibility = View.VISIBLE

            tv1TextValue1.visibility = View.VISIBLE
            val mBusiness = Business
            // This is null when no matching sub-device is found, which leaves nextTime empty and
            // hides the timer rows below.
            val subDevice = findSubDevice(panel, mBusiness, panel.panelId.mID)

            val nextTime: String

            // Mode 1 shows the on state with the next close time, and mode 0 shows off with the
            // next open time. Any other mode clears the state text and hides the timer rows.
            when(panel.workMode) {
                1 -> {
                    appendAndSetText(
                        StringKey.STATE_ON,
                        StringBuilder().append(TextManager.getText(StringKey.SOCKET_CURRENT_STATE)),
                        tv1TextValue1
                    )
                    nextTime = subDevice?.getNextTimerTime(0, panel.port) ?: ""
                    tv3TextValue1.text = TextManager.getText(StringKey.TIMER_NEXT_CLOSE_TIME)
                }
                0 -> {
                    appendAndSetText(
                        StringKey.STATE_OFF,
                        StringBuilder().append(TextManager.getText(StringKey.SOCKET_CURRENT_STATE)),
                        tv1TextValue1
                    )

                    nextTime = subDevice?.getNextTimerTime(1, panel.port) ?: ""

                    tv3TextValue1.text = TextManager.getText(StringKey.TIMER_NEXT_OPEN_TIME)
                }
                else -> {
                    tv1TextValue1.text = ""
                    nextTime = ""
                }
            }

            // An empty time, from an unknown mode or a missing sub-device, hides both the time and
            // its label.
            if (nextTime.isEmpty()) {
                tv2TextValue1.visibility = View.GONE
                tv3TextValue1.visibility = View.GONE
            } else {
                tv2TextValue1.visibility = View.VISIBLE
                tv3TextValue1.visibility = View.VISIBLE

                try {
                    // Fields are read by offset: the year at 0 to 4, then the month, day, hour and
                    // minute at 5, 8, 11 and 14, each two characters long. Non-digit text in these
                    // slots throws NumberFormatException.
                    val year = nextTime.substring(0, 4)
                    val month = nextTime.substring(5, 7)
                    val day = nextTime.substring(8, 10)
                    var hour = nextTime.substring(11, 13)
                    val minute = nextTime.substring(14, 16)

                    // The Calendar starts at the current moment, and only its date, hour and
                    // minute are overwritten before formatting.
                    val calendar = Calendar.getInstance()
                    calendar.set(Calendar.YEAR, year.toInt())
                    // Calendar months are zero-based, so the month text 01 becomes 0.
                    calendar.set(Calendar.MONTH, month.toInt() - 1)
                    calendar.set(Calendar.DAY_OF_MONTH, day.toInt())
                    calendar.set(Calendar.HOUR_OF_DAY, hour.toInt())
                    calendar.set(Calendar.MINUTE, minute.toInt())

                    // Only the date part comes from the formatter. The dateFormat passed to it is
                    // null when no home is set.
                    val formatDate = DateFormatter.formatDateOf(Business.mHome?.dateFormat, calendar.time)

                    val apm: String
                    // Home set to 12-hour clock: add AM/PM and convert the hour
                    if (Business.mHome?.timeUnit == 1) {
                        val hourInt = hour.toInt()
                        // Hours 0 to 11 get the morning label, and hours 12 to 23 get the
                        // afternoon label.
                        apm = if (hourInt < 12) {
                            TextManager.getText(StringKey.DAY_MORNING)
                        } else {
                            TextManager.getText(StringKey.DAY_AFTERNOON)
                        }

                        // Some examples: 00 becomes 12, 09 stays 09, 12 stays 12, 14 becomes 02
                        // and 23 becomes 11, and every result stays two digits.
                        if (hourInt < 12) {
                            if (hourInt != 0) {
                                hour = if (hourInt >= 10) {
                                    hourInt.toString()
                                } else {
                                    "0$hourInt"
                                }
                            } else {
                                hour = "12"
                            }
                        } else {
                            hour = if (hourInt != 12) {
                                val i = hourInt - 12
                                if (i < 10) {
                                    "0$i"
                                } else {
                                    "$i"
                                }
                            } else {
                                "12"
                            }
                        }
                    } else {
                        // On a 24-hour clock, the two-digit hour from the string is kept
                        // unchanged.
                        apm = ""
                    }

                    val formatTime = apm + hour + ":" + minute
                    // For example, the morning label with hour 09 and minute 05 gives that label
                    // joined directly to 09:05, followed by a space and the formatted date.
                    tv2TextValue1.text = "$formatTime $formatDate"
                } catch (e: NumberFormatException) {
                    // A parse failure is logged under the builder's tag, and the time rows are
                    // hidden rather than showing partial values.
                    logNumberFormatError(e, Logger.instance, this@HCS003FRFHolderBuilder.tag)
                    tv2TextValue1.visibility = View.GONE
                    tv3TextValue1.visibility = View.GONE
                }
            }
        }
    }

    /**
     * This variant shows the state in tvSwitch and the next-time label in tvNextWork, and puts the
     * time and the date into separate views inside llNextWork.
     */
    inner class NextWorkViewHolder(mContext: Context, view: View): BaseStatusHolder(mContext, view) {
        val llNextWork = view.findViewById<LinearLayout>(R.id.llNextWork)
        val tvWorkTime = view.findViewById<TextView>(R.id.tvWorkTime)
        val tvWorkDate = view.findViewById<TextView>(R.id.tvWorkDate)

        override fun updateExtra(panel: DevicePanel) {
            // The open control is hidden and the sensor area is shown on every bind, because
            // holders are recycled.
            llOpen.visibility = View.GONE
            llSensor.visibility = View.VISIBLE

            val mBusiness = Business
            val subDevice = findSubDevice(panel, mBusiness, panel.panelId.mID)

            val nextTime: String

            // The mode mapping matches TextValueViewHolder: 1 is on with the next close time, 0 is
            // off with the next open time, and any other mode clears tvSwitch.
            when(panel.workMode) {
                1 -> {
                    appendAndSetText(
                        StringKey.STATE_ON,
                        StringBuilder().append(TextManager.getText(StringKey.SOCKET_CURRENT_STATE)),
                        tvSwitch
                    )
                    nextTime = subDevice?.getNextTimerTime(0, panel.port) ?: ""
                    tvNextWork.text = TextManager.getText(StringKey.TIMER_NEXT_CLOSE_TIME)

                }
                0 -> {
                    appendAndSetText(
                        StringKey.STATE_OFF,
                        StringBuilder().append(TextManager.getText(StringKey.SOCKET_CURRENT_STATE)),
                        tvSwitch
                    )
                    nextTime = subDevice?.getNextTimerTime(1, panel.port) ?: ""
                    tvNextWork.text = TextManager.getText(StringKey.TIMER_NEXT_OPEN_TIME)
                }
                else -> {
                    tvSwitch.text = ""
                    nextTime = ""
                }
            }

            if (nextTime.isEmpty()) {
                llNextWork.visibility = View.GONE
            } else {
                llNextWork.visibility = View.VISIBLE

                // Parsing matches TextValueViewHolder, with fixed offsets for year, month, day,
                // hour and minute and a zero-based Calendar month.
                try {
                    val year = nextTime.substring(0, 4)
                    val month = nextTime.substring(5, 7)
                    val day = nextTime.substring(8, 10)
                    var hour = nextTime.substring(11, 13)
                    val minute = nextTime.substring(14, 16)

                    val calendar = Calendar.getInstance()
                    calendar.set(Calendar.YEAR, year.toInt())
                    calendar.set(Calendar.MONTH, month.toInt() - 1)
                    calendar.set(Calendar.DAY_OF_MONTH, day.toInt())
                    calendar.set(Calendar.HOUR_OF_DAY, hour.toInt())
                    calendar.set(Calendar.MINUTE, minute.toInt())

                    tvWorkDate.text = DateFormatter.formatDateOf(Business.mHome?.dateFormat, calendar.time)

                    val apm: String
                    // Home set to 12-hour clock: add AM/PM and convert the hour
                    if (Business.mHome?.timeUnit == 1) {
                        val hourInt = hour.toInt()
                        apm = if (hourInt < 12) {
                            TextManager.getText(StringKey.DAY_MORNING)
                        } else {
                            TextManager.getText(StringKey.DAY_AFTERNOON)
                        }

                        // The 12-hour conversion matches the one above: 0 maps to 12, hours 13 to
                        // 23 drop by twelve, and results stay two digits.
                        if (hourInt < 12) {
                            if (hourInt != 0) {
                                hour = if (hourInt >= 10) {
                                    hourInt.toString()
                                } else {
                                    "0$hourInt"
                                }
                            } else {
                                hour = "12"
                            }
                        } else {
                            hour = if (hourInt != 12) {
                                val i = hourInt - 12
                                if (i < 10) {
                                    "0$i"
                                } else {
                                    "$i"
                                }
                            } else {
                                "12"
                            }
                        }
                    } else {
                        apm = ""
                    }

                    tvWorkTime.text = "$apm $hour:$minute"
                } catch (e: NumberFormatException) {
                    logNumberFormatError(e, Logger.instance, this@HCS003FRFHolderBuilder.tag)
                    llNextWork.visibility = View.GONE
                }
            }
        }
    }

    /**
     * View type 1 gets the next-work variant and every other type gets the text-value variant. In
     * both cases the layout comes from getLayoutRes and is inflated through createView.
     */
    override fun createViewHolder(viewType: Int, createView: (Int) -> View): RecyclerView.ViewHolder {
        return if (viewType == 1) {
            NextWorkViewHolder(context, createView(getLayoutRes(viewType)))
        } else {
            TextValueViewHolder(context, createView(getLayoutRes(viewType)))
        }
    }

}
