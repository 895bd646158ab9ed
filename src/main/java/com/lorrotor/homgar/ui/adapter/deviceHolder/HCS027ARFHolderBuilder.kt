/*
 * Builds the two row views for a power panel: createViewHolder returns a StatusTextHolder for view
 * type 1 and a ValueTextHolder otherwise, each inflated from getLayoutRes for that type. Neither
 * holder overrides bind, so everything specific to this panel happens in updateExtra. There, one
 * slot is filled with the DEVICE_POWER label and the panel's power reading. Both holders use the
 * same range table, where the reading picks a decimal scale, a divisor of 1 or 1000 and a unit of
 * W or kW, and the result is rounded half up. A power of -1.0f shows the no-value text instead.
 */
package com.lorrotor.homgar.ui.adapter.deviceHolder

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.lorrotor.homgar.R
import com.lorrotor.homgar.bean.DevicePanel

import java.math.BigDecimal
import java.math.RoundingMode

import text.StringKey
import app.text.TextManager

/**
 * Power holder builder.
 *
 * Shows the device power, scaled to W or kW.
 */
class HCS027ARFHolderBuilder(mContext: Context) : SubViewHolderBuilder(mContext) {

    override fun createViewHolder(viewType: Int, createView: (Int) -> View): RecyclerView.ViewHolder {
        return if (viewType == 1) {
            StatusTextHolder(mContext, createView(getLayoutRes(viewType)))
        } else {
            ValueTextHolder(mContext, createView(getLayoutRes(viewType)))
        }
    }

    /**
     * Reuses the image-slot ids of the status layout but hides the icon, using only slot 1's text
     * and the tvStatusTitle label.
     */
    inner class StatusTextHolder(mContext: Context, view: View) : BaseStatusHolder(mContext, view) {
        val statusLayout1: LinearLayout = view.findViewById(R.id.llImgStatus1)
        val statusIcon1: ImageView = view.findViewById(R.id.ivImgStatus1)
        val statusText1: TextView = view.findViewById(R.id.tvImgStatus1)
        val statusTitleText: TextView = view.findViewById(R.id.tvStatusTitle)

        override fun updateExtra(panel: DevicePanel) {
            llOpen.setVisibility(View.GONE)
            llSensor.setVisibility(View.VISIBLE)

            // Slot visibility, icon hiding, text colours and the title are all set on every update
            // rather than once at construction.
            statusLayout1.setVisibility(View.VISIBLE)
            statusIcon1.setVisibility(View.GONE)

            // Set text colors
            statusTitleText.setTextColor(ContextCompat.getColor(context, R.color.color_8d9299))
            statusText1.setTextColor(ContextCompat.getColor(context, R.color.color_17181a))

            // Set title text
            statusTitleText.setText(TextManager.TextLookup.getText(StringKey.DEVICE_POWER))

            // Format power with unit conversion
            statusText1.setText(
                if (panel.power != -1.0f) {
                    // These defaults of scale 0, divisor 1 and no unit stay in place when no range
                    // matches. That happens for negative readings other than -1, so -5 shows "-5".
                    var scale = 0
                    var multiplier = 1.0f
                    var unit = ""
                    val power = panel.power.toDouble()

                    // The ranges are half-open and checked in order. For example, 523 shows
                    // "523.0W" and 4567 shows "4567W". 25300 becomes 25.3 and shows "25.30kW",
                    // while 250000 shows "250.0kW". 1234567 becomes 1234.567 and rounds to
                    // "1235kW". The last two branches set identical values.
                    if (power >= 0.0 && power < 1000.0) {
                        // 0-1000W: 1 decimal place, unit W
                        scale = 1
                        multiplier = 1.0f
                        unit = "W"
                    } else if (power >= 1000.0 && power < 10000.0) {
                        // 1k-10k: no decimal places, unit W
                        scale = 0
                        multiplier = 1.0f
                        unit = "W"
                    } else if (power >= 10000.0 && power < 100000.0) {
                        // 10k-100k: 2 decimal places, unit kW
                        scale = 2
                        multiplier = 1000.0f
                        unit = "kW"
                    } else if (power >= 100000.0 && power < 1000000.0) {
                        // 100k-1M: 1 decimal place, unit kW
                        scale = 1
                        multiplier = 1000.0f
                        unit = "kW"
                    } else if (power >= 1000000.0 && power < 9999000.0) {
                        // 1M-9.999M: no decimal places, unit kW
                        scale = 0
                        multiplier = 1000.0f
                        unit = "kW"
                    } else if (power >= 9999000.0) {
                        // 9.999M+: no decimal places, unit kW
                        scale = 0
                        multiplier = 1000.0f
                        unit = "kW"
                    }

                    // The quotient is rounded half up to the chosen scale, and the unit is
                    // appended with no space between them.
                    val valueStr = BigDecimal(power / multiplier)
                        .setScale(scale, RoundingMode.HALF_UP)
                        .toString()
                    valueStr + unit
                } else {
                    TextManager.TextLookup.getText(StringKey.DEVICE_BAT_NONE)
                }
            )
        }
    }

    /**
     * Uses the three text views of the first text slot: the first is hidden, the second carries
     * the formatted power, and the third carries the DEVICE_POWER label.
     */
    inner class ValueTextHolder(mContext: Context, view: View) : BaseTextValueHolder(mContext, view) {
        val valueLayout1: LinearLayout = view.findViewById(R.id.llTextValue1)
        val valueText1: TextView = view.findViewById(R.id.tv1TextValue1)
        val valueText2: TextView = view.findViewById(R.id.tv2TextValue1)
        val valueText3: TextView = view.findViewById(R.id.tv3TextValue1)

        override fun updateExtra(panel: DevicePanel) {
            tvWarning.setVisibility(View.GONE)
            tvOffline.setVisibility(View.GONE)
            llSensor.setVisibility(View.VISIBLE)

            valueLayout1.setVisibility(View.VISIBLE)
            valueText1.setVisibility(View.GONE)
            valueText2.setVisibility(View.VISIBLE)
            valueText3.setVisibility(View.VISIBLE)

            // Set label
            valueText3.setText(TextManager.TextLookup.getText(StringKey.DEVICE_POWER))

            // Format power value with unit
            valueText2.setText(
                if (panel.power != -1.0f) {
                    // Repeats StatusTextHolder's range table line for line, so both views give the
                    // same number and unit for a given reading.
                    var scale = 0
                    var multiplier = 1.0f
                    var unit = ""
                    val power = panel.power.toDouble()

                    if (power >= 0.0 && power < 1000.0) {
                        // 0-1000W: 1 decimal place, unit W
                        scale = 1
                        multiplier = 1.0f
                        unit = "W"
                    } else if (power >= 1000.0 && power < 10000.0) {
                        // 1k-10k: no decimal places, unit W
                        scale = 0
                        multiplier = 1.0f
                        unit = "W"
                    } else if (power >= 10000.0 && power < 100000.0) {
                        // 10k-100k: 2 decimal places, unit kW
                        scale = 2
                        multiplier = 1000.0f
                        unit = "kW"
                    } else if (power >= 100000.0 && power < 1000000.0) {
                        // 100k-1M: 1 decimal place, unit kW
                        scale = 1
                        multiplier = 1000.0f
                        unit = "kW"
                    } else if (power >= 1000000.0 && power < 9999000.0) {
                        // 1M-9.999M: no decimal places, unit kW
                        scale = 0
                        multiplier = 1000.0f
                        unit = "kW"
                    } else if (power >= 9999000.0) {
                        // 9.999M+: no decimal places, unit kW
                        scale = 0
                        multiplier = 1000.0f
                        unit = "kW"
                    }

                    val valueStr = BigDecimal(power / multiplier)
                        .setScale(scale, RoundingMode.HALF_UP)
                        .toString()
                    // The value and unit go to format separately, and the -1.0f case passes the
                    // no-value text with an empty unit.
                    format(valueStr, unit)
                } else {
                    format(
                        TextManager.TextLookup.getText(StringKey.DEVICE_BAT_NONE),
                        ""
                    )
                }
            )
        }
    }
}
