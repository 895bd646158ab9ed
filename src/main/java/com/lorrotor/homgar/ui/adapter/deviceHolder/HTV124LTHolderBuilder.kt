/*
 * Builds RecyclerView holders for one kind of device panel, using a grid-style NextPlanHolder for
 * view type 1 and a line-style TextValueHolder for any other type. Both holders follow the same
 * status path. A bat value of 3 or a water leak shows a red fault message. Otherwise, a panel that
 * is taken on goes to onBindExtra, which branches on workMode. Mode 0 shows either a
 * water-shortage warning or the next plan time, which comes from loadNextPlanTime as a "yyyy-MM-dd
 * HH:mm" string and is split into a Calendar date plus a 12- or 24-hour time. Modes 1, 2, 3 and 7
 * show a working label in the theme colour, and subclasses can change the time source and the
 * onPanelBound hook.
 */
package com.lorrotor.homgar.ui.adapter.deviceHolder

import app.ui.adapter.ViewUtilsKt.setTextFromResult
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
import com.lorrotor.homgar.bean.SignalType
import com.lorrotor.homgar.bean.setSignalStrength
import com.lorrotor.homgar.constant.ProductModel
import app.dialog.CommonUtils
import java.util.Calendar
import app.text.DateFormatter
import app.text.Logger
import text.StringKey
import app.text.TextManager
import theme.ThemeColors

open class HTV124LTHolderBuilder(mContext: Context): MainViewHolderBuilder(mContext) {

    /**
     * Returns true and is final, so no subclass can change the answer.
     */
    final override fun isHcs596WBBuilder(): Boolean = true

    override fun createViewHolder(viewType: Int, inflateView: (Int) -> View): RecyclerView.ViewHolder {
        // Only viewType 1 gets the grid holder; 0, negative or any other value falls to the line
        // holder. Both inflate the layout from getLayoutRes for the same type.
        return if (viewType == 1) NextPlanHolder(context, inflateView(getLayoutRes(viewType))) else TextValueHolder(context, inflateView(getLayoutRes(viewType)))
    }

    override fun bindSignalLogo(isTakeOn: Boolean, item: DevicePanel, ivLogo: ImageView) {
        // An off device gets the fixed 4G-off image, while an active one maps mainRssi to a 4G
        // signal icon.
        if(!isTakeOn) {
            ivLogo.setImageResource(R.mipmap.img_4g_device_off)
        } else {
            ivLogo.setSignalStrength(item.mainRssi, SignalType.D4G)
        }
    }

    final override fun updateBattery(item: DevicePanel, isTakeOn: Boolean, holder: PanelStatusHolder): Boolean {
        // The flag from the base class is threaded through setVisibleIf for both icons, so each
        // call receives the result of the previous one. The leak icon depends only on isWaterLeak,
        // but the shortage icon also needs isTakeOn.
        var hasBattery = super.updateBattery(item, isTakeOn, holder)
        hasBattery = setVisibleIf(holder.leakingIcon, item.isWaterLeak, hasBattery)
        hasBattery = setVisibleIf(holder.waterShortageIcon, isTakeOn && item.isWaterShortage, hasBattery)
        return hasBattery
    }

    open fun loadNextPlanTime(item: DevicePanel): String? {
        // Reads the main device by the panel's mid and asks it for getNextPlanTime(1). The safe
        // call yields null when no main device is found, and the holders then show "--".
        return Business.getMainDevice(item.panelId.mid)?.getNextPlanTime(1)
    }

    /**
     * Empty by default. TextValueHolder.bind calls it after the base bind and the icon reset,
     * before it hides the first value row and sets the labels.
     */
    open fun onPanelBound(panel: DevicePanel) {

    }

    open inner class NextPlanHolder(mContext: Context, view: View): GridDeviceHolder(mContext, view) {
        private val nextPlanView: TextView = view.findViewById(R.id.tvNextPlan)
        protected val planTimeView: TextView = view.findViewById(R.id.tvPlanTime)
        protected val planDateView: TextView = view.findViewById(R.id.tvPlanDate)
        private val nextPlanContainer: LinearLayout = view.findViewById(R.id.llImgStatus1)
        private val statusIcon: ImageView = view.findViewById(R.id.ivImgStatus1)
        private val statusText: TextView = view.findViewById(R.id.tvImgStatus1)

        /**
         * Both conditions turn openText red, and a leak takes precedence over bat 3 for the
         * message. When neither applies and the panel is not taken on, this method changes
         * nothing.
         */
        final override fun updateStatus(panel: DevicePanel) {
            if (panel.bat == 3 || panel.isWaterLeak) {
                openText.setTextColor(context.resources.getColor(R.color.color_ff3d32))
                if (panel.isWaterLeak) {
                    setTextFromResult(TextManager, StringKey.STATUS_VALVE_FAULT, openText)
                } else if (panel.bat == 3) {
                    setTextFromResult(TextManager, StringKey.STATUS_CAN_NOT_WORK, openText)
                }
            } else if (panel.isTakeOn) {
                onBindExtra(panel)
            }
        }

        final override fun onBindExtra(item: DevicePanel) {
            // The status row and its label are set on every call, before the mode is checked, so
            // modes outside 0, 1, 2, 3 and 7 still leave them visible.
            nextPlanContainer.visibility = View.VISIBLE
            nextPlanView.text = TextManager.getText(StringKey.NEXT_PLAN_TIME)
            when (item.workMode) {
                0 -> {
                    // The shortage branch hides the sensor and next-plan layouts but leaves
                    // openLayout as it was, so the red shortage text can appear in openText.
                    if(item.isWaterShortage) {
                        sensorLayout.visibility = View.GONE
                        nextPlanLayout.visibility = View.GONE
                        CommonUtils.setTextColorRes(context, R.color.color_ff3d32, openText)
                        openText.text = TextManager.getText(StringKey.STATUS_WATER_SHORTAGE)
                    } else {
                        nextPlanLayout.visibility = View.VISIBLE
                        sensorLayout.visibility = View.GONE
                        openLayout.visibility = View.GONE
                        val nextPlanTime: String? = loadNextPlanTime(item)
                        // expected format: yyyy-MM-dd HH:mm
                        if (nextPlanTime != null && nextPlanTime.length == 16) {
                            try {
                                val year: String = nextPlanTime.substring(0, 4)
                                val month: String = nextPlanTime.substring(5, 7)
                                val day: String = nextPlanTime.substring(8, 10)
                                val hour: String = nextPlanTime.substring(11, 13)
                                val minute: String = nextPlanTime.substring(14, 16)
                                // getInstance starts from the current moment, so seconds and
                                // milliseconds keep their current values. Calendar months are
                                // zero-based, so a month field of "03" is stored as 2.
                                val calendar = Calendar.getInstance()
                                calendar.set(Calendar.YEAR, year.toInt())
                                calendar.set(Calendar.MONTH, month.toInt() - 1)
                                calendar.set(Calendar.DATE, day.toInt())
                                calendar.set(Calendar.HOUR_OF_DAY, hour.toInt())
                                calendar.set(Calendar.MINUTE, minute.toInt())
                                // This line runs only after all five toInt calls succeed, so a
                                // parse failure never leaves a half-filled date.
                                planDateView.text = DateFormatter.formatDateTimeOf(Business.mHome?.dateFormat, calendar.time)
                                var h: String
                                val min = minute
                                var period = ""
                                // A timeUnit of 1 selects 12-hour output. Any other value, or a
                                // null home, keeps the raw two-digit 24-hour field.
                                if (Business.mHome?.timeUnit == 1) {
                                    val hourValue = hour.toInt()
                                    period = if (hourValue < 12) {
                                        TextManager.getText(StringKey.DAY_MORNING)
                                    } else {
                                        TextManager.getText(StringKey.DAY_AFTERNOON)
                                    }
                                    // Traced: hour 0 gives "12" with the morning label, 9 gives
                                    // "09", 12 gives "12" with the afternoon label, 14 gives "02",
                                    // and 23 gives "11".
                                    h = if (hourValue < 12) {
                                        if(hourValue == 0) {
                                            "12"
                                        } else {
                                            if (hourValue < 10) "0$hourValue" else hourValue.toString()
                                        }
                                    } else {
                                        if (hourValue == 12) {
                                            "12"
                                        } else if (hourValue - 12 < 10) {
                                            "0" + (hourValue - 12)
                                        } else {
                                            (hourValue - 12).toString()
                                        }
                                    }
                                } else {
                                    h = hour
                                }
                                // In 24-hour mode the period is empty, so the text starts with a
                                // space, for example " 14:07".
                                planTimeView.text = "$period $h:$min"
                            } catch (e: NumberFormatException) {
                                // A parse failure is logged under the outer builder's tag, and the
                                // same placeholders as the length check are shown.
                                CommonUtils.logNumberFormatError(e, Logger.instance, this@HTV124LTHolderBuilder.tag)
                                planTimeView.text = "--"
                                planDateView.text = ""
                            }
                        } else {
                            planTimeView.text = "--"
                            planDateView.text = ""
                        }
                    }
                }
                // The label is chosen in priority order: the flushing model always shows flushing,
                // then mode 7 shows soaking, and the rest show watering.
                1, 2, 3, 7 -> {
                    nextPlanLayout.visibility = View.GONE
                    sensorLayout.visibility = View.VISIBLE
                    openLayout.visibility = View.GONE
                    statusIcon.setImageResource(R.mipmap.img_working)
                    statusText.text =
                        if(item.modelCode == ProductModel.FLUSHING_MODEL.modelCode) TextManager.getText(StringKey.STATUS_FLUSHING)
                        else if(item.workMode == 7) TextManager.getText(StringKey.STATUS_SOAKING)
                        else TextManager.getText(StringKey.STATUS_WATERING)
                    val statusColor = ThemeColors.getColor(context, 1)
                    statusText.setTextColor(statusColor)
                    // SRC_IN replaces the icon's colours with the theme colour while keeping its
                    // alpha shape, so the icon matches the label.
                    val colorFilter = PorterDuffColorFilter(statusColor, PorterDuff.Mode.SRC_IN)
                    statusIcon.colorFilter = colorFilter
                }
                else -> {}
            }
        }

    }

    open inner class TextValueHolder(mContext: Context, view: View): LineDeviceHolder(mContext, view) {
        private val textValue1Container = view.findViewById<LinearLayout>(R.id.llTextValue1)
        private val textValue1Primary = view.findViewById<TextView>(R.id.tv1TextValue1)
        private val textValue1Secondary = view.findViewById<TextView>(R.id.tv2TextValue1)
        private val textValue1Tertiary = view.findViewById<TextView>(R.id.tv3TextValue1)
        private val textValue2Container = view.findViewById<LinearLayout>(R.id.llTextValue2)
        protected val textValue2Primary = view.findViewById<TextView>(R.id.tv1TextValue2)
        protected val textValue2Secondary = view.findViewById<TextView>(R.id.tv2TextValue2)
        private val textValue2Tertiary = view.findViewById<TextView>(R.id.tv3TextValue2)
        private val imgValueContainer = view.findViewById<LinearLayout>(R.id.llImgValue1)
        private val imgValueText = view.findViewById<TextView>(R.id.tvImgValue1)
        private val imgValueIcon = view.findViewById<ImageView>(R.id.ivImgValue1)
        private val divider = view.findViewById<View>(R.id.divider1)

        /**
         * Order matters here. The first value row and the divider are hidden after onPanelBound,
         * so any visibility a hook sets on them is overridden.
         */
        override fun bind(panel: DevicePanel, isTakeOn: Boolean) {
            super.bind(panel, isTakeOn)
            imgValueIcon.setImageResource(R.mipmap.img_working)
            onPanelBound(panel)
            textValue1Container.visibility = View.GONE
            divider.visibility = View.GONE
            // Use text manager for value labels
            textValue1Tertiary.text = TextManager.getText(StringKey.DEVICE_LAST_WATER_USAGE).replace("\n"," ").let {
                if(Business.language == "zh-CN")
                    it.replace(" ","")
                else
                    it
            }
            textValue2Tertiary.text = TextManager.getText(StringKey.NEXT_PLAN_TIME)
            // A volumeUnit of 0 picks litres. Any other value, including a null home, picks
            // gallons.
            val unitCapacity = if (Business.mHome?.volumeUnit == 0) {
                TextManager.getText(StringKey.UNIT_CAPACITY_L)
            } else {
                TextManager.getText(StringKey.UNIT_CAPACITY_GAL)
            }
            // The value and the unit label are joined with no separator, for example a
            // lastWaterCons of 12 followed directly by the litre label.
            textValue1Secondary.text = "${panel.lastWaterCons}$unitCapacity"
        }

        final override fun updateStatus(panel: DevicePanel) {
            // Same precedence as the grid holder, but the message goes to warningText, and the
            // offline text is hidden so the two do not both show.
            if (panel.bat == 3 || panel.isWaterLeak) {
                offlineText.visibility = View.GONE
                warningText.visibility = View.VISIBLE
                warningText.setTextColor(context.resources.getColor(R.color.color_ff3d32))
                if (panel.isWaterLeak) {
                    setTextFromResult(TextManager, StringKey.STATUS_VALVE_FAULT, warningText)
                } else if (panel.bat == 3) {
                    setTextFromResult(TextManager, StringKey.STATUS_CAN_NOT_WORK, warningText)
                }
            } else if (panel.isTakeOn) {
                onBindExtra(panel)
            }
        }

        final override fun onBindExtra(item: DevicePanel) {
            // Every call first resets the value rows. The primary text of row one is made
            // INVISIBLE rather than GONE, so it still takes up layout space.
            textValue2Container.visibility = View.GONE
            imgValueContainer.visibility = View.GONE
            textValue1Primary.visibility = View.INVISIBLE
            offlineText.visibility = View.GONE

            when (item.workMode) {
                0 -> {
                    // Unlike the non-shortage branch, this branch leaves textValue2Container
                    // hidden from the reset above.
                    if(item.isWaterShortage) {
                        sensorLayout.visibility = View.GONE
                        warningText.visibility = View.VISIBLE
                        CommonUtils.setTextColorRes(context, R.color.color_ff3d32, warningText)
                        setTextFromResult(TextManager, StringKey.STATUS_WATER_SHORTAGE, warningText)
                    } else {
                        sensorLayout.visibility = View.VISIBLE
                        warningText.visibility = View.GONE
                        // Show container with next plan time
                        textValue2Container.visibility = View.VISIBLE
                        imgValueContainer.visibility = View.GONE
                        // Update the text views with next plan time
                        val nextPlanTime: String? = loadNextPlanTime(item)
                        // expected format: yyyy-MM-dd HH:mm
                        if (nextPlanTime != null && nextPlanTime.length == 16) {
                            try {
                                val year: String = nextPlanTime.substring(0, 4)
                                val month: String = nextPlanTime.substring(5, 7)
                                val day: String = nextPlanTime.substring(8, 10)
                                val hour: String = nextPlanTime.substring(11, 13)
                                val minute: String = nextPlanTime.substring(14, 16)
                                val calendar = Calendar.getInstance()
                                calendar.set(Calendar.YEAR, year.toInt())
                                calendar.set(Calendar.MONTH, month.toInt() - 1)
                                calendar.set(Calendar.DATE, day.toInt())
                                calendar.set(Calendar.HOUR_OF_DAY, hour.toInt())
                                calendar.set(Calendar.MINUTE, minute.toInt())
                                // In this holder the date goes to textValue2Secondary and the time
                                // to textValue2Primary.
                                textValue2Secondary.text = DateFormatter.formatDateTimeOf(Business.mHome?.dateFormat, calendar.time)

                                var h: String
                                val min = minute
                                var period = ""
                                if (Business.mHome?.timeUnit == 1) {
                                    val hourValue = hour.toInt()
                                    period = if (hourValue < 12) {
                                        TextManager.getText(StringKey.DAY_MORNING)
                                    } else {
                                        TextManager.getText(StringKey.DAY_AFTERNOON)
                                    }
                                    h = if (hourValue < 12) {
                                        if(hourValue == 0) {
                                            "12"
                                        } else if (hourValue < 10) {
                                            "0$hourValue"
                                        } else {
                                            hourValue.toString()
                                        }
                                    } else {
                                        if (hourValue == 12) {
                                            "12"
                                        } else if (hourValue - 12 < 10) {
                                            "0" + (hourValue - 12)
                                        } else {
                                            (hourValue - 12).toString()
                                        }
                                    }
                                } else {
                                    h = hour
                                }
                                textValue2Primary.text = "$period $h:$min"
                            } catch (e: NumberFormatException) {
                                CommonUtils.logNumberFormatError(e, Logger.instance, this@HTV124LTHolderBuilder.tag)
                                // On failure, "--" goes to the view that holds the date and the
                                // time view is cleared, the reverse of the grid holder's
                                // placeholders.
                                textValue2Secondary.text = "--"
                                textValue2Primary.text = ""
                            }
                        } else {
                            textValue2Secondary.text = "--"
                            textValue2Primary.text = ""
                        }
                    }
                }
                // Only the label text takes the theme colour here; imgValueIcon keeps the working
                // image without a colour filter.
                1, 2, 3, 7 -> {
                    sensorLayout.visibility = View.VISIBLE
                    warningText.visibility = View.GONE
                    textValue2Container.visibility = View.GONE
                    imgValueContainer.visibility = View.VISIBLE
                    imgValueIcon.visibility = View.VISIBLE
                    imgValueText.text =
                        if(item.modelCode == ProductModel.FLUSHING_MODEL.modelCode) TextManager.getText(StringKey.STATUS_FLUSHING)
                        else if(item.workMode == 7) TextManager.getText(StringKey.STATUS_SOAKING)
                        else TextManager.getText(StringKey.STATUS_WATERING)
                    val highlightColor = ThemeColors.getColor(context, 1)
                    imgValueText.setTextColor(highlightColor)
                }
                else -> {}
            }
        }

    }
}
