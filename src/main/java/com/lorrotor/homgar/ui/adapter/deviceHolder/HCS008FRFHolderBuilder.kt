/*
 * Builds the two RecyclerView view holders that show water usage for a device panel. One is a
 * status holder with a single titled value for today's usage. The other is a text-value holder
 * with two rows, one for the last usage and one for today's usage. createViewHolder picks the
 * holder by view type and inflates the layout returned by getLayoutId, and each holder's
 * updateExtra then fills its views from a DevicePanel. Both holders read the home's volume unit
 * from Business.mHome and treat a usage of -1f as no reading.
 */
package com.lorrotor.homgar.ui.adapter.deviceHolder

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.bean.DevicePanel
import app.dialog.CommonUtils
import text.StringKey
import app.text.TextManager
import util.SpanFormatter

class HCS008FRFHolderBuilder(mContext: Context) : SubViewHolderBuilder(mContext) {
    override fun createViewHolder(
        viewType: Int, inflater: (Int) -> View
    ): RecyclerView.ViewHolder {
        // View type 1 is the image status layout, every other type the text value layout
        return if (viewType == 1) {
            WaterStatusHolder(
                mContext, inflater(getLayoutId(viewType))
            )
        } else {
            WaterTextValueHolder(
                mContext, inflater(getLayoutId(viewType))
            )
        }
    }

    /**
     * Shows one titled value in the image-status row, with the icon hidden so the row holds only
     * text.
     */
    inner class WaterStatusHolder(
        mContext: Context, view: View
    ) : BaseStatusHolder(mContext, view) {
        val statusLayout: LinearLayout = view.findViewById(R.id.llImgStatus1)
        val statusIcon: ImageView = view.findViewById(R.id.ivImgStatus1)
        val statusValue: TextView = view.findViewById(R.id.tvImgStatus1)
        val statusTitle: TextView = view.findViewById(R.id.tvStatusTitle)

        override fun updateExtra(panel: DevicePanel) {
            // The open and sensor views are not declared in this class; they are set on every bind
            // so a recycled holder does not keep the state it showed before.
            llOpen.visibility = View.GONE
            llSensor.visibility = View.VISIBLE

            statusLayout.visibility = View.VISIBLE
            statusIcon.visibility = View.GONE
            statusTitle.visibility = View.VISIBLE

            CommonUtils.setTextColorRes(context, R.color.color_8d9299, statusTitle)
            CommonUtils.setTextColorRes(context, R.color.color_17181a, statusValue)
            statusTitle.text = TextManager.getText(StringKey.DEVICE_TODAY_WATER_USAGE)
            // A volume unit of 0 selects litres; any other value selects gallons, and so does a
            // null home, because null == 0 is false.
            val unit = if (Business.mHome?.volumeUnit == 0) {
                TextManager.getText(StringKey.UNIT_CAPACITY_L)
            } else {
                TextManager.getText(StringKey.UNIT_CAPACITY_GAL)
            }
            // -1f stands for a missing reading and prints "--" before the unit. Any other value
            // prints through Float.toString, so 12.5f prints "12.5" followed by the unit text,
            // with no space.
            statusValue.text = if (panel.todayWaterUsage == -1f) {
                "--$unit"
            } else {
                "${panel.todayWaterUsage}$unit"
            }
        }
    }

    /**
     * Shows two value rows, row 1 for the last usage and row 2 for today's usage. In both rows the
     * title view is hidden and the label goes in the hint view.
     */
    inner class WaterTextValueHolder(
        mContext: Context, view: View
    ) : BaseTextValueHolder(mContext, view) {
        val row1Layout: LinearLayout = view.findViewById(R.id.llTextValue1)
        val row1Title: TextView = view.findViewById(R.id.tv1TextValue1)
        val row1Value: TextView = view.findViewById(R.id.tv2TextValue1)
        val row1Hint: TextView = view.findViewById(R.id.tv3TextValue1)
        val divider: View = view.findViewById(R.id.divider1)
        val row2Layout: LinearLayout = view.findViewById(R.id.llTextValue2)
        val row2Title: TextView = view.findViewById(R.id.tv1TextValue2)
        val row2Value: TextView = view.findViewById(R.id.tv2TextValue2)
        val row2Hint: TextView = view.findViewById(R.id.tv3TextValue2)

        override fun updateExtra(panel: DevicePanel) {
            // Offline and warning views are hidden on every bind, so a recycled holder does not
            // carry them over.
            tvOffline.visibility = View.GONE
            tvWarning.visibility = View.GONE
            llSensor.visibility = View.VISIBLE

            row1Layout.visibility = View.VISIBLE
            row1Title.visibility = View.GONE
            row1Value.visibility = View.VISIBLE
            row1Hint.visibility = View.VISIBLE
            divider.visibility = View.VISIBLE
            row2Layout.visibility = View.VISIBLE
            row2Title.visibility = View.GONE
            row2Value.visibility = View.VISIBLE
            row2Hint.visibility = View.VISIBLE

            row2Hint.text = TextManager.getText(StringKey.DEVICE_TODAY_WATER_USAGE)
            // The label is flattened to one line by turning each newline into a space. For zh-CN,
            // every space is then removed, including spaces that were already in the text. So
            // "A\nB" becomes "A B" for other languages and "AB" for zh-CN.
            row1Hint.text = TextManager.getText(StringKey.DEVICE_LAST_WATER_USAGE).replace(
                "\n", " "
            ).let {
                if (Business.language == "zh-CN") {
                    it.replace(" ", "")
                } else {
                    it
                }
            }
            val unit = if (Business.mHome?.volumeUnit == 0) {
                TextManager.getText(StringKey.UNIT_CAPACITY_L)
            } else {
                TextManager.getText(StringKey.UNIT_CAPACITY_GAL)
            }
            // Each value and the unit are passed separately to SpanFormatter.formatValueWithUnit.
            // As in the status holder, -1f becomes "--" instead of a number.
            row1Value.text = SpanFormatter.formatValueWithUnit(
                if (panel.lastWaterUsage == -1f) "--" else panel.lastWaterUsage.toString(),
                unit
            )
            row2Value.text = SpanFormatter.formatValueWithUnit(
                if (panel.todayWaterUsage == -1f) "--" else panel.todayWaterUsage.toString(),
                unit
            )
        }
    }
}
