/*
 * Binds a device panel's CO2, temperature and humidity readings into one of two RecyclerView row
 * layouts. createViewHolder picks the holder class by view type. Each holder's updateExtra reads
 * the same DevicePanel fields and applies the same sentinel and threshold rules, differing mainly
 * in which views and icons it sets and in whether text is assigned directly or passed through
 * format. Both holders keep the CO2 text's original colours from construction, so a warning tint
 * applied for one panel can be undone when the recycled view is bound to another. The temperature
 * unit comes from the shared Business.mHome setting, not from the panel.
 */
package com.lorrotor.homgar.ui.adapter.deviceHolder

import android.content.Context
import android.graphics.PorterDuff
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import text.StringKey
import app.text.TextManager

import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.bean.DevicePanel

import java.math.BigDecimal

class HCS0530THOHolderBuilder(mContext: Context) : SubViewHolderBuilder(mContext) {
    /**
     * View type 1 yields the status layout holder; every other value, including 0 and negatives,
     * falls through to the value holder. Both inflate through viewFactory with the resource that
     * getLayoutRes returns for the same type.
     */
    override fun createViewHolder(viewType: Int, viewFactory: (Int) -> View): RecyclerView.ViewHolder {
        return if (viewType == 1) {
            StatusViewHolder(mContext, viewFactory(getLayoutRes(viewType)))
        } else {
            ValueViewHolder(mContext, viewFactory(getLayoutRes(viewType)))

        }
    }

    inner class StatusViewHolder(mContext: Context, view: View) : BaseStatusHolder(mContext, view) {
        val statusLayout1: LinearLayout = view.findViewById(R.id.llImgStatus1)
        val statusIcon1: ImageView = view.findViewById(R.id.ivImgStatus1)
        val statusText1: TextView = view.findViewById(R.id.tvImgStatus1)
        /**
         * Captured once from the inflated layout before any binding, so it holds the default
         * ColorStateList that updateExtra restores on each bind.
         */
        private val statusText1Colors = statusText1.textColors

        val statusLayout2: LinearLayout = view.findViewById(R.id.llImgStatus2)
        val statusIcon2: ImageView = view.findViewById(R.id.ivImgStatus2)
        val statusText2: TextView = view.findViewById(R.id.tvImgStatus2)

        val statusLayout3: LinearLayout = view.findViewById(R.id.llImgStatus3)
        val statusIcon3: ImageView = view.findViewById(R.id.ivImgStatus3)
        val statusText3: TextView = view.findViewById(R.id.tvImgStatus3)

        override fun updateExtra(panel: DevicePanel) {
            llOpen.visibility = View.GONE
            llSensor.visibility = View.VISIBLE

            statusLayout1.visibility = View.VISIBLE
            statusLayout2.visibility = View.VISIBLE
            statusLayout3.visibility = View.VISIBLE

            statusIcon1.setImageResource(R.mipmap.img_module_co2)
            statusIcon2.setImageResource(R.mipmap.img_sensor_temp)
            statusIcon3.setImageResource(R.mipmap.img_sensor_humidity)
            // Reset first because RecyclerView reuses holders: without this, a red tint set for a
            // panel over its warning level would remain on a later panel that is under it.
            statusText1.setTextColor(statusText1Colors)
            statusIcon1.clearColorFilter()
            if (panel.co2Concentration != -1) {
                // -1 in either field means absent, and a threshold of -1 disables the warning.
                // Equality counts as over, so 1000 PPM with a warning value of 1000 turns the text
                // and icon red.
                if (panel.co2WarningValue != -1 && panel.co2Concentration >= panel.co2WarningValue) {
                    val color = context.resources.getColor(R.color.color_ff3d32)
                    statusText1.setTextColor(color)
                    statusIcon1.setColorFilter(color, PorterDuff.Mode.SRC_IN)
                }
                statusText1.text = "${panel.co2Concentration}PPM"
            } else {
                statusText1.text = TextManager.lookup(StringKey.DEVICE_BAT_NONE)
            }

            // 5000 means no reading; 32767 / -32768 mark values above / below the sensor range
            if (panel.displayTemperature != 5000f) {
                if (panel.displayTemperature == 32767f) {
                    statusText2.setText("HH")
                } else if (panel.displayTemperature == -32768f) {
                    statusText2.setText("LL")
                } else {
                    // A null home makes the comparison false, so the Fahrenheit label is used
                    // unless the unit is explicitly 0.
                    val unit = if (Business.mHome?.temperatureUnit == 0) {
                        TextManager.lookup(StringKey.UNIT_TEMPERATURE_CELSIUS)
                    } else {
                        TextManager.lookup(StringKey.UNIT_TEMPERATURE_FAHRENHEIT)
                    }
                    statusText2.text = buildString {
                        // Going through the Float's string avoids the float's binary expansion.
                        // For example, 23.45f becomes "23.45" and rounds half up to 23.5, while
                        // 20f becomes "20.0" and stays 20.0.
                        append(BigDecimal(panel.displayTemperature.toString()).setScale(1, BigDecimal.ROUND_HALF_UP))
                        append(unit)
                    }
                }
            } else {
                statusText2.text = TextManager.lookup(StringKey.DEVICE_BAT_NONE)
            }


            statusText3.text = if (panel.humidity != -1) {

                // Readings above 100 are clamped for display, so 104 shows as 100%. Values below 0
                // other than -1 are shown as they are.
                if (panel.humidity > 100) {
                    "100%"
                } else {
                    "${panel.humidity}%"
                }

            } else {
                TextManager.lookup(StringKey.DEVICE_BAT_NONE)
            }
        }
    }

    /**
     * Follows the same reading rules as StatusViewHolder, but each text goes through format with a
     * value and a suffix. It also hides tvWarning and tvOffline and shows both dividers.
     */
    inner class ValueViewHolder(mContext: Context, view: View) : BaseTextValueHolder(mContext, view) {
        val valueLayout1: LinearLayout = view.findViewById(R.id.llImgValue1)
        val valueText1: TextView = view.findViewById(R.id.tvImgValue1)
        val valueIcon1: ImageView = view.findViewById(R.id.ivImgValue1)
        private val valueText1Colors = valueText1.textColors

        val valueLayout2: LinearLayout = view.findViewById(R.id.llImgValue2)
        val valueText2: TextView = view.findViewById(R.id.tvImgValue2)
        val valueIcon2: ImageView = view.findViewById(R.id.ivImgValue2)

        val valueLayout3: LinearLayout = view.findViewById(R.id.llImgValue3)
        val valueText3: TextView = view.findViewById(R.id.tvImgValue3)
        val valueIcon3: ImageView = view.findViewById(R.id.ivImgValue3)

        val divider3: View = view.findViewById(R.id.divider3)
        val divider4: View = view.findViewById(R.id.divider4)


        /**
         * Every visibility and colour is set on each bind, so a recycled row carries no state from
         * a previous panel.
         */
        override fun updateExtra(panel: DevicePanel) {
            tvWarning.visibility = View.GONE
            tvOffline.visibility = View.GONE
            llSensor.visibility = View.VISIBLE


            valueIcon1.setImageResource(R.mipmap.img_module_co2_32)
            valueIcon2.setImageResource(R.mipmap.img_sensor_temp_32)
            valueIcon3.setImageResource(R.mipmap.img_sensor_humidity_32)
            valueText1.setTextColor(valueText1Colors)
            valueIcon1.clearColorFilter()
            valueLayout1.visibility = View.VISIBLE
            valueLayout2.visibility = View.VISIBLE
            valueLayout3.visibility = View.VISIBLE
            divider3.visibility = View.VISIBLE
            divider4.visibility = View.VISIBLE
            if (panel.co2Concentration != -1) {
                if (panel.co2WarningValue != -1 && panel.co2Concentration >= panel.co2WarningValue) {
                    val color = context.resources.getColor(R.color.color_ff3d32)
                    valueText1.setTextColor(color)
                    valueIcon1.setColorFilter(color, PorterDuff.Mode.SRC_IN)
                }
                valueText1.text = format(panel.co2Concentration.toString(), "PPM")
            } else {
                // The placeholder text is passed with an empty suffix, as are the HH and LL
                // markers below.
                valueText1.text = format(TextManager.lookup(StringKey.DEVICE_BAT_NONE), "")
            }

            // 5000 means no reading; 32767 / -32768 mark values above / below the sensor range
            if (panel.displayTemperature != 5000f) {
                if (panel.displayTemperature == 32767f) {
                    valueText2.text = format("HH", "")
                } else if (panel.displayTemperature == -32768f) {
                    valueText2.text = format("LL", "")
                } else {
                    val unit = if (Business.mHome?.temperatureUnit == 0) {
                        TextManager.lookup(StringKey.UNIT_TEMPERATURE_CELSIUS)
                    } else {
                        TextManager.lookup(StringKey.UNIT_TEMPERATURE_FAHRENHEIT)
                    }
                    // Uses the same rounding as the status holder. The scaled BigDecimal is turned
                    // into text before format receives it, with the unit as the suffix.
                    valueText2.text =
                        format(
                            BigDecimal(panel.displayTemperature.toString())
                                .setScale(1, BigDecimal.ROUND_HALF_UP)
                                .toString(),
                            unit
                        )
                }
            } else {
                valueText2.text = format(TextManager.lookup(StringKey.DEVICE_BAT_NONE), "")
            }

            valueText3.text = if (panel.humidity != -1) {

                if (panel.humidity > 100) {
                    format("100", "%")
                } else {
                    format(panel.humidity.toString(), "%")
                }

            } else {
                format(TextManager.lookup(StringKey.DEVICE_BAT_NONE), "")
            }

        }

    }
}
