/*
 * Builds the recycler-view holders that show a pool temperature sensor's reading on a device
 * panel, in a status layout or a value layout chosen by type id. Each holder's updateExtra finds
 * the panel's sub-device, turns its warning parameter into a WarningBean, then maps
 * displayTemperature to text and colour. 5000 shows the no-battery text, 32767 shows HH, -32768
 * shows LL, and any other value shows one decimal plus a Celsius or Fahrenheit unit taken from
 * Business.mHome. A reading that reaches an enabled threshold turns the text and icon red;
 * otherwise the foreground colour is used and the icon tint is cleared.
 */
package com.lorrotor.homgar.ui.adapter.deviceHolder

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import text.StringKey
import app.text.TextManager
import app.ui.adapter.ViewUtilsKt.setTextFromResult
import numbers.DecimalFormatter.appendScaled
import app.util.ViewUtils.findSubDevice
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.bean.DevicePanel
import com.lorrotor.homgar.bean.WarningBean
import java.math.BigDecimal

class HCS0528ARFHolderBuilder(mContext: Context) : SubViewHolderBuilder(mContext) {
    override fun createViewHolder(
        typeId: Int,
        createView: (Int) -> View
    ): RecyclerView.ViewHolder {
        // Only type id 1 gets the status holder; every other id, including unexpected ones, gets
        // the value holder, and both inflate whatever layout getLayoutRes returns for that same
        // id.
        return if (typeId == 1) {
            StatusViewHolder(context, createView.invoke(getLayoutRes(typeId)))
        } else {
            ValueViewHolder(context, createView.invoke(getLayoutRes(typeId)))
        }
    }

    inner class StatusViewHolder(mContext: Context, view: View) :
        BaseStatusHolder(mContext, view) {

        val statusLayout: LinearLayout = view.findViewById(R.id.llImgStatus1)
        val statusIcon: ImageView = view.findViewById(R.id.ivImgStatus1)
        val statusText: TextView = view.findViewById(R.id.tvImgStatus1)

        /**
         * Shows the sensor row and hides the open row. Every branch below sets both the text
         * colour and the icon tint, so a red tint left on a reused holder from an earlier bind is
         * always reset.
         */
        override fun updateExtra(devicePanel: DevicePanel) {
            statusIcon.setImageResource(R.mipmap.img_sensor_pool_temperature)
            statusLayout.visibility = View.VISIBLE
            llSensor.visibility = View.VISIBLE
            llOpen.visibility = View.GONE

            val dev = findSubDevice(devicePanel, Business, devicePanel.panelId.mID)
            val red = context.resources.getColor(R.color.color_ff3d32)
            val foregroundColor = context.resources.getColor(R.color.color_17181a)
            // A missing sub-device or a null parameter falls back to an empty string, so
            // getWarningBeanByParam is always called with a non-null argument.
            val warning = dev?.weatherSensorWarningParam ?: ""
            val warningBean = WarningBean.getWarningBeanByParam(warning)
            // The when matches floats by exact equality, so only these exact values take the
            // special branches; a reading such as 32766.9 falls through and is shown as a number.
            when (devicePanel.displayTemperature) {
                5000F -> {
                    setTextFromResult(
                        TextManager.lookup,
                        StringKey.DEVICE_BAT_NONE,
                        statusText
                    )
                    statusText.setTextColor(foregroundColor)
                    statusIcon.clearColorFilter()
                }
                // HH turns red whenever the high-temperature warning is on, without comparing
                // against displayHighTemp.
                32767F -> {//HH
                    statusText.text = "HH"
                    if (warningBean.isHighTempOn) {
                        statusText.setTextColor(red)
                        statusIcon.setColorFilter(red)
                    } else {
                        statusText.setTextColor(foregroundColor)
                        statusIcon.clearColorFilter()
                    }
                }
                -32768F -> {//LL
                    statusText.text = "LL"
                    if (warningBean.isLowTempOn) {
                        statusText.setTextColor(red)
                        statusIcon.setColorFilter(red)
                    } else {
                        statusText.setTextColor(foregroundColor)
                        statusIcon.clearColorFilter()
                    }
                }
                else -> {
                    val mHome = Business.mHome
                    // Celsius is used only when a home exists and its temperatureUnit is 0; a null
                    // home or any other unit value gives Fahrenheit.
                    val unit = if (mHome != null && mHome.temperatureUnit == 0)
                        TextManager.lookup.getText(StringKey.UNIT_TEMPERATURE_CELSIUS) else
                        TextManager.lookup.getText(StringKey.UNIT_TEMPERATURE_FAHRENHEIT)
                    // The float goes through toString before BigDecimal so its short decimal form
                    // is what gets scaled to one place with half-up rounding, and the unit text is
                    // appended after it.
                    statusText.text =
                        appendScaled(BigDecimal(devicePanel.displayTemperature.toString()), 1, BigDecimal.ROUND_HALF_UP, StringBuilder(), unit)
                    // Both comparisons are inclusive, so with a high threshold of 30 a reading of
                    // exactly 30.0 is red. The high check runs first, but either match gives the
                    // same red styling.
                    if (warningBean.isHighTempOn && devicePanel.displayTemperature >= warningBean.displayHighTemp) {
                        statusText.setTextColor(red)
                        statusIcon.setColorFilter(red)
                    } else if (warningBean.isLowTempOn && devicePanel.displayTemperature <= warningBean.displayLowTemp) {
                        statusText.setTextColor(red)
                        statusIcon.setColorFilter(red)
                    } else {
                        statusText.setTextColor(foregroundColor)
                        statusIcon.clearColorFilter()
                    }
                }
            }
        }
    }

    inner class ValueViewHolder(mContext: Context, view: View) :
        BaseTextValueHolder(mContext, view) {

        val valueLayout: LinearLayout = view.findViewById(R.id.llImgValue1)
        val valueText: TextView = view.findViewById(R.id.tvImgValue1)
        val valueIcon: ImageView = view.findViewById(R.id.ivImgValue1)

        /**
         * Unlike the status holder, this one hides the warning and offline labels and never
         * touches llOpen.
         */
        override fun updateExtra(devicePanel: DevicePanel) {
            tvWarning.visibility = View.GONE
            tvOffline.visibility = View.GONE
            llSensor.visibility = View.VISIBLE
            valueIcon.setImageResource(R.mipmap.img_sensor_pool_temperature_32)
            valueLayout.visibility = View.VISIBLE

            val dev = findSubDevice(devicePanel, Business, devicePanel.panelId.mID)
            val red = context.resources.getColor(R.color.color_ff3d32)
            val foregroundColor = context.resources.getColor(R.color.color_17181a)
            val warning = dev?.weatherSensorWarningParam ?: ""
            val warningBean = WarningBean.getWarningBeanByParam(warning)
            when (devicePanel.displayTemperature) {
                5000F -> {
                    val bat_none = TextManager.lookup.getText(StringKey.DEVICE_BAT_NONE)
                    // The no-battery text is passed through format with an empty unit, the same
                    // way as HH and LL below.
                    valueText.text = format(bat_none, "")
                    valueText.setTextColor(foregroundColor)
                    valueIcon.clearColorFilter()
                }
                32767F -> {//HH
                    valueText.text = format("HH", "")
                    if (warningBean.isHighTempOn) {
                        valueText.setTextColor(red)
                        valueIcon.setColorFilter(red)
                    } else {
                        valueText.setTextColor(foregroundColor)
                        valueIcon.clearColorFilter()
                    }
                }
                -32768F -> {//LL
                    valueText.text = format("LL", "")
                    if (warningBean.isLowTempOn) {
                        valueText.setTextColor(red)
                        valueIcon.setColorFilter(red)
                    } else {
                        valueText.setTextColor(foregroundColor)
                        valueIcon.clearColorFilter()
                    }
                }
                else -> {
                    val mHome = Business.mHome
                    val unit = if (mHome != null && mHome.temperatureUnit == 0)
                        TextManager.lookup.getText(StringKey.UNIT_TEMPERATURE_CELSIUS) else
                        TextManager.lookup.getText(StringKey.UNIT_TEMPERATURE_FAHRENHEIT)
                    // For example, 23.45F becomes "23.45" through toString, and setScale(1,
                    // HALF_UP) makes it "23.5". A whole number such as 20F becomes "20.0", so the
                    // display always shows one decimal place.
                    val value = BigDecimal(devicePanel.displayTemperature.toString()).setScale(1, BigDecimal.ROUND_HALF_UP).toString()
                    valueText.text = format(value, unit)
                    // These thresholds are inclusive, as in the status holder, so the two layouts
                    // mark the same readings in red.
                    if (warningBean.isHighTempOn && devicePanel.displayTemperature >= warningBean.displayHighTemp) {
                        valueText.setTextColor(red)
                        valueIcon.setColorFilter(red)
                    } else if (warningBean.isLowTempOn && devicePanel.displayTemperature <= warningBean.displayLowTemp) {
                        valueText.setTextColor(red)
                        valueIcon.setColorFilter(red)
                    } else {
                        valueText.setTextColor(foregroundColor)
                        valueIcon.clearColorFilter()
                    }
                }
            }
        }

    }

}
