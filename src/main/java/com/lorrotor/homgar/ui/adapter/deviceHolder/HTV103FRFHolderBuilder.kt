/*
 * Builds the RecyclerView view holders for a water valve panel and picks one of two layouts by
 * view type. WaterUsageHolder shows the last water consumption with the home's volume unit, and
 * either the next plan time or a working label. NextPlanHolder shows the next plan time, or a
 * tinted working icon and label, in its own rows. Both holders follow the same path. A fault
 * (isWaterLeak or bat == 3) shows a red message. Otherwise, when isOffline is false and isTakeOn
 * is true, updateExtra switches on workMode. The next plan time comes from the linked sub-device
 * through getNextPlanTime, which subclasses may override.
 */
package com.lorrotor.homgar.ui.adapter.deviceHolder

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.isGone
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import app.util.ViewUtils.findSubDevice
import app.text.DateFormatter
import app.text.Logger
import text.StringKey
import app.text.TextManager
import app.ui.adapter.ViewUtilsKt.setTextFromResult
import app.dialog.CommonUtils.logNumberFormatError
import app.dialog.CommonUtils.setTextColorRes
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.bean.DevicePanel
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.constant.ProductModel
import theme.getThemeColor
import java.util.Calendar

/**
 * Open so that subclasses can replace the checkTiDevice and getNextPlanTime hooks while reusing
 * both holders.
 */
@Suppress("unused")
open class HTV103FRFHolderBuilder constructor(
    mContext: Context
) : SubViewHolderBuilder(mContext) {

    /**
     * Uses a text-value layout. Row 2 carries the next plan time, the image row carries the
     * working label, and row 1's third text carries the last-water-usage caption.
     */
    inner class WaterUsageHolder constructor(context: Context, itemView: View) :
        BaseTextValueHolder(context, itemView) {
        val valueLayout1: LinearLayout = itemView.findViewById(R.id.llTextValue1)
        val value1Text1: TextView = itemView.findViewById(R.id.tv1TextValue1)
        val value1Text2: TextView = itemView.findViewById(R.id.tv2TextValue1)
        val value1Text3: TextView = itemView.findViewById(R.id.tv3TextValue1)

        val valueLayout2: LinearLayout = itemView.findViewById(R.id.llTextValue2)
        val value2Text1: TextView = itemView.findViewById(R.id.tv1TextValue2)
        val value2Text2: TextView = itemView.findViewById(R.id.tv2TextValue2)
        val value2Text3: TextView = itemView.findViewById(R.id.tv3TextValue2)

        val imageValueLayout: LinearLayout = itemView.findViewById(R.id.llImgValue1)
        val imageValueText: TextView = itemView.findViewById(R.id.tvImgValue1)
        val imageValueIcon: ImageView = itemView.findViewById(R.id.ivImgValue1)

        val divider: View = itemView.findViewById(R.id.divider1)

        override fun bind(devicePanel: DevicePanel, isEdit: Boolean) {
            super.bind(devicePanel, isEdit)
            // The icon is set once per bind, so updateExtra only has to toggle the image row's
            // visibility.
            imageValueIcon.setImageResource(R.mipmap.img_working)
            // This is an overridable hook; HTV124BHolderBuilder replaces it with an empty body.
            checkTiDevice(devicePanel)
            valueLayout1.isGone = true
            divider.isGone = true
            // Line breaks in the caption become spaces so it fits one line. For zh-CN the next
            // line then strips every space.
            val tip: String = (TextManager.lookup.getText(StringKey.DEVICE_LAST_WATER_USAGE).replace("\n", " "))
            value1Text3.text = if (Business.language == "zh-CN") tip.replace(" ", "") else tip
            value2Text3.text = TextManager.lookup.getText(StringKey.NEXT_PLAN_TIME)

            // format capacity with its unit
            val capacityValue = devicePanel.lastWaterCons
            // With no home loaded this defaults to 1. Only volumeUnit 0 picks litres; every other
            // value picks gallons. For example, lastWaterCons 12 with unit 0 gives "12" followed
            // by the litre unit text.
            val capacityUnit: Int = Business.mHome?.volumeUnit ?: 1
            val tiUnit =
                if (capacityUnit == 0) TextManager.lookup.getText(StringKey.UNIT_CAPACITY_L) else TextManager.lookup.getText(
                    StringKey.UNIT_CAPACITY_GAL
                )
            // Value and unit are joined with no separator, so any spacing must come from the unit
            // string itself.
            val capacityStr: String = "$capacityValue$tiUnit"
            value1Text2.text = capacityStr

            // multi-port valve: show the linked position name
            val subDevice: SubDevice? = findSubDevice(devicePanel, Business, devicePanel.panelId.mid)
            // A missing sub-device counts as one port, which keeps the plain name. Only with
            // portNumber above 1 does linkedPositionName get appended to the event display name.
            val portNumber: Int = subDevice?.portNumber ?: 1
            if (portNumber > 1) {
                tvName.text = devicePanel.getEventDisplayName(true) + devicePanel.linkedPositionName
            }
        }

        override fun updateStatus(devicePanel: DevicePanel) {
            // Faults are checked before the online state, so a leaking valve shows its fault even
            // when offline. If both isWaterLeak and bat == 3 hold, the leak message wins because
            // it is the first when branch.
            if (devicePanel.isWaterLeak || devicePanel.bat == 3) {
                // The warning takes the place of the offline text.
                tvOffline.isGone = true
                tvWarning.isVisible = true
                tvWarning.setTextColor(context.resources.getColor(R.color.color_ff3d32))
                when {
                    devicePanel.isWaterLeak ->
                        setTextFromResult(TextManager.lookup, StringKey.STATUS_VALVE_FAULT, tvWarning)

                    devicePanel.bat == 3 -> setTextFromResult(
                        TextManager.lookup,
                        StringKey.STATUS_CAN_NOT_WORK,
                        tvWarning
                    )
                }

            } else if (!isOffline && devicePanel.isTakeOn) {
                // Work status is refreshed only when there is no fault, isOffline is false and
                // the panel reports isTakeOn.
                updateExtra(devicePanel)
            }
        }

        /**
         * Rows are first reset to hidden so that each workMode branch shows only its own rows. A
         * workMode other than 0, 1, 2, 3 or 7 leaves them all hidden.
         */
        override fun updateExtra(devicePanel: DevicePanel) {
            valueLayout2.isGone = true
            imageValueLayout.isGone = true
            // isInvisible keeps the view's space in the layout, unlike isGone on the rows above.
            value1Text1.isInvisible = true
            tvOffline.isGone = true

            when (devicePanel.workMode) {
                0 -> {
                    // In idle mode a water shortage replaces the whole sensor area with a red
                    // shortage warning.
                    if(devicePanel.isWaterShortage) {
                        llSensor.isGone = true
                        tvWarning.isVisible = true
                        setTextColorRes(context, R.color.color_ff3d32, tvWarning)
                        setTextFromResult(TextManager.lookup, StringKey.STATUS_WATER_SHORTAGE, tvWarning)
                    } else {
                        llSensor.isVisible = true
                        tvWarning.isVisible = false
                        valueLayout2.isVisible = true
                        imageValueLayout.isGone = true

                        val nextPlanTime = getNextPlanTime(devicePanel)
                        // The timestamp is read by fixed positions: year 0–3, month 5–6, day 8–9,
                        // hour 11–12, minute 14–15. The separator characters are not checked. A
                        // null or empty value, or any length other than 16, shows "--".
                        if (nextPlanTime.isNullOrEmpty() || nextPlanTime.length != 16) {
                            value2Text2.text = "--"
                            value2Text1.text = ""
                        } else {
                            try {
                                val year = nextPlanTime.substring(0, 4)
                                val month = nextPlanTime.substring(5, 7)
                                val day = nextPlanTime.substring(8, 10)
                                var hour = nextPlanTime.substring(11, 13)
                                val minute = nextPlanTime.substring(14, 16)
                                // Calendar.getInstance starts at the current moment, so the
                                // seconds and milliseconds keep their current values. The month is
                                // zero-based in Calendar, hence the minus 1.
                                val calendar = Calendar.getInstance()
                                calendar.set(Calendar.YEAR, year.toInt())
                                calendar.set(Calendar.MONTH, month.toInt() - 1)
                                calendar.set(Calendar.DAY_OF_MONTH, day.toInt())
                                calendar.set(Calendar.HOUR_OF_DAY, hour.toInt())
                                calendar.set(Calendar.MINUTE, minute.toInt())

                                // The date part goes into value2Text2 in the home's dateFormat.
                                // The clock time is built separately into value2Text1.
                                value2Text2.text = DateFormatter.formatDateTimeOf(Business.mHome?.dateFormat, calendar.time)
                                val timeUnit: String
                                if (Business.mHome?.timeUnit == 1) { // 12 hours
                                    val hourValue = hour.toInt()
                                    if (hourValue < 12) {
                                        timeUnit = TextManager.lookup.getText(StringKey.DAY_MORNING)
                                    } else {
                                        timeUnit = TextManager.lookup.getText(StringKey.DAY_AFTERNOON)
                                    }
                                    // Maps the 24-hour value to a two-digit 12-hour one: 0 → "12",
                                    // 9 → "09", 11 → "11", 12 → "12", 13 → 1 → "01", 23 → 11 →
                                    // "11".
                                    if (hourValue < 12) {
                                        hour = if (hourValue == 0) "12" else if (hourValue >= 10) hourValue.toString() else "0$hourValue"
                                    } else {
                                        val afternoonHour = hourValue - 12
                                        hour = if (hourValue == 12) "12" else if (afternoonHour < 10) "0$afternoonHour" else afternoonHour.toString()
                                    }
                                } else {
                                    // In 24-hour mode the parsed two-digit hour is kept. The text
                                    // then starts with a space, for example " 14:30".
                                    timeUnit = ""
                                }
                                value2Text1.text = "$timeUnit $hour:$minute"
                            } catch (e: NumberFormatException) {
                                logNumberFormatError(e, Logger.instance, tag)
                                value2Text2.text = "--"
                                value2Text1.text = ""
                            }
                        }
                    }
                }

                // Working modes show the image row. A flush-model device always reads as flushing,
                // even in workMode 7; other devices read soaking in mode 7 and watering otherwise.
                1, 2, 3, 7 -> {
                    llSensor.isVisible = true
                    tvWarning.isVisible = false
                    valueLayout2.isGone = true
                    imageValueLayout.isVisible = true
                    imageValueIcon.isVisible = true
                    imageValueText.text =
                        when {
                            devicePanel.modelCode == ProductModel.Flush_Device.modelCode -> TextManager.lookup.getText(
                                StringKey.STATUS_FLUSHING
                            )

                            devicePanel.workMode == 7 -> TextManager.lookup.getText(
                                StringKey.STATUS_SOAKING
                            )

                            else -> TextManager.lookup.getText(StringKey.STATUS_WATERING)
                        }

                    imageValueText.setTextColor(context.getThemeColor(1))
                }
            }
        }
    }

    /**
     * Subclasses can extend bind but not updateStatus or updateExtra, which are final.
     */
    open inner class NextPlanHolder constructor(context: Context, itemView: View) :
        BaseStatusHolder(context, itemView) {
        val nextPlanText: TextView = itemView.findViewById(R.id.tvNextPlan)
        val planTimeText: TextView = itemView.findViewById(R.id.tvPlanTime)
        val planDateText: TextView = itemView.findViewById(R.id.tvPlanDate)

        val statusLayout: LinearLayout = itemView.findViewById(R.id.llImgStatus1)
        val statusIcon: ImageView = itemView.findViewById(R.id.ivImgStatus1)
        val statusText: TextView = itemView.findViewById(R.id.tvImgStatus1)

        override fun bind(devicePanel: DevicePanel, isEdit: Boolean) {
            super.bind(devicePanel, isEdit)
            // The status row container is always shown. updateExtra decides which rows inside it
            // are visible.
            statusLayout.isVisible = true
            nextPlanText.text = TextManager.lookup.getText(StringKey.NEXT_PLAN_TIME)

            // Both branches hide the work and idle layouts. They are left as they are only with no
            // fault, isOffline false and isTakeOn true.
            if (devicePanel.isWaterLeak || devicePanel.bat == 3) {
                llSensor.isGone = true
                llNextPlan.isGone = true
            } else if (isOffline || !devicePanel.isTakeOn) {
                llSensor.isGone = true
                llNextPlan.isGone = true
            }
        }

        /**
         * Same fault precedence as WaterUsageHolder, but the red message is written into tvOpen,
         * and the offline text is left untouched.
         */
        final override fun updateStatus(devicePanel: DevicePanel) {
            if (devicePanel.isWaterLeak || devicePanel.bat == 3) {
                tvOpen.setTextColor(context.resources.getColor(R.color.color_ff3d32))
                when {
                    devicePanel.isWaterLeak -> setTextFromResult(
                        TextManager.lookup,
                        StringKey.STATUS_VALVE_FAULT,
                        tvOpen
                    )

                    devicePanel.bat == 3 -> setTextFromResult(
                        TextManager.lookup,
                        StringKey.STATUS_CAN_NOT_WORK,
                        tvOpen
                    )
                }
            } else if (!isOffline && devicePanel.isTakeOn) {
                updateExtra(devicePanel)
            }
        }

        /**
         * Unlike WaterUsageHolder.updateExtra, nothing is reset first. Each branch sets llNextPlan
         * and llSensor itself, so an unlisted workMode keeps the previous visibility.
         */
        final override fun updateExtra(devicePanel: DevicePanel) {
            when (devicePanel.workMode) {
                0 -> {
                    if(devicePanel.isWaterShortage) {
                        llNextPlan.isGone = true
                        llSensor.isGone = true
                        // This branch leaves llOpen as it is, because tvOpen carries the shortage
                        // message.
                        setTextColorRes(context, R.color.color_ff3d32, tvOpen)
                        setTextFromResult(TextManager.lookup, StringKey.STATUS_WATER_SHORTAGE, tvOpen)
                    } else {
                        llNextPlan.isVisible = true
                        llSensor.isGone = true
                        llOpen.isGone = true

                        // Same fixed-position parsing and 12-hour mapping as WaterUsageHolder, but
                        // the clock time goes to planTimeText and the date to planDateText.
                        val nextPlanTime = getNextPlanTime(devicePanel)
                        if (nextPlanTime.isNullOrEmpty() || nextPlanTime.length != 16) {
                            planTimeText.text = "--"
                            planDateText.text = ""
                        } else {
                            try {
                                val year = nextPlanTime.substring(0, 4)
                                val month = nextPlanTime.substring(5, 7)
                                val day = nextPlanTime.substring(8, 10)
                                var hour = nextPlanTime.substring(11, 13)
                                val minute = nextPlanTime.substring(14, 16)
                                val calendar = Calendar.getInstance()
                                calendar.set(Calendar.YEAR, year.toInt())
                                calendar.set(Calendar.MONTH, month.toInt() - 1)
                                calendar.set(Calendar.DAY_OF_MONTH, day.toInt())
                                calendar.set(Calendar.HOUR_OF_DAY, hour.toInt())
                                calendar.set(Calendar.MINUTE, minute.toInt())

                                planDateText.text =
                                    DateFormatter.formatDateTimeOf(Business.mHome?.dateFormat, calendar.time)
                                val timeUnit: String
                                if (Business.mHome?.timeUnit == 1) { // 12 hours
                                    val hourValue = hour.toInt()
                                    timeUnit = if (hourValue < 12) {
                                        TextManager.lookup.getText(StringKey.DAY_MORNING)
                                    } else {
                                        TextManager.lookup.getText(StringKey.DAY_AFTERNOON)
                                    }

                                    hour = if (hourValue < 12) {
                                        if (hourValue == 0) "12" else if (hourValue >= 10) hourValue.toString() else "0$hourValue"
                                    } else {
                                        val afternoonHour = hourValue - 12
                                        if (hourValue == 12) "12" else if (afternoonHour < 10) "0$afternoonHour" else afternoonHour.toString()
                                    }
                                } else {
                                    timeUnit = ""
                                }
                                planTimeText.text = "$timeUnit $hour:$minute"
                            } catch (e: NumberFormatException) {
                                logNumberFormatError(e, Logger.instance, tag)
                                planTimeText.text = "--"
                                planDateText.text = ""
                            }
                        }
                    }
                }

                1, 2, 3, 7 -> {
                    llNextPlan.isGone = true
                    llSensor.isVisible = true
                    llOpen.isGone = true
                    // The icon is set on every working update, because bind does not set it for
                    // this holder.
                    statusIcon.setImageResource(R.mipmap.img_working)
                    statusText.text =
                        when {
                            devicePanel.modelCode == ProductModel.Flush_Device.modelCode -> TextManager.lookup.getText(
                                StringKey.STATUS_FLUSHING
                            )

                            devicePanel.workMode == 7 -> TextManager.lookup.getText(
                                StringKey.STATUS_SOAKING
                            )

                            else -> TextManager.lookup.getText(StringKey.STATUS_WATERING)
                        }

                    val color: Int = context.getThemeColor(1)
                    statusText.setTextColor(color)
                    // SRC_IN paints the icon's opaque pixels in the label colour while keeping its
                    // shape, so the icon and the text match.
                    val porterDuffColorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
                    statusIcon.colorFilter = porterDuffColorFilter
                }
            }
        }

    }

    /**
     * View type 1 gives NextPlanHolder; every other view type gives WaterUsageHolder. Either way
     * the layout comes from getLayoutRes for that same view type.
     */
    override fun createViewHolder(viewType: Int, createView: (Int) -> View): RecyclerView.ViewHolder {
        return if (viewType == 1) NextPlanHolder(mContext, createView(getLayoutRes(viewType)))
        else WaterUsageHolder(mContext, createView(getLayoutRes(viewType)))
    }

    /**
     * Hook called at the start of WaterUsageHolder.bind.
     */
    open fun checkTiDevice(devicePanel: DevicePanel) {
        Business.isTiDevice(devicePanel.modelCode)
    }

    @Suppress("DEPRECATION")
    final override fun updateIcons(
        devicePanel: DevicePanel,
        online: Boolean,
        alarmHolder: AlarmHolder,
    ): Boolean {
        // The base result is threaded through each setVisible call, so the returned state reflects
        // the base icons plus these two.
        var state = super.updateIcons(devicePanel, online, alarmHolder)
        // The leak icon follows isWaterLeak regardless of the online flag, while the shortage icon
        // needs the device to be online.
        state = setVisible(alarmHolder.ivLeaking, devicePanel.isWaterLeak, state)
        state = setVisible(alarmHolder.ivWaterShortage, 
            online && devicePanel.isWaterShortage,
            state
        )
        return state
    }

    /**
     * Looks up the sub-device by panelId.mid and asks for its next plan time on this panel's port.
     * It returns null when no sub-device is found, which both holders display as "--".
     */
    open fun getNextPlanTime(devicePanel: DevicePanel): String? {
        val subDevice: SubDevice? = findSubDevice(devicePanel, Business, devicePanel.panelId.mid)
        return subDevice?.getPortNextPlanTime(devicePanel.port)
    }
}
