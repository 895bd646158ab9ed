/*
 * Builds and binds the RecyclerView holders for a power station card, using a grid status holder
 * for viewType 1 and a line value holder for anything else. Both holders first check the station's
 * own panel from getSubDevicePanel(deviceList, mid, 1, 1, 0). When that panel reports isTakeOn,
 * they sum the power of every sub-device whose pcode matches ProductModel.POWER_SUB_DEVICE. They
 * then scale the total into a W or kW string with a range-dependent number of decimals. Otherwise
 * they show the DEVICE_BAT_NONE text. The two holders differ only in which views receive the label
 * and the value.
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
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.bean.DevicePanel
import com.lorrotor.homgar.constant.ProductModel
import util.SpanFormatter
import text.StringKey
import app.text.TextManager
import java.math.BigDecimal
import java.math.RoundingMode

class PowerStationHolderBuilder(mContext: Context) : MainViewHolderBuilder(mContext) {
    override fun createViewHolder(
        viewType: Int,
        createView: (Int) -> View,
    ): RecyclerView.ViewHolder {
        // Only viewType 1 selects the grid holder; every other value gets the line holder.
        return if (viewType == 1) {
            val layoutRes = getLayoutRes(viewType)
            PowerStationStatusHolder(context, createView(layoutRes))
        } else {
            val layoutRes = getLayoutRes(viewType)
            PowerStationValueHolder(context, createView(layoutRes))
        }
    }

    inner class PowerStationStatusHolder(mContext: Context, itemView: View) :
        GridDeviceHolder(mContext, itemView) {
        val statusLayout: LinearLayout = itemView.findViewById(R.id.llImgStatus1)
        val statusIcon: ImageView = itemView.findViewById(R.id.ivImgStatus1)
        val statusText: TextView = itemView.findViewById(R.id.tvImgStatus1)
        val statusTitle: TextView = itemView.findViewById(R.id.tvStatusTitle)
        /**
         * Resets the styling on every bind: the label is grey, the value is dark and the icon is
         * hidden. The label reads the power text, a space, then the total text.
         */
        override fun onBindExtra(panel: DevicePanel) {
            openLayout.visibility = View.GONE
            sensorLayout.visibility = View.VISIBLE
            statusTitle.visibility = View.VISIBLE
            statusLayout.visibility = View.VISIBLE
            statusIcon.visibility = View.GONE
            statusTitle.setTextColor(ContextCompat.getColor(mContext, R.color.color_8d9299))
            statusText.setTextColor(ContextCompat.getColor(mContext, R.color.color_17181a))
            statusTitle.text =
                TextManager.getText(StringKey.DEVICE_POWER) + " " + TextManager.getText(
                    StringKey.COMMON_TOTAL
                )
            // mid is read from the parameter before the local panel below shadows it. From there
            // on, panel means the station's own panel.
            val mid = panel.panelId.mid
            val business = Business
            val panel = business.getSubDevicePanel(business.deviceList, mid, 1, 1, 0)
            if (panel != null && panel.isTakeOn) {
                val powerStation = business.getMainDevice(mid)
                val subDevices = powerStation?.subDevices
                var allPower = 0f
                // 累加该型号子设备的功率
                if (powerStation != null && subDevices != null) {
                    // Each matching sub-device's panel is looked up by its addr within a
                    // one-element list holding only this station. Panels that are missing, not
                    // taken on, or report -1 are skipped, so a -1 reading adds nothing to the
                    // total.
                    subDevices.forEach {
                        if (it.pcode == ProductModel.POWER_SUB_DEVICE.pCode) {
                            val p = business.getSubDevicePanel(
                                arrayListOf(powerStation),
                                mid,
                                it.addr,
                                1,
                                0
                            )
                            if (p != null && p.isTakeOn && p.power != -1f) {
                                allPower += p.power
                            }

                        }
                    }
                }
                // div and other set the divisor and the number of decimals for each range. 250.25
                // stays in W with 1 decimal, giving 250.3W. 1500.5 uses 0 decimals, giving 1501W.
                // 12500 is divided by 1000 with 2 decimals, giving 12.50kW. 150000 gives 150.0kW,
                // and 2000000 gives 2000kW. A negative total falls to the last branch, with no
                // unit, divisor 1 and 0 decimals.
                var div = 1f
                var other = 0
                val unit: String = if (allPower >= 0 && allPower < 1000) {
                    other = 1
                    "W"
                } else if (allPower >= 1000 && allPower < 10000) {
                    "W"
                } else if (allPower >= 10000 && allPower < 100000) {
                    other = 2
                    div = 1000f
                    "kW"
                } else if (allPower >= 100000 && allPower < 1000000) {
                    other = 1
                    div = 1000f
                    "kW"
                } else if ((allPower >= 1000000 && allPower < 9999000) || allPower >= 9999000) {
                    div = 1000f
                    "kW"
                } else {
                    ""
                }
                // HALF_UP rounds the exact binary value of the double. toString keeps the trailing
                // zeros implied by the scale, so 150000 prints as 150.0 rather than 150.
                val result = BigDecimal(allPower.toDouble() / div)
                    .setScale(other, RoundingMode.HALF_UP).toString()
                statusText.text = "$result$unit"
            } else {
                statusText.text = TextManager.getText(StringKey.DEVICE_BAT_NONE)
            }
        }
    }

    /**
     * Line card holder that computes the same total as the grid holder but shows it in the text
     * value block.
     */
    inner class PowerStationValueHolder(mContext: Context, itemView: View) : LineDeviceHolder(mContext, itemView) {
        val textValueLayout: LinearLayout = itemView.findViewById(R.id.llTextValue1)
        val textValue1: TextView = itemView.findViewById(R.id.tv1TextValue1)
        val textValue2: TextView = itemView.findViewById(R.id.tv2TextValue1)
        val textValue3: TextView = itemView.findViewById(R.id.tv3TextValue1)
        /**
         * Shows the value block with only its second and third texts: the label goes in textValue3
         * and the power in textValue2.
         */
        override fun onBindExtra(panel: DevicePanel) {
            warningText.visibility = View.GONE
            offlineText.visibility = View.GONE
            sensorLayout.visibility = View.VISIBLE
            textValueLayout.visibility = View.VISIBLE
            textValue1.visibility = View.GONE
            textValue2.visibility = View.VISIBLE
            textValue3.visibility = View.VISIBLE
            textValue3.text =
                TextManager.getText(StringKey.DEVICE_POWER) + " " + TextManager.getText(
                    StringKey.COMMON_TOTAL
                )
            val mid = panel.panelId.mid
            val business = Business
            // As in the grid holder, mid comes from the parameter before this local panel shadows
            // it.
            val panel = business.getSubDevicePanel(business.deviceList, mid, 1, 1, 0)
            if (panel != null && panel.isTakeOn) {
                val powerStation = business.getMainDevice(mid)
                val subDevices = powerStation?.subDevices
                var allPower = 0f
                // 累加该型号子设备的功率
                if (powerStation != null && subDevices != null) {
                    subDevices.forEach {
                        if (it.pcode == ProductModel.POWER_SUB_DEVICE.pCode) {
                            val p = business.getSubDevicePanel(
                                arrayListOf(powerStation),
                                mid,
                                it.addr,
                                1,
                                0
                            )
                            if (p != null && p.isTakeOn && p.power != -1f) {
                                allPower += p.power
                            }

                        }
                    }
                }
                // Same scaling table as the grid holder. For example, 12500 becomes 12.50 with
                // unit kW, and 250.25 becomes 250.3 with unit W.
                var div = 1f
                var other = 0
                val unit: String = if (allPower >= 0 && allPower < 1000) {
                    other = 1
                    "W"
                } else if (allPower >= 1000 && allPower < 10000) {
                    "W"
                } else if (allPower >= 10000 && allPower < 100000) {
                    other = 2
                    div = 1000f
                    "kW"
                } else if (allPower >= 100000 && allPower < 1000000) {
                    other = 1
                    div = 1000f
                    "kW"
                } else if (allPower >= 1000000 && allPower < 9999000 || allPower >= 9999000) {
                    div = 1000f
                    "kW"
                } else {
                    ""
                }
                val result = BigDecimal(allPower.toDouble() / div)
                    .setScale(other, RoundingMode.HALF_UP).toString()
                // SpanFormatter.format receives the number and the unit as separate arguments. The
                // unavailable text goes through the same call with an empty unit.
                textValue2.text = SpanFormatter.format(result, unit)
            } else {
                val str = TextManager.getText(StringKey.DEVICE_BAT_NONE)
                textValue2.text = SpanFormatter.format(str, "")
            }
        }
    }

}
