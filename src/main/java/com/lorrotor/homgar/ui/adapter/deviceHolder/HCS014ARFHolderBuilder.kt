/*
 * Builds the RecyclerView holders for a sub-device that reports a temperature and a humidity, and
 * decides whether its freeze icon is shown. createViewHolder picks a compact status holder for
 * view type 1 and a value holder for any other type. In each holder, updateExtra finds the device
 * with findSubDevice and parses its warning parameter with WarningBean.getWarningBeanByParam. It
 * then colors each reading red or dark by comparing it with the enabled thresholds. Both holders
 * show temperature 5000f as "--", 32767f as "HH" and -32768f as "LL", and humidity -1 as "--";
 * updateIcons checks the same temperature values when it decides on freeze.
 */
package com.lorrotor.homgar.ui.adapter.deviceHolder

import adapter.GatewayViewUtilsKt.appendScaled
import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.bean.DevicePanel
import com.lorrotor.homgar.bean.WarningBean
import app.dialog.MiscUtils.buildHumidityString
import app.util.ViewUtils.findSubDevice
import text.StringKey
import app.text.TextManager

class HCS014ARFHolderBuilder(mContext: Context) : SubViewHolderBuilder(mContext) {

    /**
     * viewType 1 yields StatusImageHolder and any other value yields ValueImageHolder. The parent
     * lambda gets the layout resource for that type and returns the item view built from it.
     */
    override fun createViewHolder(viewType: Int, parent: (Int) -> View): RecyclerView.ViewHolder {
        return if (viewType == 1) {
            StatusImageHolder(mContext, parent(getLayoutRes(viewType)))
        } else {
            ValueImageHolder(mContext, parent(getLayoutRes(viewType)))
        }
    }

    override fun updateIcons(
        subDeviceBean: DevicePanel,
        isDefense: Boolean,
        alarmHolder: AlarmHolder
    ): Boolean {
        // Freeze is only evaluated while isDefense is true. Otherwise isFreeze stays false, and
        // only the base result and alarmHolder.ivFreeze reach setVisible.
        val isShow = super.updateIcons(subDeviceBean, isDefense, alarmHolder)
        // device is null when findSubDevice finds no match for panelId.mID. The parameter then
        // falls back to an empty string before it is parsed.
        val device = findSubDevice(subDeviceBean, Business, subDeviceBean.panelId.mID)
        var isFreeze = false
        if (isDefense) {
            // This reads getSensorDPWarningParam(1), while both holders below read
            // weatherSensorWarningParam, so the icon and the colored text can rest on different
            // parameters.
            val param =
                device?.getSensorDPWarningParam(1) ?: ""
            val warning = WarningBean.getWarningBeanByParam(param)
            // Freeze is set for the -32768f ("LL") reading whatever the threshold is, and for any
            // ordinary reading at or below displayFreezeTemp; 5000f and 32767f never set it.
            // Example: with freeze on and displayFreezeTemp 0, a reading of -1.5 sets isFreeze and
            // 0.5 does not.
            if (warning.isFreezeOn && (subDeviceBean.displayTemperature != 5000f &&
                        subDeviceBean.displayTemperature != 32767f &&
                        (subDeviceBean.displayTemperature == -32768f || subDeviceBean.displayTemperature <= warning.displayFreezeTemp))
            ) {
                isFreeze = true
            }
        }
        return setVisible(alarmHolder.ivFreeze, isFreeze, isShow)
    }

    /**
     * Compact holder that shows temperature in slot 1 and humidity in slot 2. It hides llOpen and
     * shows llSensor from BaseStatusHolder.
     */
    inner class StatusImageHolder(mContext: Context, itemView: View) :
        BaseStatusHolder(mContext, itemView) {
        /**
         * These views are looked up once per holder. The layout for view type 1 must contain every
         * id, because a null from findViewById assigned to a non-null property makes construction
         * fail.
         */
        val status1Layout: LinearLayout = itemView.findViewById(R.id.llImgStatus1)
        val status1Icon: ImageView = itemView.findViewById(R.id.ivImgStatus1)
        val status1Text: TextView = itemView.findViewById(R.id.tvImgStatus1)
        val status2Layout: LinearLayout = itemView.findViewById(R.id.llImgStatus2)
        val status2Icon: ImageView = itemView.findViewById(R.id.ivImgStatus2)
        val status2Text: TextView = itemView.findViewById(R.id.tvImgStatus2)

        /**
         * Every branch below sets both the text color and the icon filter. A recycled holder
         * therefore never keeps the previous item's red tint.
         */
        override fun updateExtra(subDeviceBean: DevicePanel) {
            status1Icon.setImageResource(R.mipmap.img_sensor_temp)
            status2Icon.setImageResource(R.mipmap.img_sensor_humidity)
            status1Layout.visibility = View.VISIBLE
            status2Layout.visibility = View.VISIBLE
            llOpen.visibility = View.GONE
            llSensor.visibility = View.VISIBLE

            val device = findSubDevice(subDeviceBean, Business, subDeviceBean.panelId.mID)
            val alarmColor = context.getColor(R.color.color_ff3d32)
            val commonColor = context.getColor(R.color.color_17181a)
            val param = device?.weatherSensorWarningParam ?: ""
            val warning = WarningBean.getWarningBeanByParam(param)
            // When Business.mHome is null, temperatureUnit == 0 is false and the Fahrenheit label
            // is used. Only the label changes; displayTemperature is shown as stored.
            val unit = Business.mHome.let {
                if (it?.temperatureUnit == 0 /*c*/) TextManager.getText(StringKey.UNIT_TEMPERATURE_CELSIUS) else TextManager.getText(
                    StringKey.UNIT_TEMPERATURE_FAHRENHEIT
                )
            }
            if (subDeviceBean.displayTemperature != 5000f) {
                if (subDeviceBean.displayTemperature == 32767f) {
                    status1Text.text = "HH"
                    if (warning.isHighTempOn) {
                        status1Text.setTextColor(alarmColor)
                        status1Icon.setColorFilter(alarmColor)
                    } else {
                        status1Text.setTextColor(commonColor)
                        status1Icon.clearColorFilter()
                    }
                } else if (subDeviceBean.displayTemperature == -32768f) {
                    status1Text.text = "LL"
                    if (warning.isLowTempOn) {
                        status1Text.setTextColor(alarmColor)
                        status1Icon.setColorFilter(alarmColor)
                    } else {
                        status1Text.setTextColor(commonColor)
                        status1Icon.clearColorFilter()
                    }
                    // This is checked after the low-temperature choice, so an enabled freeze alarm
                    // turns an LL reading red even when the low alarm is off.
                    if (warning.isFreezeOn) {
                        status1Text.setTextColor(alarmColor)
                        status1Icon.setColorFilter(alarmColor)
                    }
                } else {
                    // Going through toString before toBigDecimal keeps the float's short decimal
                    // form, so 23.45f becomes 23.45 and not the float's full binary expansion.
                    // appendScaled gets the same scale 1 and mode 4 that ValueImageHolder passes
                    // to setScale.
                    status1Text.text =
                        appendScaled(
                            subDeviceBean.displayTemperature.toString().toBigDecimal(), 1, 4, StringBuilder(), unit
                        )
                    // High is tested before low, and both bounds are inclusive. Example: with high
                    // on at 35, a reading of 35.0 or 36.2 turns red; with low on at 10, a reading
                    // of 20.0 stays dark.
                    if (warning.isHighTempOn && subDeviceBean.displayTemperature >= warning.displayHighTemp) {
                        status1Text.setTextColor(alarmColor)
                        status1Icon.setColorFilter(alarmColor)
                    } else if (warning.isLowTempOn && subDeviceBean.displayTemperature <= warning.displayLowTemp) {
                        status1Text.setTextColor(alarmColor)
                        status1Icon.setColorFilter(alarmColor)
                    } else {
                        status1Text.setTextColor(commonColor)
                        status1Icon.clearColorFilter()
                    }
                    // This runs after the high/low choice and can only add red, so a freeze match
                    // overrides a dark result. Example: with freeze at 2 and no other alarm, a
                    // reading of 1.0 is red.
                    if (warning.isFreezeOn && subDeviceBean.displayTemperature <= warning.displayFreezeTemp) {
                        status1Text.setTextColor(alarmColor)
                        status1Icon.setColorFilter(alarmColor)
                    }
                }
            } else {
                // For the 5000f reading no number is shown, only "--" followed by the unit label.
                status1Text.text = "--" + unit
                status1Text.setTextColor(commonColor)
                status1Icon.clearColorFilter()
            }

            // This if expression sets the colors as a side effect and yields the text, with -1
            // meaning no reading. Both humidity bounds are inclusive: with highHumidity 80, a
            // value of exactly 80 is red.
            status2Text.text = if (subDeviceBean.humidity != -1) {
                if ((warning.isHighHumidityOn && subDeviceBean.humidity >= warning.highHumidity)
                    || (warning.isLowHumidityOn && subDeviceBean.humidity <= warning.lowHumidity)
                ) {
                    status2Text.setTextColor(alarmColor)
                    status2Icon.setColorFilter(alarmColor)
                } else {
                    status2Text.setTextColor(commonColor)
                    status2Icon.clearColorFilter()
                }
                // Values above 100 show as "100%", but the color check above still compares the
                // raw value.
                if (subDeviceBean.humidity > 100) "${100}%" else buildHumidityString(
                    subDeviceBean, StringBuilder(), '%'
                )
            } else {
                status2Text.setTextColor(commonColor)
                status2Icon.clearColorFilter()
                "--%"
            }
        }
    }

    /**
     * Larger value-style holder. It hides tvWarning and tvOffline from BaseTextValueHolder and
     * passes each reading with its unit through the base format call.
     */
    inner class ValueImageHolder(mContext: Context, itemView: View) :
        BaseTextValueHolder(mContext, itemView) {
        /**
         * As in StatusImageHolder, the layout for this view type must contain every id looked up
         * here, or construction fails.
         */
        val value1Layout: LinearLayout = itemView.findViewById(R.id.llImgValue1)
        val value1Text: TextView = itemView.findViewById(R.id.tvImgValue1)
        val value1Icon: ImageView = itemView.findViewById(R.id.ivImgValue1)
        val value2Layout: LinearLayout = itemView.findViewById(R.id.llImgValue2)
        val value2Text: TextView = itemView.findViewById(R.id.tvImgValue2)
        val value2Icon: ImageView = itemView.findViewById(R.id.ivImgValue2)
        val dividerView: View = itemView.findViewById(R.id.divider3)

        override fun updateExtra(subDeviceBean: DevicePanel) {
            tvWarning.visibility = View.GONE
            tvOffline.visibility = View.GONE
            llSensor.visibility = View.VISIBLE

            value1Icon.setImageResource(R.mipmap.img_sensor_temp_32)
            value2Icon.setImageResource(R.mipmap.img_sensor_humidity_32)
            value1Layout.visibility = View.VISIBLE
            value2Layout.visibility = View.VISIBLE
            dividerView.visibility = View.VISIBLE

            val device = findSubDevice(subDeviceBean, Business, subDeviceBean.panelId.mID)
            val alarmColor = context.getColor(R.color.color_ff3d32)
            val commonColor = context.getColor(R.color.color_17181a)
            val param = device?.weatherSensorWarningParam ?: ""
            val warning = WarningBean.getWarningBeanByParam(param)
            val unit = Business.mHome.let {
                if (it?.temperatureUnit == 0 /*c*/) TextManager.getText(StringKey.UNIT_TEMPERATURE_CELSIUS) else TextManager.getText(
                    StringKey.UNIT_TEMPERATURE_FAHRENHEIT
                )
            }
            if (subDeviceBean.displayTemperature != 5000f) {
                if (subDeviceBean.displayTemperature == 32767f) {
                    // HH and LL get an empty unit, while numeric readings and "--" carry the unit
                    // label.
                    value1Text.text = format("HH", "")
                    if (warning.isHighTempOn) {
                        value1Text.setTextColor(alarmColor)
                        value1Icon.setColorFilter(alarmColor)
                    } else {
                        value1Text.setTextColor(commonColor)
                        value1Icon.clearColorFilter()
                    }
                } else if (subDeviceBean.displayTemperature == -32768f) {
                    value1Text.text = format("LL", "")
                    if (warning.isLowTempOn) {
                        value1Text.setTextColor(alarmColor)
                        value1Icon.setColorFilter(alarmColor)
                    } else {
                        value1Text.setTextColor(commonColor)
                        value1Icon.clearColorFilter()
                    }
                    if (warning.isFreezeOn) {
                        value1Text.setTextColor(alarmColor)
                        value1Icon.setColorFilter(alarmColor)
                        // Besides the red tint, a freeze match on the LL reading shows the
                        // holder's ivFreeze icon.
                        ivFreeze.visibility = View.VISIBLE
                    }
                } else {
                    // setScale(1, 4) uses BigDecimal rounding mode 4, HALF_UP. So 23.45f gives
                    // "23.5", 23.44f gives "23.4" and -0.05f gives "-0.1".
                    val temperature =
                        subDeviceBean.displayTemperature.toString().toBigDecimal().setScale(1, 4)
                            .toString()
                    value1Text.text = format(temperature, unit)
                    if (warning.isHighTempOn && subDeviceBean.displayTemperature >= warning.displayHighTemp) {
                        value1Text.setTextColor(alarmColor)
                        value1Icon.setColorFilter(alarmColor)
                    } else if (warning.isLowTempOn && subDeviceBean.displayTemperature <= warning.displayLowTemp) {
                        value1Text.setTextColor(alarmColor)
                        value1Icon.setColorFilter(alarmColor)
                    } else {
                        value1Text.setTextColor(commonColor)
                        value1Icon.clearColorFilter()
                    }
                    // Same override order as in StatusImageHolder, and it also shows ivFreeze for
                    // a reading at or below displayFreezeTemp.
                    if (warning.isFreezeOn && subDeviceBean.displayTemperature <= warning.displayFreezeTemp) {
                        value1Text.setTextColor(alarmColor)
                        value1Icon.setColorFilter(alarmColor)
                        ivFreeze.visibility = View.VISIBLE
                    }
                }
            } else {
                value1Text.text = format("--", unit)
                value1Text.setTextColor(commonColor)
                value1Icon.clearColorFilter()
            }

            value2Text.text = if (subDeviceBean.humidity != -1) {
                if ((warning.isHighHumidityOn && subDeviceBean.humidity >= warning.highHumidity)
                    || (warning.isLowHumidityOn && subDeviceBean.humidity <= warning.lowHumidity)
                ) {
                    value2Text.setTextColor(alarmColor)
                    value2Icon.setColorFilter(alarmColor)
                } else {
                    value2Text.setTextColor(commonColor)
                    value2Icon.clearColorFilter()
                }
                // Unlike StatusImageHolder, which builds its text with buildHumidityString, this
                // holder formats the raw integer humidity. Any value above 100 shows as 100.
                if (subDeviceBean.humidity > 100) format("${100}", "%") else format(
                    "${subDeviceBean.humidity}",
                    "%"
                )
            } else {
                value2Text.setTextColor(commonColor)
                value2Icon.clearColorFilter()
                format("--", "%")
            }
        }
    }
}
