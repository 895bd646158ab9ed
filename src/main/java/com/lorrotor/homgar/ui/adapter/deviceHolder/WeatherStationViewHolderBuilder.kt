/*
 * Builds RecyclerView view holders that show a weather-station panel's sub-device readings:
 * temperature, humidity and air pressure. createViewHolder gives view type 1 a grid-style
 * StatusViewHolder and every other type a line-style ValueViewHolder. Both holders read the same
 * sub-device panel, sub-device and warning thresholds from Business; they differ in their widgets
 * and in how text is built. Each holder's updateStatus either shows a red can-not-work message
 * when the sub-device panel's bat is 3, or calls onBindExtra to fill the readings when the panel
 * isTakeOn. updateBattery adds the sub-device's battery state on top of the base battery logic.
 */
package com.lorrotor.homgar.ui.adapter.deviceHolder

import android.content.Context
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.dialog.CommonUtils
import app.dialog.MiscUtils
import util.SpanFormatter
import text.StringKey
import app.text.TextManager
import app.ui.adapter.ViewUtilsKt.setTextFromResult
import app.util.floatToString
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.bean.DevicePanel
import com.lorrotor.homgar.bean.WarningBean
import com.lorrotor.homgar.constant.ProductModel
import java.math.BigDecimal

class WeatherStationViewHolderBuilder(mContext: Context) : MainViewHolderBuilder(mContext) {
    override fun createViewHolder(
        viewType: Int,
        createView: (Int) -> View
    ): RecyclerView.ViewHolder = when (viewType) {
        // View type 1 is the only value that maps to StatusViewHolder; any other value, including
        // unknown ones, falls to ValueViewHolder, and both ask getLayoutRes with the same view
        // type for their layout.
        1 -> StatusViewHolder(context, createView(getLayoutRes(viewType)))
        else -> ValueViewHolder(context, createView(getLayoutRes(viewType)))
    }


    /**
     * Returns whether the low-battery icon ends up visible. The base call decides visibility from
     * the panel first. The sub-device panel (looked up with arguments 1, 1, 0, the same lookup the
     * holders use) then turns the icon on when its bat is 3, or when it is 2 and enabled is true.
     * The image itself is chosen afterwards from panel.getOtherPortBat(2).
     */
    override fun updateBattery(
        panel: DevicePanel,
        enabled: Boolean,
        holder: PanelStatusHolder
    ): Boolean {
        val visible: Boolean = super.updateBattery(panel, enabled, holder)
        val mDid: String = panel.panelId.mid
        // When no sub-device panel is found, bat is null, which equals neither 3 nor 2, so cond is
        // false.
        val numbberbat = Business.getSubDevicePanel( Business.deviceList, mDid, 1, 1,0)?.bat

        val cond = numbberbat == 3 || (enabled && numbberbat == 2)

        // The base result is passed along with cond, and whatever setVisibleIf returns is this
        // method's result.
        val bvisible = setVisibleIf(holder.lowBatteryIcon, cond, visible)

        // getOtherPortBat(2) of 3 gives img_no_battery. A value of 2 gives img_low_battery only
        // when enabled and the panel's own bat isn't 3. In any other case the icon keeps the image
        // it last had, which can come from an earlier bind because holders are recycled.
        if (panel.getOtherPortBat(2) == 3) {
            holder.lowBatteryIcon.setImageResource(R.mipmap.img_no_battery)
        } else if (enabled && panel.bat != 3 && panel.getOtherPortBat(2) == 2) {
            holder.lowBatteryIcon.setImageResource(R.mipmap.img_low_battery)
        }
        return bvisible
    }

    /**
     * ImageView ViewHolder
     */
    inner class StatusViewHolder(mContext: Context, view: View) : GridDeviceHolder(mContext, view) {
        /**
         * Slot 1 holds temperature, slot 2 humidity and slot 3 air pressure; slot 3 is the only
         * one whose layout can be hidden.
         */
        val statusLayout1: LinearLayout = view.findViewById(R.id.llImgStatus1)
        val statusIcon1: ImageView = view.findViewById(R.id.ivImgStatus1)
        val statusText1: TextView = view.findViewById(R.id.tvImgStatus1)
        val statusLayout2: LinearLayout = view.findViewById(R.id.llImgStatus2)
        val statusIcon2: ImageView = view.findViewById(R.id.ivImgStatus2)
        val statusText2: TextView = view.findViewById(R.id.tvImgStatus2)
        val statusLayout3: LinearLayout = view.findViewById(R.id.llImgStatus3)
        val statusIcon3: ImageView = view.findViewById(R.id.ivImgStatus3)
        val statusText3: TextView = view.findViewById(R.id.tvImgStatus3)

        /**
         * A sub-device bat of 3 writes STATUS_CAN_NOT_WORK in red into openText and skips the
         * readings. Otherwise readings are bound only when the panel isTakeOn, so a panel that is
         * not taken on leaves the views as they were.
         */
        override fun updateStatus(panel: DevicePanel) {
            val mDid = panel.panelId.mid
            val numberbat = Business.getSubDevicePanel(Business.deviceList, mDid, 1,1,0)?.bat
            if (numberbat == 3 ) {
                CommonUtils.setTextColorRes(
                    context,
                    R.color.color_ff3d32,
                    openText
                )
                setTextFromResult(TextManager.lookup, StringKey.STATUS_CAN_NOT_WORK, openText)
            } else if (panel.isTakeOn) {
                onBindExtra(panel)
            }
        }

        /**
         * Shows the sensor area in place of openLayout, resets every slot to the normal color, and
         * then fills each slot. The reset has to come first: a recycled holder may still carry red
         * tints from a previous panel, and each branch below only recolors the slot it handles.
         */
        override fun onBindExtra(panel: DevicePanel) {
            val normalValueColor = context.getColor(R.color.color_17181a)
            val warningRedColor = context.getColor(R.color.color_ff3d32)

            openLayout.visibility = GONE
            sensorLayout.visibility = VISIBLE
            statusLayout1.visibility = VISIBLE
            statusLayout2.visibility = VISIBLE

            val mDid = panel.panelId.mid
            val mCode = ProductModel.V.pCode
            val sensor = Business.getSubDevicePanel(Business.deviceList, mDid, 1,1,0)
            // Sub-device 1 supplies the pcode and the warning parameter. isV compares its pcode
            // with ProductModel.V's pCode. With no sub-device, an empty param string is passed to
            // WarningBean.getWarningBeanByParam.
            val mDevice = Business.getSubDevice(panel.panelId.mid, 1)
            val isV = mDevice?.pcode == mCode
            val param = mDevice?.weatherSensorWarningParam ?: ""

            val warningBean = WarningBean.getWarningBeanByParam(param)
            // When isV is false, pressure is always shown, even with no sub-device. When isV is
            // true, pressure is shown only if sensorAirPressureFunc is true.
            val isHavePressure = !isV || mDevice?.sensorAirPressureFunc == true
            statusIcon1.setImageResource(R.mipmap.img_sensor_temp)
            statusIcon2.setImageResource(R.mipmap.img_sensor_humidity)
            statusIcon3.setImageResource(R.mipmap.img_sensor_airpressure)
            statusText1.setTextColor(normalValueColor)
            statusIcon1.clearColorFilter()
            statusText2.setTextColor(normalValueColor)
            statusIcon2.clearColorFilter()
            statusText3.setTextColor(normalValueColor)
            statusIcon3.clearColorFilter()

            //温度
            if (sensor != null && sensor.isTakeOn) {
                // Exact float matches pick the case. 5000 shows DEVICE_BAT_NONE, 32767 shows HH
                // and -32768 shows LL. HH and LL turn red only when isV and the matching high or
                // low warning is on, with no threshold compared.
                if (sensor.displayTemperature != 5000f) {
                    if (sensor.displayTemperature == 32767f) {
                        statusText1.text = "HH"
                        if (warningBean.isHighTempOn && isV) {
                            statusText1.setTextColor(warningRedColor)
                            statusIcon1.setColorFilter(warningRedColor)
                        } else {
                            statusText1.setTextColor(normalValueColor)
                            statusIcon1.clearColorFilter()
                        }
                    } else if (sensor.displayTemperature == -32768f) {

                        statusText1.text = "LL"
                        if (warningBean.isLowTempOn && isV) {
                            statusText1.setTextColor(warningRedColor)
                            statusIcon1.setColorFilter(warningRedColor)
                        } else {
                            statusText1.setTextColor(normalValueColor)
                            statusIcon1.clearColorFilter()
                        }
                    } else {
                        // A temperatureUnit of 0 selects Celsius; any other value, including a
                        // null mHome, selects Fahrenheit.
                        var unit: String
                        if (Business.mHome?.temperatureUnit == 0) {
                            unit = TextManager.lookup.getText(StringKey.UNIT_TEMPERATURE_CELSIUS)
                        } else {
                            unit = TextManager.lookup.getText(StringKey.UNIT_TEMPERATURE_FAHRENHEIT)

                        }
                        // The reading and both thresholds go through the same floatToString round
                        // trip before they are compared, and the text shows the round-tripped
                        // reading followed by the unit.
                        val value = floatToString(sensor.displayTemperature).toFloat()
                        val warningHightemp =
                            floatToString(warningBean.displayHighTemp).toFloat()
                        val warningLowtemp =
                            floatToString(warningBean.displayLowTemp).toFloat()
                        statusText1.text = "$value$unit"
                        // Temperature warnings apply only when isV. The high check runs first and
                        // both checks are inclusive. For example, a reading of 35.0 with the high
                        // warning on at 35.0 turns red, and if the two ranges overlap, the high
                        // check wins.
                        if (warningBean.isHighTempOn && isV && value >= warningHightemp) {
                            statusText1.setTextColor(warningRedColor)
                            statusIcon1.setColorFilter(warningRedColor)
                        } else if (warningBean.isLowTempOn && isV && value <= warningLowtemp) {
                            statusText1.setTextColor(warningRedColor)
                            statusIcon1.setColorFilter(warningRedColor)
                        } else {
                            statusText1.setTextColor(normalValueColor)
                            statusIcon1.clearColorFilter()
                        }

                    }
                } else {
                    setTextFromResult(TextManager.lookup, StringKey.DEVICE_BAT_NONE, statusText1)
                }
                //湿度
                statusText2.text = if (sensor.humidity != -1) {
                    if ((warningBean.isHighHumidityOn && sensor.humidity >= warningBean.highHumidity) || (warningBean.isLowHumidityOn && sensor.humidity <= warningBean.lowHumidity)) {
                        statusText2.setTextColor(warningRedColor)
                        statusIcon2.setColorFilter(warningRedColor)
                    } else {
                        statusText2.setTextColor(normalValueColor)
                        statusIcon2.clearColorFilter()
                    }
                    MiscUtils.buildHumidityString(sensor, StringBuilder(), '%')
                } else {
                    TextManager.lookup.getText(StringKey.DEVICE_BAT_NONE)
                }
                //气压
                if (isHavePressure) {
                    statusLayout3.visibility = VISIBLE
                    var unit =
                        when (Business.mHome?.airPressureUnit) {
                            1 -> {
                                TextManager.lookup.getText(StringKey.UNIT_SETTINGS_UNIT_INHG)
                            }
                            2 -> {
                                TextManager.lookup.getText(StringKey.UNIT_SETTINGS_UNIT_MMHG)
                            }
                            else -> {
                                TextManager.lookup.getText(StringKey.UNIT_SETTINGS_UNIT_PA)
                                    .split("/")[0]
                            }
                        }
                    //value
                    val value: String =
                        if (sensor.displayAirPressure != 0f) {
                            if (sensor.displayAirPressure == 32767f) {
                                "HH" + unit
                            } else if (sensor.displayAirPressure == 32768f) {
                                "LL" + unit
                            } else {
                                "%s%s"
                                    .format(
                                        BigDecimal(
                                            sensor.displayAirPressure.toString()
                                        ).let {
                                            when (Business.mHome?.airPressureUnit) {
                                                1 -> {
                                                    it.setScale(2, BigDecimal.ROUND_HALF_UP)
                                                }
                                                2 -> {
                                                    it.setScale(0, BigDecimal.ROUND_HALF_UP)
                                                }
                                                else -> {
                                                    it.setScale(0, BigDecimal.ROUND_HALF_UP)
                                                }
                                            }
                                        }.toString(),
                                        unit
                                    )
                            }
                        } else {
                            TextManager.lookup.getText(StringKey.DEVICE_BAT_NONE)
                        }
                    statusText3.text = value
                } else {
                    // statusLayout3 is shown or hidden only inside this if/else, so when the
                    // sensor is missing it keeps the visibility from its last bind.
                    statusLayout3.visibility = GONE
                }
            } else {
                // Colors stay at the normal values set by the reset above, so all three
                // placeholders appear unhighlighted.
                setTextFromResult(TextManager.lookup, StringKey.DEVICE_BAT_NONE, statusText1)
                statusText2.text = TextManager.lookup.getText(StringKey.DEVICE_BAT_NONE)
                statusText3.text = TextManager.lookup.getText(StringKey.DEVICE_BAT_NONE)
            }
        }
    }

    /**
     * ImageView ViewHolder
     */
    inner class ValueViewHolder(mContext: Context, view: View) : LineDeviceHolder(mContext, view) {
        /**
         * Three value slots in the same order as StatusViewHolder: temperature, humidity,
         * pressure. divider3 belongs with the first two slots, and divider4 is shown or hidden
         * together with slot 3.
         */
        val valueLayout1: LinearLayout = view.findViewById(R.id.llImgValue1)
        val valueText1: TextView = view.findViewById(R.id.tvImgValue1)
        val valueIcon1: ImageView = view.findViewById(R.id.ivImgValue1)

        val valueLayout2: LinearLayout = view.findViewById(R.id.llImgValue2)
        val valueText2: TextView = view.findViewById(R.id.tvImgValue2)
        val valueIcon2: ImageView = view.findViewById(R.id.ivImgValue2)

        val valueLayout3: LinearLayout = view.findViewById(R.id.llImgValue3)
        val valueText3: TextView = view.findViewById(R.id.tvImgValue3)
        val valueIcon3: ImageView = view.findViewById(R.id.ivImgValue3)

        val divider3: View = view.findViewById(R.id.divider3)
        val divider4: View = view.findViewById(R.id.divider4)

        /**
         * Same decision as StatusViewHolder.updateStatus, but the red can-not-work text goes into
         * offlineText rather than openText.
         */
        override fun updateStatus(panel: DevicePanel) {
            val mDid = panel.panelId.mid
            val numberbat = Business.getSubDevicePanel(Business.deviceList, mDid, 1,1,0)?.bat
            if (numberbat == 3) {
                CommonUtils.setTextColorRes(
                    context,
                    R.color.color_ff3d32,
                    offlineText
                )
                setTextFromResult(TextManager.lookup, StringKey.STATUS_CAN_NOT_WORK, offlineText)
            } else {
                if (panel.isTakeOn) {
                    onBindExtra(panel)
                }
            }
        }

        /**
         * Follows the same rules as StatusViewHolder.onBindExtra, with three differences: it hides
         * warningText and offlineText, it uses the 32-size icons, and every text is built by
         * SpanFormatter.format from a main part and a unit part, which are passed separately.
         */
        override fun onBindExtra(panel: DevicePanel) {
            warningText.visibility = GONE
            offlineText.visibility = GONE
            sensorLayout.visibility = VISIBLE


            val normalValueColor = context.getColor(R.color.color_17181a)
            val warningRedColor = context.getColor(R.color.color_ff3d32)
            valueIcon1.setImageResource(R.mipmap.img_sensor_temp_32)
            valueIcon2.setImageResource(R.mipmap.img_sensor_humidity_32)
            valueIcon3.setImageResource(R.mipmap.img_sensor_airpressure_32)
            valueLayout1.visibility = VISIBLE
            valueLayout2.visibility = VISIBLE
            // divider3 is shown on every bind, since slots 1 and 2 are always visible here.
            divider3.visibility = VISIBLE

            val mDid = panel.panelId.mid
            val mCode = ProductModel.V.pCode
            val sensor =Business.getSubDevicePanel( Business.deviceList, mDid, 1, 1,0)
            val mDevice = Business.getSubDevice(panel.panelId.mid, 1)
            val isV = mDevice?.pcode == mCode
            val param = mDevice?.weatherSensorWarningParam ?: ""

            val warningBean = WarningBean.getWarningBeanByParam(param)
            val isHavePressure = !isV || mDevice?.sensorAirPressureFunc == true

            // Resetting colors before any branch undoes red tints left on a recycled holder.
            valueText1.setTextColor(normalValueColor)
            valueIcon1.clearColorFilter()
            valueText2.setTextColor(normalValueColor)
            valueIcon2.clearColorFilter()
            valueText3.setTextColor(normalValueColor)
            valueIcon3.clearColorFilter()
            //温度
            if (sensor != null && sensor.isTakeOn) {
                // Same temperature cases as the grid holder; HH and LL are passed with an empty
                // unit.
                if (sensor.displayTemperature != 5000f) {
                    if (sensor.displayTemperature == 32767f) {

                        valueText1.text = SpanFormatter.format("HH", "")
                        if (warningBean.isHighTempOn && isV) {
                            valueText1.setTextColor(warningRedColor)
                            valueIcon1.setColorFilter(warningRedColor)
                        } else {
                            valueText1.setTextColor(normalValueColor)
                            valueIcon1.clearColorFilter()
                        }
                    } else if (sensor.displayTemperature == -32768f) {

                        valueText1.text = SpanFormatter.format("LL", "")
                        if (warningBean.isLowTempOn && isV) {
                            valueText1.setTextColor(warningRedColor)
                            valueIcon1.setColorFilter(warningRedColor)
                        } else {
                            valueText1.setTextColor(normalValueColor)
                            valueIcon1.clearColorFilter()
                        }
                    } else {
                        var unit: String
                        // A temperatureUnit of 0 selects Celsius; any other value, including a
                        // null mHome, selects Fahrenheit.
                        if (Business.mHome?.temperatureUnit == 0) {
                            unit = TextManager.lookup.getText(StringKey.UNIT_TEMPERATURE_CELSIUS)
                        } else {
                            unit = TextManager.lookup.getText(StringKey.UNIT_TEMPERATURE_FAHRENHEIT)
                        }
                        val value = floatToString(sensor.displayTemperature).toFloat()
                        val warningHightemp =
                            floatToString(warningBean.displayHighTemp).toFloat()
                        val warningLowtemp =
                            floatToString(warningBean.displayLowTemp).toFloat()
                        // The main part is the round-tripped Float printed with toString, followed
                        // by the separate unit part.
                        valueText1.setText(SpanFormatter.format(value.toString(), unit))
                        // Inclusive thresholds, checked only when isV; the high warning is tested
                        // before the low one.
                        if (warningBean.isHighTempOn && isV && value >= warningHightemp) {
                            valueText1.setTextColor(warningRedColor)
                            valueIcon1.setColorFilter(warningRedColor)
                        } else if (warningBean.isLowTempOn && isV && value <= warningLowtemp) {
                            valueText1.setTextColor(warningRedColor)
                            valueIcon1.setColorFilter(warningRedColor)
                        } else {
                            valueText1.setTextColor(normalValueColor)
                            valueIcon1.clearColorFilter()
                        }

                    }
                } else {
                    valueText1.setText(
                        SpanFormatter.format(
                            TextManager.lookup.getText(StringKey.DEVICE_BAT_NONE),
                            ""
                        )
                    )
                }
                //湿度
                valueText2.text = if (sensor.humidity != -1) {
                    if ((warningBean.isHighHumidityOn && sensor.humidity >= warningBean.highHumidity) || (warningBean.isLowHumidityOn && sensor.humidity <= warningBean.lowHumidity)) {
                        valueText2.setTextColor(warningRedColor)
                        valueIcon2.setColorFilter(warningRedColor)
                    } else {
                        valueText2.setTextColor(normalValueColor)
                        valueIcon2.clearColorFilter()
                    }

                    SpanFormatter.format(sensor.humidity.toString(), "%")
                } else {

                    SpanFormatter.format(TextManager.lookup.getText(StringKey.DEVICE_BAT_NONE), "")
                }
                //气压
                if (isHavePressure) {
                    valueLayout3.visibility = VISIBLE
                    divider4.visibility = VISIBLE
                    var unit =
                        when (Business.mHome?.airPressureUnit) {
                            1 -> {
                                TextManager.lookup.getText(StringKey.UNIT_SETTINGS_UNIT_INHG)
                            }
                            2 -> {
                                TextManager.lookup.getText(StringKey.UNIT_SETTINGS_UNIT_MMHG)
                            }
                            else -> {
                                TextManager.lookup.getText(StringKey.UNIT_SETTINGS_UNIT_PA)
                                    .split("/")[0]
                            }
                        }
                    //value
                    if (sensor.displayAirPressure != 0f) {

                        // HH, LL and the rounded number all get the unit appended by
                        // SpanFormatter. The number is rounded HALF_UP from the float's string
                        // form: 2 decimals for inHg and none otherwise, so 1013.5 hPa-style values
                        // show as 1014.
                        val mainText =
                            if (sensor.displayAirPressure == 32767f) {
                                "HH"
                            } else if (sensor.displayAirPressure == 32768f) {
                                "LL"
                            } else {
                                BigDecimal(
                                    sensor.displayAirPressure.toString()
                                ).let {
                                    when (Business.mHome?.airPressureUnit) {
                                        1 -> {
                                            it.setScale(2, BigDecimal.ROUND_HALF_UP)
                                        }

                                        2 -> {
                                            it.setScale(0, BigDecimal.ROUND_HALF_UP)
                                        }

                                        else -> {
                                            it.setScale(0, BigDecimal.ROUND_HALF_UP)
                                        }
                                    }
                                }.toString()
                            }
                        valueText3.setText(SpanFormatter.format(mainText, unit))
                    } else {
                        // A pressure of exactly 0 shows the DEVICE_BAT_NONE text with an empty
                        // unit.
                        valueText3.setText(
                            SpanFormatter.format(
                                TextManager.lookup.getText(StringKey.DEVICE_BAT_NONE),
                                ""
                            )
                        )
                    }
                } else {
                    valueLayout3.visibility = GONE
                    divider4.visibility = GONE
                }
            } else {
                // With no usable sensor, all three slots get DEVICE_BAT_NONE. valueLayout3 and
                // divider4 are not touched, so they keep their visibility from the previous bind.
                valueText1.setText(
                    SpanFormatter.format(
                        TextManager.lookup.getText(StringKey.DEVICE_BAT_NONE),
                        ""
                    )
                )
                valueText2.setText(
                    SpanFormatter.format(
                        TextManager.lookup.getText(StringKey.DEVICE_BAT_NONE),
                        ""
                    )
                )
                valueText3.setText(
                    SpanFormatter.format(
                        TextManager.lookup.getText(StringKey.DEVICE_BAT_NONE),
                        ""
                    )
                )
            }
        }

    }

}
