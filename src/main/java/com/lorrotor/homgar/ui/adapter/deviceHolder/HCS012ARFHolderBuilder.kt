/*
 * Builds the two RecyclerView view holders for a device panel that reports rainfall. One is a
 * status holder that shows the accumulated rainfall over one hour. The other is a text-value
 * holder with two rows, for one-hour and 24-hour accumulation. createViewHolder chooses the holder
 * by view type and inflates the layout returned by getLayoutId, and each holder's updateExtra then
 * fills its views from a DevicePanel. Both holders read Business.mHome's length unit to choose
 * between millimetres and inches.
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

class HCS012ARFHolderBuilder(
    mContext: Context
) : SubViewHolderBuilder(mContext) {
    override fun createViewHolder(
        viewType: Int, inflater: (Int) -> View
    ): RecyclerView.ViewHolder {
        // View type 1 is the image status layout, every other type the text value layout
        return if (viewType == 1) {
            RainStatusHolder(
                mContext, inflater(getLayoutId(viewType))
            )
        } else {
            RainTextValueHolder(
                mContext, inflater(getLayoutId(viewType))
            )
        }
    }

    /**
     * Shows the one-hour rainfall as one titled value in the image-status row.
     */
    inner class RainStatusHolder(
        mContext: Context, view: View
    ) : BaseStatusHolder(mContext, view) {
        val statusLayout: LinearLayout = view.findViewById(R.id.llImgStatus1)
        val statusIcon: ImageView = view.findViewById(R.id.ivImgStatus1)
        val statusValue: TextView = view.findViewById(R.id.tvImgStatus1)
        val statusTitle: TextView = view.findViewById(R.id.tvStatusTitle)

        override fun updateExtra(panel: DevicePanel) {
            // The open and sensor views are not declared in this class; they are reset on every
            // bind so a recycled holder does not keep the state it showed before.
            llOpen.visibility = View.GONE
            llSensor.visibility = View.VISIBLE

            statusLayout.visibility = View.VISIBLE
            statusTitle.visibility = View.VISIBLE

            CommonUtils.setTextColorRes(context, R.color.color_8d9299, statusTitle)
            CommonUtils.setTextColorRes(context, R.color.color_17181a, statusValue)
            statusIcon.setImageResource(R.mipmap.img_water_usage)
            statusTitle.text = TextManager.getText(StringKey.DEVICE_1_HOUR_ACCUMULATED)
            // A length unit of 0 selects millimetres; any other value selects inches, and so does
            // a null home, because null == 0 is false.
            val unit = if (Business.mHome?.lengthUnit == 0) {
                TextManager.getText(StringKey.UNIT_LENGTH_MM)
            } else {
                TextManager.getText(StringKey.UNIT_LENGTH_INCH)
            }
            // The value and unit are joined with no space, so 2.5f prints "2.5" directly followed
            // by the unit text.
            statusValue.text = "${panel.oneHourRainfall}$unit"
        }
    }

    /**
     * Shows two value rows with their title views hidden: row 1 holds the one-hour rainfall and
     * row 2 the 24-hour rainfall, each labelled through its hint view.
     */
    inner class RainTextValueHolder(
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
            // keep them.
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

            // The labels are used exactly as TextManager returns them, with no change to newlines
            // or spaces.
            row1Hint.text = TextManager.getText(StringKey.DEVICE_1_HOUR_ACCUMULATED)
            row2Hint.text = TextManager.getText(StringKey.DEVICE_24_HOUR_ACCUMULATED)
            val unit = if (Business.mHome?.lengthUnit == 0) {
                TextManager.getText(StringKey.UNIT_LENGTH_MM)
            } else {
                TextManager.getText(StringKey.UNIT_LENGTH_INCH)
            }
            // The string template formats each Float with toString, so 0f becomes "0.0" before
            // SpanFormatter adds the unit.
            row1Value.text = SpanFormatter.formatValueWithUnit("${panel.oneHourRainfall}", unit)
            row2Value.text = SpanFormatter.formatValueWithUnit("${panel.oneDayRainfall}", unit)
        }
    }
}
