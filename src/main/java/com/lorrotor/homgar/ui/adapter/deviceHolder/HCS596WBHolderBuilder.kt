/*
 * Builds and binds RecyclerView rows for a device panel that shows a temperature and a humidity
 * reading. createViewHolder picks the grid StatusViewHolder or the line ValueViewHolder by view
 * type. Each holder's bind calls the base bind first, then updateWifiRssiLogo on
 * secondOnlineImage, and then either only toggles the freeze icon or fills both readings. Alarm
 * thresholds come from a WarningBean parsed from the main device's warning parameter, and a
 * reading at or past an enabled threshold turns its text and icon to the alert colour.
 * bindSignalLogo sets the BLE logo, while updateWifiRssiLogo decodes the main device's hex Wi-Fi
 * parameter to decide whether a Wi-Fi logo appears at all.
 */
package com.lorrotor.homgar.ui.adapter.deviceHolder

import android.content.Context
import android.text.SpannableString
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import util.SpanFormatter
import app.text.Logger
import text.StringKey
import app.text.StringResources
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.bean.DevicePanel
import com.lorrotor.homgar.bean.SignalType
import com.lorrotor.homgar.bean.WarningBean
import com.lorrotor.homgar.bean.setSignalStrength
import java.math.BigDecimal

/**
 * The holders are inner classes so they can reach the builder's context and updateWifiRssiLogo;
 * applyIconTint lives in the companion and takes the builder explicitly for the same reason.
 */
class HCS596WBHolderBuilder(mContext: Context) : MainViewHolderBuilder(mContext) {

    /**
     * Panels whose isConnType is below 2 get the fixed BLE-off image; any other value lets
     * setSignalStrength pick the image from mainRssi on the BLE scale.
     */
    override fun bindSignalLogo(isEnabled: Boolean, panel: DevicePanel, ivLogo: ImageView) {
        // BLE status logo
        if (panel.isConnType < 2) {
            // ble is off
            ivLogo.setImageResource(R.mipmap.img_subdevice_ble_off)
        } else {
            // ble is on
            ivLogo.setSignalStrength(panel.mainRssi, SignalType.BLE)
        }
    }


    /**
     * Shows or hides ivLogo and picks its image. The logo is shown only when the main device's
     * wifiParam decodes to a first byte of at least 1. Then a disabled panel gets the off image,
     * and an enabled one gets a Wi-Fi strength image from port2Rssi2, but only while the main
     * connected state is the string "1"; in any other state the image is left as it was.
     */
    fun updateWifiRssiLogo(isEnabled: Boolean, panel: DevicePanel, ivLogo: ImageView) {
        var isWifiDevice = false
        val pid = panel.panelId.mID
        val mainDevice = Business.getMainDevice(pid)
        var wifiParam = mainDevice?.wifiParam
        // isNullOrEmpty smart-casts wifiParam to non-null in the else branch, so the decoding
        // below needs no null checks.
        if (wifiParam.isNullOrEmpty()) {
            Logger.logError(tag, "setSecondDeviceRssiLogo 596 wifiParam null")
        }else{
            // decode the hex string into bytes
            val bytes = ByteArray(wifiParam.length / 2)

            // Each byte comes from two hex characters: byte i reads characters 2i and 2i+1, so
            // "0A1F" gives 10 and 31. An odd trailing character is dropped by the length / 2
            // sizing, and a non-hex pair makes toInt throw NumberFormatException, which this
            // method does not catch.
            for (i in bytes.indices) {
                val index = i * 2
                bytes[i] = wifiParam.substring(index, index + 1 + 1).toInt(16).toByte()
            }
            // Byte is signed, so a pair of 80 or above becomes negative: a parameter starting "FF"
            // gives -1 and, like one starting "00", counts as no Wi-Fi.
            if (bytes.isEmpty() || bytes[0] < 1) {
                Logger.logError(tag, "setSecondDeviceRssiLogo 596 lost, wifiParam=$wifiParam")
            }else{
                isWifiDevice = true
            }
        }

        // GONE plus an early return leaves the image itself untouched; the VISIBLE branch is
        // needed because a recycled row may have been hidden by an earlier bind.
        if (!isWifiDevice) {
            ivLogo.visibility = View.GONE
            return
        }else{
            ivLogo.visibility = View.VISIBLE
        }

        if (!isEnabled) {
            ivLogo.setImageResource(R.mipmap.img_device_off)
        } else {
            // A non-numeric port2Rssi2 such as "abc" makes toInt throw NumberFormatException,
            // which the catch turns into the off image instead of a strength.
            try {
                if (Business.getMainConnectedState(pid) == "1") {
                    val port2Rssi2 = panel.port2Rssi2
                    // An empty string is passed on as Int.MIN_VALUE rather than parsed, since
                    // toInt on an empty string would throw.
                    if (port2Rssi2.isEmpty()) {
                        ivLogo.setSignalStrength(Int.MIN_VALUE, SignalType.WIFI)
                    } else {
                        ivLogo.setSignalStrength(port2Rssi2.toInt(), SignalType.WIFI)
                    }
                }
            } catch (e: Exception) {
                ivLogo.setImageResource(R.mipmap.img_device_off)
            }
        }
    }


    /**
     * Line Device View Holder
     */
    inner class ValueViewHolder(mContext: Context, view: View) :
        MainViewHolderBuilder.LineDeviceHolder(mContext, view) {
        /**
         * Views of the line layout. Slot 1 holds temperature and slot 2 humidity, each as a
         * container, a text and an icon.
         */
        val llValue1: LinearLayout =
            view.findViewById(R.id.llImgValue1)
        val tvValue1: TextView =
            view.findViewById(R.id.tvImgValue1)
        val ivValue1: ImageView = view.findViewById(R.id.ivImgValue1)
        val llValue2: LinearLayout =
            view.findViewById(R.id.llImgValue2)
        val tvValue2: TextView =
            view.findViewById(R.id.tvImgValue2)
        val ivValue2: ImageView = view.findViewById(R.id.ivImgValue2)
        val divider1: View = view.findViewById(R.id.divider3)
        /**
         * super.bind runs first, and this method then overrides the visibility of both slots, the
         * divider and secondOnlineImage. Visibility and tint are set again on each bind because
         * RecyclerView reuses the holder for other panels.
         */
        override fun bind(panel: DevicePanel, isEnabled: Boolean) {
            super.bind(panel, isEnabled)
            ivValue1.setImageResource(R.mipmap.img_sensor_temp_32)
            ivValue2.setImageResource(R.mipmap.img_sensor_humidity_32)
            llValue1.visibility = View.VISIBLE
            llValue2.visibility = View.VISIBLE
            divider1.visibility = View.VISIBLE
            secondOnlineImage.visibility = View.VISIBLE
            val isTakeOn = panel.isTakeOn
            val pid = panel.panelId.mID
            val mainDevice = Business.getMainDevice(pid)
            // Runs after secondOnlineImage is made VISIBLE, so a main device without Wi-Fi ends up
            // with the image GONE.
            updateWifiRssiLogo(isTakeOn, panel, secondOnlineImage)

            // With bat equal to 3, only the freeze icon is updated, and only for a taken-on panel;
            // the value texts, colours and layouts keep whatever the base bind or an earlier bind
            // left.
            if (panel.bat == 3) {
                if (isTakeOn) {
                    val param = mainDevice?.getSensorDPWarningParam(1) ?: ""
                    val warningParam = WarningBean.getWarningBeanByParam(param)

                    // Example: with the freeze alarm on and displayFreezeTemp 0, a reading of -1.5
                    // shows the icon and 2.0 hides it; the below-range value always shows it and
                    // the above-range value always hides it, whatever the threshold.
                    if (warningParam.isFreezeOn && panel.displayTemperature != 5000f) {
                        if (panel.displayTemperature == 32767f) {
                            freezeIcon.visibility = View.GONE
                        } else if (panel.displayTemperature == -32768f) {
                            freezeIcon.visibility = View.VISIBLE
                        } else {
                            if (panel.displayTemperature <= warningParam.displayFreezeTemp) {
                                freezeIcon.visibility = View.VISIBLE
                            } else {
                                freezeIcon.visibility = View.GONE
                            }
                        }
                    } else {
                        freezeIcon.visibility = View.GONE
                    }
                }
            } else {
                // textColor1 is the alert colour and textColor2 the normal one. For a panel that
                // is not taken on, both become the same grey, so alarms are not highlighted.
                var textColor1 = context.getColor(R.color.color_ff3d32)
                var textColor2 = context.getColor(R.color.color_17181a)
                val param = mainDevice?.getSensorDPWarningParam(1) ?: ""
                val warningParam = WarningBean.getWarningBeanByParam(param)

                // The line layout uses sensorLayout. StatusViewHolder does the opposite.
                offlineText.visibility = View.GONE
                sensorLayout.visibility = View.VISIBLE
                if (!isTakeOn) {
                    textColor1 = context.getColor(R.color.color_8d9299)
                    textColor2 = context.getColor(R.color.color_8d9299)
                }
                // Celsius only when the home unit is exactly 0; a null home or any other value
                // gives Fahrenheit.
                val unit = if (Business.mHome?.temperatureUnit == 0) {
                    StringResources.getString(StringKey.UNIT_TEMPERATURE_CELSIUS)
                } else {
                    StringResources.getString(StringKey.UNIT_TEMPERATURE_FAHRENHEIT)
                }
                //温度
                // 5000: no reading, 32767: above range (HH), -32768: below range (LL)
                if (panel.displayTemperature != 5000f) {
                    if (panel.displayTemperature == 32767f) {
                        tvValue1.text =
                            SpanFormatter.format("HH", "")
                        if (warningParam.isHighTempOn) {
                            tvValue1.setTextColor(textColor1)
                            ivValue1.setColorFilter(textColor1)
                        } else {
                            tvValue1.setTextColor(textColor2)
                            applyIconTint(this@HCS596WBHolderBuilder, ivValue1, isTakeOn)
                        }
                    } else if (panel.displayTemperature == -32768f) {
                        tvValue1.text =
                            SpanFormatter.format("LL", "")
                        if (warningParam.isLowTempOn) {
                            tvValue1.setTextColor(textColor1)
                            ivValue1.setColorFilter(textColor1)
                        } else {
                            tvValue1.setTextColor(textColor2)
                            applyIconTint(this@HCS596WBHolderBuilder, ivValue1, isTakeOn)
                        }
                        // Freeze overrides the low-temperature result: with the low alarm off and
                        // freeze on, LL still ends in the alert colour.
                        if (warningParam.isFreezeOn) {
                            tvValue1.setTextColor(textColor1)
                            ivValue1.setColorFilter(textColor1)
                            abnormalLayout.visibility = View.VISIBLE
                            freezeIcon.visibility = View.VISIBLE
                        } else {
                            freezeIcon.visibility = View.GONE
                        }
                    } else {
                        // The float goes through toString before BigDecimal, so rounding works on
                        // the printed digits: 20.05f becomes "20.05" and rounds half up to 20.1,
                        // whereas the float's exact binary value lies slightly below 20.05 and
                        // would round to 20.0.
                        tvValue1.text = SpanFormatter.format(
                            BigDecimal(panel.displayTemperature.toString()).setScale(
                                1,
                                BigDecimal.ROUND_HALF_UP
                            ).toString(), unit
                        )
                        // High is tested before low, and either match gives the alert colour. Each
                        // branch either sets the alert filter or calls applyIconTint, so a filter
                        // left from an earlier bind is replaced.
                        if (warningParam.isHighTempOn &&
                            panel.displayTemperature >= warningParam.displayHighTemp
                        ) {
                            tvValue1.setTextColor(textColor1)
                            ivValue1.setColorFilter(textColor1)
                        } else {
                            if (warningParam.isLowTempOn &&
                                panel.displayTemperature <= warningParam.displayLowTemp
                            ) {
                                tvValue1.setTextColor(textColor1)
                                ivValue1.setColorFilter(textColor1)
                            } else {
                                tvValue1.setTextColor(textColor2)
                                applyIconTint(this@HCS596WBHolderBuilder, ivValue1, isTakeOn)
                            }
                        }
                        // This check runs after the high/low colouring and can turn a normal
                        // colour back to the alert colour. abnormalLayout is shown here but never
                        // hidden by this holder.
                        if (warningParam.isFreezeOn &&
                            panel.displayTemperature <= warningParam.displayFreezeTemp
                        ) {
                            tvValue1.setTextColor(textColor1)
                            ivValue1.setColorFilter(textColor1)
                            abnormalLayout.visibility = View.VISIBLE
                            freezeIcon.visibility = View.VISIBLE
                        } else {
                            freezeIcon.visibility = View.GONE
                        }
                    }
                } else {
                    // A missing reading shows "--" with the unit in the normal colour; freezeIcon
                    // is not touched on this path.
                    tvValue1.text = SpanFormatter.format("--", unit)
                    tvValue1.setTextColor(textColor2)
                    applyIconTint(this@HCS596WBHolderBuilder, ivValue1, isTakeOn)
                }
                val humidityString: SpannableString
                //湿度
                if (panel.humidity != -1) {
                    // && binds tighter than ||, so this reads as (high alarm on and at or above
                    // high) or (low alarm on and at or below low). Example: with highHumidity 80
                    // and the high alarm on, a humidity of 85 is coloured as an alert.
                    if (warningParam.isHighHumidityOn &&
                        panel.humidity >= warningParam.highHumidity ||
                        warningParam.isLowHumidityOn && panel.humidity <= warningParam.lowHumidity
                    ) {
                        tvValue2.setTextColor(textColor1)
                        ivValue2.setColorFilter(textColor1)
                    } else {
                        tvValue2.setTextColor(textColor2)
                        applyIconTint(this@HCS596WBHolderBuilder, ivValue2, isTakeOn)
                    }
                    // Readings above 100 are clamped for display only, so 105 shows as 100% while
                    // the alarm test above still used 105.
                    humidityString = if (panel.humidity > 100) {
                        SpanFormatter.format("100", "%")
                    } else {
                        SpanFormatter.format(panel.humidity.toString(), "%")
                    }
                } else {
                    // A humidity of -1 is shown as "--%" in the normal colour, with no alarm test.
                    tvValue2.setTextColor(textColor2)
                    applyIconTint(this@HCS596WBHolderBuilder, ivValue2, isTakeOn)
                    humidityString = SpanFormatter.format("--", "%")
                }

                tvValue2.text = humidityString
            }
        }
    }

    /**
     * Status Device View Holder
     */
    inner class StatusViewHolder(mContext: Context, view: View) :
        MainViewHolderBuilder.GridDeviceHolder(mContext, view) {
        /**
         * Views of the grid layout, in the same order as the line holder: temperature slot, then
         * humidity slot.
         */
        val llStatus1: LinearLayout = view.findViewById(R.id.llImgStatus1)
        val ivStatus1: ImageView = view.findViewById(R.id.ivImgStatus1)
        val tvStatus1: TextView = view.findViewById(R.id.tvImgStatus1)
        val llStatus2: LinearLayout = view.findViewById(R.id.llImgStatus2)
        val ivStatus2: ImageView = view.findViewById(R.id.ivImgStatus2)
        val tvStatus2: TextView = view.findViewById(R.id.tvImgStatus2)

        /**
         * Follows the same steps and thresholds as ValueViewHolder.bind, but writes plain strings
         * instead of SpanFormatter output, hides openLayout and does not touch abnormalLayout.
         */
        override fun bind(panel: DevicePanel, isEnabled: Boolean) {
            super.bind(panel, isEnabled)

            ivStatus1.setImageResource(R.mipmap.img_sensor_temp)
            ivStatus2.setImageResource(R.mipmap.img_sensor_humidity)
            llStatus1.visibility = View.VISIBLE
            llStatus2.visibility = View.VISIBLE
            secondOnlineImage.visibility = View.VISIBLE

            val isTakeOn = panel.isTakeOn
            val pid = panel.panelId.mID
            val mainDevice = Business.getMainDevice(pid)

            updateWifiRssiLogo(isTakeOn, panel, secondOnlineImage)

            // This is the same bat == 3 path as in the line holder. Only freezeIcon changes, and
            // nothing changes when the panel is not taken on.
            if (panel.bat == 3) {
                if (isTakeOn) {
                    val param = mainDevice?.getSensorDPWarningParam(1) ?: ""
                    val warningParam = WarningBean.getWarningBeanByParam(param)

                    if (warningParam.isFreezeOn && panel.displayTemperature != 5000f) {
                        if (panel.displayTemperature == 32767f) {
                            freezeIcon.visibility = View.GONE
                        } else if (panel.displayTemperature == -32768f) {
                            freezeIcon.visibility = View.VISIBLE
                        } else {
                            if (panel.displayTemperature <= warningParam.displayFreezeTemp) {
                                freezeIcon.visibility = View.VISIBLE
                            } else {
                                freezeIcon.visibility = View.GONE
                            }
                        }
                    } else {
                        freezeIcon.visibility = View.GONE
                    }
                }
            } else {
                var textColor1 = context.getColor(R.color.color_ff3d32)
                var textColor2 = context.getColor(R.color.color_17181a)
                val param = mainDevice?.getSensorDPWarningParam(1) ?: ""
                val warningParam = WarningBean.getWarningBeanByParam(param)

                // The grid layout uses sensorLayout, the reverse of ValueViewHolder.
                sensorLayout.visibility = View.VISIBLE
                openLayout.visibility = View.GONE
                if (!isTakeOn) {
                    textColor1 = context.getColor(R.color.color_8d9299)
                    textColor2 = context.getColor(R.color.color_8d9299)
                }

                val unit = if (Business.mHome?.temperatureUnit == 0) {
                    StringResources.getString(StringKey.UNIT_TEMPERATURE_CELSIUS)
                } else {
                    StringResources.getString(StringKey.UNIT_TEMPERATURE_FAHRENHEIT)
                }

                //温度
                // 5000: no reading, 32767: above range (HH), -32768: below range (LL)
                if (panel.displayTemperature != 5000f) {

                    if (panel.displayTemperature == 32767f) {
                        tvStatus1.text = "HH"
                        if (warningParam.isHighTempOn) {
                            tvStatus1.setTextColor(textColor1)
                            ivStatus1.setColorFilter(textColor1)
                        } else {
                            tvStatus1.setTextColor(textColor2)
                            applyIconTint(this@HCS596WBHolderBuilder, ivStatus1, isTakeOn)
                        }
                    } else if (panel.displayTemperature == -32768f) {
                        tvStatus1.text = "LL"
                        if (warningParam.isLowTempOn) {
                            tvStatus1.setTextColor(textColor1)
                            ivStatus1.setColorFilter(textColor1)
                        } else {
                            tvStatus1.setTextColor(textColor2)
                            applyIconTint(this@HCS596WBHolderBuilder, ivStatus1, isTakeOn)
                        }
                        if (warningParam.isFreezeOn) {
                            tvStatus1.setTextColor(textColor1)
                            ivStatus1.setColorFilter(textColor1)
                            freezeIcon.visibility = View.VISIBLE
                        } else {
                            freezeIcon.visibility = View.GONE
                        }
                    } else {
                        // Rounding works as in the line holder: 18.25f prints as "18.25" and
                        // becomes 18.3, followed directly by the unit string.
                        tvStatus1.text =
                            "${BigDecimal(panel.displayTemperature.toString()).setScale(1, BigDecimal.ROUND_HALF_UP)}$unit"
                        if (warningParam.isHighTempOn &&
                            panel.displayTemperature >= warningParam.displayHighTemp
                        ) {
                            tvStatus1.setTextColor(textColor1)
                            ivStatus1.setColorFilter(textColor1)
                        } else {
                            if (warningParam.isLowTempOn &&
                                panel.displayTemperature <= warningParam.displayLowTemp
                            ) {
                                tvStatus1.setTextColor(textColor1)
                                ivStatus1.setColorFilter(textColor1)
                            } else {
                                tvStatus1.setTextColor(textColor2)
                                applyIconTint(this@HCS596WBHolderBuilder, ivStatus1, isTakeOn)
                            }
                        }
                        // Runs after the high/low check, so a reading at or below
                        // displayFreezeTemp ends in the alert colour even when neither temperature
                        // alarm matched.
                        if (warningParam.isFreezeOn &&
                            panel.displayTemperature <= warningParam.displayFreezeTemp
                        ) {
                            tvStatus1.setTextColor(textColor1)
                            ivStatus1.setColorFilter(textColor1)
                            freezeIcon.visibility = View.VISIBLE
                        } else {
                            freezeIcon.visibility = View.GONE
                        }
                    }
                } else {
                    tvStatus1.text = "--${unit}"
                    tvStatus1.setTextColor(textColor2)
                    applyIconTint(this@HCS596WBHolderBuilder, ivStatus1, isTakeOn)
                }
                val humidityString: String
                //湿度
                if (panel.humidity != -1) {
                    if (warningParam.isHighHumidityOn && panel.humidity >= warningParam.highHumidity
                        ||
                        warningParam.isLowHumidityOn && panel.humidity <= warningParam.lowHumidity
                    ) {
                        tvStatus2.setTextColor(textColor1)
                        ivStatus2.setColorFilter(textColor1)
                    } else {
                        tvStatus2.setTextColor(textColor2)
                        applyIconTint(this@HCS596WBHolderBuilder, ivStatus2, isTakeOn)
                    }
                    // Same display clamp as in the line holder: values over 100 show as "100%".
                    humidityString = if (panel.humidity > 100) {
                        "100%"
                    } else {
                        "${panel.humidity}%"
                    }
                } else {
                    tvStatus2.setTextColor(textColor2)
                    applyIconTint(this@HCS596WBHolderBuilder, ivStatus2, isTakeOn)
                    humidityString = "--%"
                }

                tvStatus2.text = humidityString
            }
        }
    }

    /**
     * viewType 1 builds the grid StatusViewHolder, and any other value builds ValueViewHolder. The
     * layout from getLayoutRes for that viewType must contain the ids the chosen holder looks up,
     * because its non-null view fields are assigned at construction.
     */
    override fun createViewHolder(viewType: Int, inflateItem: (Int) -> View): RecyclerView.ViewHolder {

        val view: View = inflateItem(getLayoutRes(viewType))

        return if (viewType == 1) StatusViewHolder(context, view) else ValueViewHolder(context, view)
    }

    companion object {
        /**
         * Puts an icon in the normal state. A taken-on panel has its tint cleared and shows the
         * icon's own colours; otherwise the icon gets the same grey as disabled text. Views are
         * reused, so without this an earlier alert filter would stay on the icon.
         */
        private fun applyIconTint(builder: HCS596WBHolderBuilder, icon: ImageView, isTakeOn: Boolean) {
            if (isTakeOn) {
                icon.clearColorFilter()
            } else {
                icon.setColorFilter(builder.context.getColor(R.color.color_8d9299))
            }
        }
    }
}
