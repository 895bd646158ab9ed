/*
 * Builds and binds the RecyclerView holders for a multi-zone irrigator card. A viewType of 1 gets
 * a grid-style status holder and any other viewType gets a line-style value holder, each built
 * from the view returned for getLayoutRes. Both holders look up the same two records in Business
 * for the panel's mid: the sub-device from getSubDevice(mid, 1) and its panel from
 * getSubDevicePanel(deviceList, mid, 1, 1, 0). When that panel reports watering, they show a
 * soaking or watering status; otherwise they show the next planned run. updateBattery adds a zone
 * warning icon on top of the base battery binding.
 */
package com.lorrotor.homgar.ui.adapter.deviceHolder

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.bean.DevicePanel
import app.device.CommonUtils
import app.text.DateFormatter
import text.StringKey
import app.text.TextManager
import theme.ThemeColors
import java.util.Date

class MultiZoneIrrigatorHolderBuilder(mContext: Context) : MainViewHolderBuilder(mContext) {
    override fun createViewHolder(
        viewType: Int, createView: (Int) -> View
    ): RecyclerView.ViewHolder {
        // Only viewType 1 selects the grid holder; every other value, including 0, falls through
        // to the line holder.
        return if (viewType == 1) {
            val layoutRes = getLayoutRes(viewType)
            IrrigatorStatusHolder(context, createView(layoutRes))
        } else {
            val layoutRes = getLayoutRes(viewType)
            IrrigatorValueHolder(context, createView(layoutRes))
        }
    }

    /**
     * Runs the base battery update first, then passes its Boolean through setVisibleIf and returns
     * that result instead. With no sub-device, the base result is returned unchanged.
     */
    override fun updateBattery(panel: DevicePanel, hasSubDevice: Boolean, holder: PanelStatusHolder): Boolean {
        val needsBinding = super.updateBattery(panel, hasSubDevice, holder)
        val business = Business
        val subDevice = business.getSubDevice(panel.panelId.mid, 1)
        val devicePanel = business.getSubDevicePanel(business.deviceList, panel.panelId.mid, 1, 1, 0)
        if (subDevice != null) {
            val enableZones = subDevice.get801EnableZones()
            val isEnableZoneDetect = subDevice.get801ZoneDetectEnable()
            // 没有面板数据时按 8 个分区均为 false 处理
            val zoneNotExists = devicePanel?.is801ZoneNotDetected()
                ?: ArrayList<Boolean>().apply { addAll(Array(8) { false }) }
            // Set when detection is on and some enabled zone has a false entry in zoneNotExists.
            // For example, with detection on, enableZones[3] true and zoneNotExists[3] false, the
            // icon is shown. With no panel, the all-false default means any enabled zone triggers
            // it. The loop reads indices 0 to 7, so both lists need at least eight entries.
            var inValidZonePipe = false
            for (i in 0..7) {
                if (isEnableZoneDetect && enableZones[i] && zoneNotExists[i].not()) {
                    inValidZonePipe = true
                    // One matching zone is enough to show the icon, so the scan stops there.
                    break
                }
            }
            return setVisibleIf(holder.zoneNotDetectedIcon, inValidZonePipe, needsBinding)
        }
        return needsBinding
    }


    /**
     * Grid card holder that shows a working status while the irrigator waters, and otherwise the
     * time and date of the next planned run.
     */
    inner class IrrigatorStatusHolder(mContext: Context, itemView: View) : GridDeviceHolder(mContext, itemView) {

        val nextPlanLabel: TextView = itemView.findViewById(R.id.tvNextPlan)
        val planTimeText: TextView = itemView.findViewById(R.id.tvPlanTime)
        val planDateText: TextView = itemView.findViewById(R.id.tvPlanDate)
        val statusLayout: LinearLayout = itemView.findViewById(R.id.llImgStatus1)
        val statusIcon: ImageView = itemView.findViewById(R.id.ivImgStatus1)
        val statusText: TextView = itemView.findViewById(R.id.tvImgStatus1)

        /**
         * Every bind re-shows the status layout and resets the label. The branches below then show
         * exactly one of the next-plan and sensor layouts and hide openLayout. If getSubDevice
         * returns null, none of the branch views are touched, so they keep whatever an earlier
         * bind left in this reused view.
         */
        override fun onBindExtra(panel: DevicePanel) {
            statusLayout.visibility = View.VISIBLE
            nextPlanLabel.text = TextManager.getText(StringKey.NEXT_PLAN_TIME)
            val business = Business
            val subDevice = business.getSubDevice(panel.panelId.mid, 1)
            val devicePanel =
                business.getSubDevicePanel(business.deviceList, panel.panelId.mid, 1, 1, 0)
            if (subDevice != null) {
                if (devicePanel != null && devicePanel.is801watering()) {
                    nextPlanLayout.visibility = View.GONE
                    sensorLayout.visibility = View.VISIBLE
                    openLayout.visibility = View.GONE
                    statusIcon.setImageResource(R.mipmap.img_working)
                    // A watering zone of 0 reads as soaking; any other zone number reads as
                    // watering.
                    statusText.text = if (devicePanel.get801WateringZone == 0) TextManager.getText(
                        StringKey.STATUS_SOAKING
                    ) else TextManager.getText(StringKey.STATUS_WATERING)
                    val color: Int = ThemeColors.getColor(mContext, 1)
                    statusText.setTextColor(color)
                    // SRC_IN paints the theme color through the icon's own alpha, so the icon
                    // takes the same color as the status text while keeping its shape.
                    val filter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
                    statusIcon.colorFilter = filter
                } else {
                    nextPlanLayout.visibility = View.VISIBLE
                    sensorLayout.visibility = View.GONE
                    openLayout.visibility = View.GONE
                    val s = subDevice.get801NextPlan()
                    // An empty plan string means there is no scheduled run: the date is cleared
                    // and the time shows a dash.
                    if (s.isNotEmpty()) {
                        // The plan string is always parsed with the fixed yyyy/MM/dd HH:mm layout,
                        // whatever the home's display settings are.
                        val nextPlan: Date = CommonUtils.parseDate("yyyy/MM/dd HH:mm", s)
                        var timeFormat: String
                        // A timeUnit of 0 gives a 24-hour clock. Anything else, including a null
                        // home (null == 0 is false), gives a 12-hour clock. In that case the "$1"
                        // token goes before the hour when the language's isApmStart is set, and
                        // after the minutes otherwise.
                        timeFormat =
                            if (business.mHome?.timeUnit == 0) {
                                "HH:mm"
                            } else if (business.languageBean.isApmStart) {
                                "$1 hh:mm"
                            } else {
                                "hh:mm $1"
                            }
                        // The date pattern comes from the home's dateFormat setting. Time and date
                        // are formatted from the same instant into separate views.
                        val format: String = DateFormatter.getDateFormat(business.mHome?.dateFormat).format
                        planTimeText.text = DateFormatter.formatWithPattern(timeFormat, nextPlan.getTime(), null)
                        planDateText.text = DateFormatter.formatWithPattern(format, nextPlan.getTime(), null)
                    } else {
                        planDateText.text = ""
                        planTimeText.text = "--"
                    }
                }
            }
        }
    }

    /**
     * Line card holder that makes the same decision as the grid holder. The plan goes into a
     * three-text block (time, date and label), and the working status goes into an image-plus-text
     * block.
     */
    inner class IrrigatorValueHolder(mContext: Context, itemView: View) :
        LineDeviceHolder(mContext, itemView) {

        val textValueLayout: LinearLayout = itemView.findViewById(R.id.llTextValue1)
        val textValue1: TextView = itemView.findViewById(R.id.tv1TextValue1)
        val textValue2: TextView = itemView.findViewById(R.id.tv2TextValue1)
        val textValue3: TextView = itemView.findViewById(R.id.tv3TextValue1)
        val imageValueLayout: LinearLayout = itemView.findViewById(R.id.llImgValue1)
        val imageValueText: TextView = itemView.findViewById(R.id.tvImgValue1)
        val imageValueIcon: ImageView = itemView.findViewById(R.id.ivImgValue1)

        /**
         * Both value layouts are hidden first, so a bind with no sub-device leaves neither of them
         * visible. The branches below reveal exactly one.
         */
        override fun onBindExtra(panel: DevicePanel) {
            warningText.visibility = View.GONE
            offlineText.visibility = View.GONE
            sensorLayout.visibility = View.VISIBLE
            imageValueIcon.setImageResource(R.mipmap.img_working)
            textValue3.text = TextManager.getText(StringKey.NEXT_PLAN_TIME)
            textValueLayout.visibility = View.GONE
            imageValueLayout.visibility = View.GONE
            val business = Business
            val subDevice = business.getSubDevice(panel.panelId.mid, 1)
            val devicePanel =
                business.getSubDevicePanel(business.deviceList, panel.panelId.mid, 1, 1, 0)
            if (subDevice != null) {
                if (devicePanel != null && devicePanel.is801watering()) {
                    imageValueLayout.visibility = View.VISIBLE
                    textValueLayout.visibility = View.GONE
                    imageValueIcon.setImageResource(R.mipmap.img_working)
                    // Same rule as the grid holder: zone 0 is soaking, any other zone is watering.
                    imageValueText.text = if (devicePanel.get801WateringZone == 0) TextManager.getText(
                        StringKey.STATUS_SOAKING
                    ) else TextManager.getText(StringKey.STATUS_WATERING)
                    val color: Int = ThemeColors.getColor(mContext, 1)
                    imageValueText.setTextColor(color)
                    val filter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
                    imageValueIcon.colorFilter = filter
                } else {
                    imageValueLayout.visibility = View.GONE
                    textValueLayout.visibility = View.VISIBLE
                    textValue3.text = TextManager.getText(StringKey.NEXT_PLAN_TIME)
                    val s = subDevice.get801NextPlan()
                    // With no plan, textValue1 (the time slot) is cleared and textValue2 (the date
                    // slot) shows the dash.
                    if (s.isNotEmpty()) {
                        val nextPlan: Date = CommonUtils.parseDate("yyyy/MM/dd HH:mm", s)
                        var timeFormat: String
                        // Same clock choice as the grid holder: 24-hour only when timeUnit is
                        // exactly 0.
                        timeFormat =
                            if (business.mHome?.timeUnit == 0) {
                                "HH:mm"
                            } else if (business.languageBean.isApmStart) {
                                "$1 hh:mm"
                            } else {
                                "hh:mm $1"
                            }
                        val format: String =
                            DateFormatter.getDateFormat(business.mHome?.dateFormat).format
                        textValue1.text =
                            DateFormatter.formatWithPattern(timeFormat, nextPlan.getTime(), null)
                        textValue2.text = DateFormatter.formatWithPattern(format, nextPlan.getTime(), null)
                    } else {
                        textValue1.text = ""
                        textValue2.text = "--"
                    }
                }
            }
        }
    }
}
