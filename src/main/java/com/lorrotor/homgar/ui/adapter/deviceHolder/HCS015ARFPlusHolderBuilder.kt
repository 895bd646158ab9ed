/*
 * Builds and fills the list rows for a panel whose sub-device can carry an extra probe on port 2,
 * next to the panel's own temperature and humidity readings. createViewHolder picks one of two
 * inner holders by view type. Each holder's bind adds a red "can not work" state when the port-2
 * battery reads 3. Its updateExtra draws the three readings and turns a reading's text and icon
 * red when its warning switch is on and its threshold is crossed. updateIcons sets the freeze and
 * battery icons and threads the alarm flag through setVisible. Every method looks up the
 * sub-device again with findSubDevice.
 */
package com.lorrotor.homgar.ui.adapter.deviceHolder

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import util.SpanFormatter
import text.StringKey
import app.text.TextManager
import app.util.ViewUtils.findSubDevice
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.bean.DevicePanel
import com.lorrotor.homgar.bean.WarningBean
import java.math.BigDecimal

class HCS015ARFPlusHolderBuilder(mContext: Context) : SubViewHolderBuilder(mContext) {
    /**
     * View type 1 gets the status-style holder, and every other value, including 0 or negative
     * types, gets the value-style holder. In both branches the layout comes from getLayoutId with
     * the same viewType and is inflated by the caller's viewFactory, so the layout for a type must
     * contain the ids the chosen holder looks up.
     */
    override fun createViewHolder(
        viewType: Int,
        viewFactory: (layoutId: Int) -> View
    ): RecyclerView.ViewHolder {
        when (viewType) {
            1 -> {
                val layout = getLayoutId(viewType)
                val view = viewFactory(layout)
                return ImgStatusHolder(mContext, view)
            }
            else -> {
                val layout = getLayoutId(viewType)
                val view = viewFactory(layout)
                return ImgValueHolder(mContext, view)
            }
        }
    }

    override fun updateIcons(
        panel: DevicePanel,
        isOnline: Boolean,
        holder: AlarmHolder
    ): Boolean {
        // bFlag starts from the base result, and each setVisible call below receives and
        // returns it, so it carries the combined alarm state.
        var bFlag = super.updateIcons(panel, isOnline, holder)
        // When no sub-device matches the panel id, device is null. The warning parameter then
        // falls back to an empty string and poolModelCode to 0, so the extra battery block below
        // is skipped.
        val device = findSubDevice(panel, Business, panel.panelId.mID)

        var isFreez = false
        // Offline panels never get the freeze icon: isFreez stays false and is still passed to
        // setVisible below.
        if (isOnline) {
            val warningParam = device?.getSensorDPWarningParam(1) ?: ""
            val warningBean = WarningBean.getWarningBeanByParam(warningParam)
            if (warningBean.isFreezeOn) {
                // 5000 means no reading, 32767 / -32768 mean out of range high / low
                if (panel.displayTemperature != 5000f
                    && panel.displayTemperature != 32767f
                ) {
                    // Once the no-reading and high-overflow values are ruled out, the low-overflow
                    // value always counts as freezing. Any other reading is compared with the
                    // freeze threshold, inclusive. Example: with a threshold of 0.0, a reading of
                    // -1.5 sets isFreez and 0.5 does not.
                    if (panel.displayTemperature == -32768f || panel.displayTemperature <= warningBean.displayFreezeTemp) {
                        isFreez = true
                    }
                }

            }
        }
        bFlag = setVisible(holder.ivFreeze, isFreez, bFlag)

        // Without a probe on port 2, this method does not touch ivLowBattery and leaves it to the
        // base updateIcons.
        val existAux = (device?.poolModelCode ?: 0) > 0
        if (existAux) {
            // battery level 3 is no battery, 2 is low battery; port 2 is the auxiliary probe
            val lowBat = !((panel.bat != 3) &&
                (!isOnline || panel.bat != 2) &&
                (
                    panel.getOtherPortBat(2) != 3) &&
                (!isOnline || panel.getOtherPortBat(2) != 2))
            // By De Morgan, lowBat is true when any of these holds: main battery is 3, port-2
            // battery is 3, or the panel is online and either battery is 2. While offline a level
            // of 2 is ignored, so main 2 with port-2 1 gives false offline and true online.
            bFlag = setVisible(holder.ivLowBattery, lowBat, bFlag, )
            // The image follows the port-2 level. 3 always shows the no-battery image, and 2 shows
            // the low-battery image only when online and the main battery is not 3. For any other
            // port-2 level the image already on the view is kept, so main 3 with port-2 1 shows
            // the icon with whatever image it had.
            when (panel.getOtherPortBat(2)) {
                3 -> {
                    holder.ivLowBattery.setImageResource(R.mipmap.img_no_battery)
                }
                2 -> {
                    if (isOnline && panel.bat != 3) {
                        holder.ivLowBattery.setImageResource(R.mipmap.img_low_battery)
                    }
                }
            }
        }
        // Returns the flag after both setVisible calls, or after the freeze call alone when there
        // is no port-2 probe.
        return bFlag
    }

    /**
     * Status-style row with three icon and text slots: slot 1 for the port-2 temperature, slot 2
     * for the panel temperature and slot 3 for humidity.
     */
    inner class ImgStatusHolder(
        mContext: Context,
        view: View
    ) : BaseStatusHolder(mContext, view) {
        val statusLayout1 = view.findViewById<LinearLayout>(R.id.llImgStatus1)
        val statusIcon1 = view.findViewById<ImageView>(R.id.ivImgStatus1)
        val statusText1 = view.findViewById<TextView>(R.id.tvImgStatus1)
        val statusLayout2 = view.findViewById<LinearLayout>(R.id.llImgStatus2)
        val statusIcon2 = view.findViewById<ImageView>(R.id.ivImgStatus2)
        val statusText2 = view.findViewById<TextView>(R.id.tvImgStatus2)
        val statusLayout3 = view.findViewById<LinearLayout>(R.id.llImgStatus3)
        val statusIcon3 = view.findViewById<ImageView>(R.id.ivImgStatus3)
        val statusText3 = view.findViewById<TextView>(R.id.tvImgStatus3)

        override fun bind(panel: DevicePanel, isOnline: Boolean) {
            super.bind(panel, isOnline)
            // tvPort is emptied after the base bind on every call, so this row shows no port
            // label.
            tvPort.text = ""
            val device = findSubDevice(panel, Business, panel.panelId.mID)
            // A port-2 battery level of 3 replaces the whole readout with a red "can not work"
            // message. This runs after super.bind so it overrides whatever the base class
            // showed.
            if (((device?.poolModelCode ?: 0) > 0) &&
                panel.getOtherPortBat(2) ==
                3
            ) {
                // Hides the sensor, next-plan and switch blocks and shows only the open-state
                // text.
                llSensor.isVisible = false
                llNextPlan.isVisible = false
                llSwitch.isVisible = false
                llOpen.isVisible = true
                tvOpen.setTextColor(context.getColor(R.color.color_ff3d32))
                tvOpen.text = TextManager.lookup.getText(StringKey.STATUS_CAN_NOT_WORK)
            }
        }

        /**
         * Each call resets visibility, text and color for every slot it draws, because a recycled
         * holder may still carry another panel's red colors or hidden layouts. Text color and icon
         * filter are always set together, so a slot's text and icon stay in the same state.
         */
        override fun updateExtra(panel: DevicePanel) {
            val device = findSubDevice(panel, Business, panel.panelId.mID)
            val existAux = (device?.poolModelCode ?: 0) > 0
            statusIcon1.setImageResource(R.mipmap.img_sensor_pool_temperature)
            statusIcon2.setImageResource(R.mipmap.img_sensor_temp)
            statusIcon3.setImageResource(R.mipmap.img_sensor_humidity)
            // Slot 1 appears only with a port-2 probe. Without one, its text and colors are not
            // touched, since the layout stays hidden.
            if (existAux) {
                statusLayout1.isVisible = true
            } else {
                statusLayout1.isVisible = false
            }
            statusLayout2.isVisible = true
            statusLayout3.isVisible = true

            // Holders are recycled, so the error state a previous bind or bind left behind
            // is cleared before values are drawn.
            llOpen.isVisible = false
            llSensor.isVisible = true
            val redColor = context.getColor(R.color.color_ff3d32)
            val normalColor = context.getColor(R.color.color_17181a)
            // The port-1 warning settings drive slots 2 and 3. Port 2 reads its own settings
            // further down.
            val warningParam = device?.getSensorDPWarningParam(1) ?: ""
            val warningBean = WarningBean.getWarningBeanByParam(warningParam)

            // A temperatureUnit of 0 picks Celsius. Any other value, or a null mHome, picks
            // Fahrenheit.
            val isCelsius = Business.mHome?.temperatureUnit == 0
            val unit = TextManager.lookup.getText(
                if (isCelsius) StringKey.UNIT_TEMPERATURE_CELSIUS else StringKey.UNIT_TEMPERATURE_FAHRENHEIT
            )

            // The overflow checks come before the numeric format, so 32767 and -32768 show as HH
            // and LL and never as numbers. In those two cases only the matching alarm switch
            // decides the color, and no threshold is compared.
            if (panel.displayTemperature != 5000f) {
                if (panel.displayTemperature == 32767f) {
                    statusText2.text = "HH"
                    if (warningBean.isHighTempOn) {
                        statusText2.setTextColor(redColor)
                        statusIcon2.setColorFilter(redColor)
                    } else {
                        statusText2.setTextColor(normalColor)
                        statusIcon2.clearColorFilter()
                    }
                } else if (panel.displayTemperature == -32768f) {
                    statusText2.text = "LL"
                    if (warningBean.isLowTempOn) {
                        statusText2.setTextColor(redColor)
                        statusIcon2.setColorFilter(redColor)
                    } else {
                        statusText2.setTextColor(normalColor)
                        statusIcon2.clearColorFilter()
                    }

                    // A low-overflow reading with freeze on turns red even when the low alarm is
                    // off, because this check runs after the low-alarm branch and overrides its
                    // normal color.
                    if (warningBean.isFreezeOn) {
                        statusText2.setTextColor(redColor)
                        statusIcon2.setColorFilter(redColor)
                    }
                } else {
                    // The float goes through toString before BigDecimal, so the short decimal text
                    // is rounded rather than the binary value. setScale(1, 4) rounds half up to
                    // one place, so 21.25 shows as 21.3 and 20 as 20.0, followed by the unit text.
                    statusText2.text = "${BigDecimal(panel.displayTemperature.toString()).setScale(1, 4)}$unit"
                    // High is checked before low, and both bounds are inclusive, so a high
                    // threshold of 30 turns a reading of 30.0 red. At most one of the two branches
                    // colors red, and the freeze check after them can still replace a normal
                    // color.
                    if (warningBean.isHighTempOn && panel.displayTemperature >= warningBean.displayHighTemp) {
                        statusText2.setTextColor(redColor)
                        statusIcon2.setColorFilter(redColor)
                    } else if (warningBean.isLowTempOn && panel.displayTemperature <= warningBean.displayLowTemp) {
                        statusText2.setTextColor(redColor)
                        statusIcon2.setColorFilter(redColor)
                    } else {
                        statusText2.setTextColor(normalColor)
                        statusIcon2.clearColorFilter()
                    }

                    // Freeze overrides a normal color. Example: low alarm off, freeze on at 2.0,
                    // reading 1.5: the branches above leave the text normal, then this check turns
                    // it red.
                    if (warningBean.isFreezeOn && panel.displayTemperature <= warningBean.displayFreezeTemp) {
                        statusText2.setTextColor(redColor)
                        statusIcon2.setColorFilter(redColor)
                    }
                }
            } else {
                // A no-reading value shows dashes with the unit and always clears the alarm color.
                statusText2.text = "--$unit"
                statusText2.setTextColor(normalColor)
                statusIcon2.clearColorFilter()
            }

            // The if-expression yields the text, and the colors are set as side effects inside it.
            // A humidity of -1 is drawn as dashes with no alarm.
            statusText3.text = if (panel.humidity != -1) {
                // && binds tighter than ||, so this reads as (high on and at or above high) or
                // (low on and at or below low). Both bounds are inclusive.
                if (warningBean.isHighHumidityOn &&
                    panel.humidity >= warningBean.highHumidity ||
                    warningBean.isLowHumidityOn &&
                    panel.humidity <= warningBean.lowHumidity
                ) {
                    statusText3.setTextColor(redColor)
                    statusIcon3.setColorFilter(redColor)
                } else {
                    statusText3.setTextColor(normalColor)
                    statusIcon3.clearColorFilter()
                }
                // Values above 100 are shown as 100%, but the alarm check above uses the raw
                // value. So 105 with a high limit of 100 shows 100% in red.
                if (panel.humidity > 100) {
                    "100%"
                } else {
                    "${panel.humidity}%"
                }
            } else {
                statusText3.setTextColor(normalColor)
                statusIcon3.clearColorFilter()
                "--%"
            }

            // The port-2 reading follows the slot 2 rules with the port-2 warning settings,
            // checking high and low only. Without a probe, slot 1 keeps its previous text and
            // colors while hidden.
            if (existAux) {
                val otherTemp = panel.getOtherPortTemperature(2)
                val auxWarningParam = device?.getSensorDPWarningParam(2) ?: ""
                val auxWarningBean = WarningBean.getWarningBeanByParam(auxWarningParam)
                if (otherTemp != 5000f) {
                    if (otherTemp == 32767f) {
                        statusText1.text = "HH"
                        if (auxWarningBean.isHighTempOn) {
                            statusText1.setTextColor(redColor)
                            statusIcon1.setColorFilter(redColor)
                        } else {
                            statusText1.setTextColor(normalColor)
                            statusIcon1.clearColorFilter()
                        }
                    } else if (otherTemp == -32768f) {
                        statusText1.text = "LL"
                        if (auxWarningBean.isLowTempOn) {
                            statusText1.setTextColor(redColor)
                            statusIcon1.setColorFilter(redColor)
                        } else {
                            statusText1.setTextColor(normalColor)
                            statusIcon1.clearColorFilter()
                        }
                    } else {
                        // Same half-up rounding to one decimal as the panel temperature, so 18.05
                        // shows as 18.1.
                        statusText1.text = "${BigDecimal(otherTemp.toString()).setScale(1, 4)}$unit"
                        if (auxWarningBean.isHighTempOn && otherTemp >= auxWarningBean.displayHighTemp) {
                            statusText1.setTextColor(redColor)
                            statusIcon1.setColorFilter(redColor)
                        } else if (auxWarningBean.isLowTempOn && otherTemp <= auxWarningBean.displayLowTemp) {
                            statusText1.setTextColor(redColor)
                            statusIcon1.setColorFilter(redColor)
                        } else {
                            statusText1.setTextColor(normalColor)
                            statusIcon1.clearColorFilter()
                        }
                    }
                } else {
                    statusText1.text = "--$unit"
                    statusText1.setTextColor(normalColor)
                    statusIcon1.clearColorFilter()
                }
            }
        }
    }

    /**
     * Value-style row with the same three readings as ImgStatusHolder. Here the text is built
     * through SpanFormatter, and ivFreeze is also set inside updateExtra.
     */
    inner class ImgValueHolder(
        mContext: Context,
        view: View
    ) : BaseTextValueHolder(mContext, view) {
        val valueLayout1 = view.findViewById<LinearLayout>(R.id.llImgValue1)
        val valueText1 = view.findViewById<TextView>(R.id.tvImgValue1)
        val valueIcon1 = view.findViewById<ImageView>(R.id.ivImgValue1)

        val valueLayout2 = view.findViewById<LinearLayout>(R.id.llImgValue2)
        val valueText2 = view.findViewById<TextView>(R.id.tvImgValue2)
        val valueIcon2 = view.findViewById<ImageView>(R.id.ivImgValue2)

        val valueLayout3 = view.findViewById<LinearLayout>(R.id.llImgValue3)
        val valueText3 = view.findViewById<TextView>(R.id.tvImgValue3)
        val valueIcon3 = view.findViewById<ImageView>(R.id.ivImgValue3)

        /**
         * divider3 is shown or hidden together with slot 1, and updateExtra always shows divider4.
         */
        val divider3 = view.findViewById<View>(R.id.divider3)
        val divider4 = view.findViewById<View>(R.id.divider4)

        override fun bind(panel: DevicePanel, isOnline: Boolean) {
            super.bind(panel, isOnline)
            val device = findSubDevice(panel, Business, panel.panelId.mID)
            // Same port-2 battery rule as the status row. Here the red message goes into
            // tvWarning, and tvOffline and the sensor block are hidden.
            if (((device?.poolModelCode ?: 0) > 0) &&
                panel.getOtherPortBat(2) ==
                3
            ) {
                tvOffline.isVisible = false
                tvWarning.isVisible = true
                llSensor.isVisible = false
                tvWarning.setTextColor(context.getColor(R.color.color_ff3d32))
                tvWarning.text = TextManager.lookup.getText(StringKey.STATUS_CAN_NOT_WORK)
            }
        }

        override fun updateExtra(panel: DevicePanel) {
            // Resets the alarm text and battery views that bind may have changed on a
            // recycled holder.
            tvWarning.isVisible = false
            tvOffline.isVisible = false
            llSensor.isVisible = true

            // The device lookup, the port-2 check and the unit choice repeat the status row's
            // rules.
            val device = findSubDevice(panel, Business, panel.panelId.mID)
            val existAux = (device?.poolModelCode ?: 0) > 0
            valueIcon1.setImageResource(R.mipmap.img_sensor_pool_temperature_32)
            valueIcon2.setImageResource(R.mipmap.img_sensor_temp_32)
            valueIcon3.setImageResource(R.mipmap.img_sensor_humidity_32)
            if (existAux) {
                valueLayout1.isVisible = true
                divider3.isVisible = true
            } else {
                valueLayout1.isVisible = false
                divider3.isVisible = false
            }
            valueLayout2.isVisible = true
            valueLayout3.isVisible = true
            divider4.isVisible = true

            val isCelsius = Business.mHome?.temperatureUnit == 0
            val unit = TextManager.lookup.getText(if (isCelsius) StringKey.UNIT_TEMPERATURE_CELSIUS else StringKey.UNIT_TEMPERATURE_FAHRENHEIT)

            val redColor = context.getColor(R.color.color_ff3d32)
            val normalColor = context.getColor(R.color.color_17181a)

            val warningParam = device?.getSensorDPWarningParam(1) ?: ""
            val warningBean = WarningBean.getWarningBeanByParam(warningParam)
            if (panel.displayTemperature != 5000f) {
                if (panel.displayTemperature == 32767f) {
                    // HH and LL go through formatWithContext with the builder and no unit. Numbers
                    // and dashes go through format, with the value and the unit passed as separate
                    // arguments.
                    valueText2.text = SpanFormatter.formatWithContext(
                        this@HCS015ARFPlusHolderBuilder,
                        "HH"
                    )
                    if (warningBean.isHighTempOn) {
                        valueText2.setTextColor(redColor)
                        valueIcon2.setColorFilter(redColor)
                    } else {
                        valueText2.setTextColor(normalColor)
                        valueIcon2.clearColorFilter()
                    }
                } else if (panel.displayTemperature == -32768f) {
                    valueText2.text = SpanFormatter.formatWithContext(
                        this@HCS015ARFPlusHolderBuilder,
                        "LL"
                    )
                    if (warningBean.isLowTempOn) {
                        valueText2.setTextColor(redColor)
                        valueIcon2.setColorFilter(redColor)
                    } else {
                        valueText2.setTextColor(normalColor)
                        valueIcon2.clearColorFilter()
                    }

                    // Unlike the status row, this check also sets ivFreeze in the LL branch and in
                    // the numeric branch. The HH and no-reading branches leave ivFreeze as it was.
                    if (warningBean.isFreezeOn) {
                        valueText2.setTextColor(redColor)
                        valueIcon2.setColorFilter(redColor)
                        ivFreeze.isVisible = true
                    } else {
                        ivFreeze.isVisible = false
                    }
                } else {
                    // Same rounding as the status row: the float's text is scaled to one decimal,
                    // half up, so 21.25 becomes "21.3", and then it is passed with the unit.
                    valueText2.text = SpanFormatter.format(
                        BigDecimal(panel.displayTemperature.toString()).setScale(1, 4)
                            .toString(),
                        unit
                    )
                    if (warningBean.isHighTempOn && panel.displayTemperature >= warningBean.displayHighTemp) {
                        valueText2.setTextColor(redColor)
                        valueIcon2.setColorFilter(redColor)
                    } else if (warningBean.isLowTempOn && panel.displayTemperature <= warningBean.displayLowTemp) {
                        valueText2.setTextColor(redColor)
                        valueIcon2.setColorFilter(redColor)
                    } else {
                        valueText2.setTextColor(normalColor)
                        valueIcon2.clearColorFilter()
                    }

                    // Freeze check after the high and low branches. Example: freeze on at 0.0 and
                    // reading -0.5 turns the text red and shows ivFreeze, while 0.5 hides ivFreeze
                    // and keeps the earlier color.
                    if (warningBean.isFreezeOn && panel.displayTemperature <= warningBean.displayFreezeTemp) {
                        valueText2.setTextColor(redColor)
                        valueIcon2.setColorFilter(redColor)
                        ivFreeze.isVisible = true
                    } else {
                        ivFreeze.isVisible = false
                    }
                }
            } else {
                // No-reading value: dashes and the unit, with the alarm color cleared.
                valueText2.text = SpanFormatter.format("--", unit)
                valueText2.setTextColor(normalColor)
                valueIcon2.clearColorFilter()
            }
            // Humidity follows the status row's rules: inclusive thresholds, -1 shown as dashes,
            // values above 100 shown as 100. The number and "%" go to format separately.
            valueText3.text = if (panel.humidity != -1) {
                if (warningBean.isHighHumidityOn && panel.humidity >= warningBean.highHumidity ||
                    warningBean.isLowHumidityOn && panel.humidity <= warningBean.lowHumidity
                ) {
                    valueText3.setTextColor(redColor)
                    valueIcon3.setColorFilter(redColor)
                } else {
                    valueText3.setTextColor(normalColor)
                    valueIcon3.clearColorFilter()
                }
                if (panel.humidity > 100) {
                    SpanFormatter.format(
                        "100",
                        "%"
                    )
                } else {
                    SpanFormatter.format(panel.humidity.toString(), "%")
                }
            } else {
                valueText3.setTextColor(normalColor)
                valueIcon3.clearColorFilter()
                SpanFormatter.format("--", "%")
            }

            // Port-2 reading with its own warning settings. It checks high and low only, and
            // ivFreeze is not touched here.
            if (existAux) {
                val otherTemp = panel.getOtherPortTemperature(2)
                val auxWarningParam = device?.getSensorDPWarningParam(2) ?: ""
                val auxWarningBean = WarningBean.getWarningBeanByParam(auxWarningParam)
                if (otherTemp != 5000f) {
                    if (otherTemp == 32767f) {
                        valueText1.text = SpanFormatter.formatWithContext(
                            this@HCS015ARFPlusHolderBuilder,
                            "HH"
                        )
                        if (auxWarningBean.isHighTempOn) {
                            valueText1.setTextColor(redColor)
                            valueIcon1.setColorFilter(redColor)
                        } else {
                            valueText1.setTextColor(normalColor)
                            valueIcon1.clearColorFilter()
                        }
                    } else if (otherTemp == -32768f) {
                        valueText1.text = SpanFormatter.formatWithContext(
                            this@HCS015ARFPlusHolderBuilder,
                            "LL"
                        )
                        if (auxWarningBean.isLowTempOn) {
                            valueText1.setTextColor(redColor)
                            valueIcon1.setColorFilter(redColor)
                        } else {
                            valueText1.setTextColor(normalColor)
                            valueIcon1.clearColorFilter()
                        }
                    } else {
                        // Half-up to one decimal, so a port-2 reading of 18.05 shows as 18.1
                        // before the unit.
                        valueText1.text = SpanFormatter.format(
                            BigDecimal(otherTemp.toString()).setScale(1, 4).toString(),
                            unit
                        )
                        if (auxWarningBean.isHighTempOn && otherTemp >= auxWarningBean.displayHighTemp) {
                            valueText1.setTextColor(redColor)
                            valueIcon1.setColorFilter(redColor)
                        } else if (auxWarningBean.isLowTempOn && otherTemp <= auxWarningBean.displayLowTemp) {
                            valueText1.setTextColor(redColor)
                            valueIcon1.setColorFilter(redColor)
                        } else {
                            valueText1.setTextColor(normalColor)
                            valueIcon1.clearColorFilter()
                        }
                    }
                } else {
                    // No-reading value on port 2: dashes and the unit, with the color cleared.
                    valueText1.text = SpanFormatter.format("--", unit)
                    valueText1.setTextColor(normalColor)
                    valueIcon1.clearColorFilter()
                }
            }
        }
    }
}
