/*
 * Builds the two row views for a soil sensor panel: createViewHolder returns a StatusImageHolder
 * for view type 1 and a ValueImageHolder for any other type, each inflated from the layout
 * getLayoutRes gives for that type. Both holders split their work the same way. bind first lets
 * the base class bind, then picks which of three icon-and-text slots are visible from the panel's
 * product and model codes and sets their icons. updateExtra writes humidity, temperature and
 * illuminance text into those slots. The holders share the same value rules and differ in layout
 * ids, icon sizes, and in ValueImageHolder passing each value and its unit through format.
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
import com.lorrotor.homgar.constant.ProductModel

import java.math.BigDecimal

import text.StringKey
import app.text.TextManager

/**
 * Soil sensor holder builder.
 *
 * Shows humidity, temperature and illuminance:
 * - product P: humidity and temperature
 * - models R and S: humidity only
 * - other models: humidity, temperature and illuminance (LX)
 */
class HCS021FRFHolderBuilder(mContext: Context) : SubViewHolderBuilder(mContext) {

    override fun createViewHolder(viewType: Int, createView: (Int) -> View): RecyclerView.ViewHolder {
        return if (viewType == 1) {
            StatusImageHolder(mContext, createView(getLayoutRes(viewType)))
        } else {
            ValueImageHolder(mContext, createView(getLayoutRes(viewType)))
        }
    }

    /**
     * Slot 1 holds humidity, slot 2 temperature and slot 3 illuminance. All nine views are looked
     * up once at construction, so the view type 1 layout needs every one of these ids, or
     * assigning to the non-null properties throws.
     */
    inner class StatusImageHolder(mContext: Context, view: View) : BaseStatusHolder(mContext, view) {
        val statusLayout1: LinearLayout = view.findViewById(R.id.llImgStatus1)
        val statusIcon1: ImageView = view.findViewById(R.id.ivImgStatus1)
        val statusText1: TextView = view.findViewById(R.id.tvImgStatus1)

        val statusLayout2: LinearLayout = view.findViewById(R.id.llImgStatus2)
        val statusIcon2: ImageView = view.findViewById(R.id.ivImgStatus2)
        val statusText2: TextView = view.findViewById(R.id.tvImgStatus2)

        val statusLayout3: LinearLayout = view.findViewById(R.id.llImgStatus3)
        val statusIcon3: ImageView = view.findViewById(R.id.ivImgStatus3)
        val statusText3: TextView = view.findViewById(R.id.tvImgStatus3)

        override fun bind(panel: DevicePanel, isFirst: Boolean) {
            super.bind(panel, isFirst)

            // Show/hide layouts based on model
            if (panel.pCode == ProductModel.P.pCode) {
                // Humidity and temperature
                statusLayout2.setVisibility(View.VISIBLE)
                statusLayout3.setVisibility(View.GONE)
            } else if (panel.modelCode == ProductModel.R.modelCode ||
                       panel.modelCode == ProductModel.S.modelCode) {
                // Humidity only
                statusLayout2.setVisibility(View.GONE)
                statusLayout3.setVisibility(View.GONE)
            } else {
                // Humidity, temperature and illuminance
                statusLayout2.setVisibility(View.VISIBLE)
                statusLayout3.setVisibility(View.VISIBLE)
            }

            // Set images
            statusIcon1.setImageResource(R.mipmap.img_soil_sensor_humidity)
            statusIcon2.setImageResource(R.mipmap.img_sensor_temp)
            statusIcon3.setImageResource(R.mipmap.img_sool_sebsir_light)

            statusLayout1.setVisibility(View.VISIBLE)
        }

        override fun updateExtra(panel: DevicePanel) {
            // On every update, whatever the readings, the inherited llOpen row is hidden and
            // llSensor is shown.
            llOpen.setVisibility(View.GONE)
            llSensor.setVisibility(View.VISIBLE)

            // Temperature
            if (panel.displayTemperature != 5000.0f) {
                if (panel.displayTemperature == 32767.0f) {
                    statusText2.setText("HH")
                } else if (panel.displayTemperature == -32768.0f) {
                    statusText2.setText("LL")
                } else {
                    // Check temperature unit from Home
                    val temperatureUnit: String
                    // The float goes through toString before BigDecimal, so rounding works on its
                    // short decimal text. For example, 23.45f becomes "23.45", and setScale(1, 4)
                    // gives "23.5" because rounding mode 4 is half up; the unit text follows with
                    // no space.
                    val currentHome = Business.mHome
                    // Celsius is chosen only when a home is loaded and its temperatureUnit is 0. A
                    // missing home or any other value gives Fahrenheit. Only the suffix changes;
                    // displayTemperature is shown as stored, with no conversion.
                    if (currentHome != null && currentHome.temperatureUnit == 0) {
                        temperatureUnit = TextManager.TextLookup.getText(StringKey.UNIT_TEMPERATURE_CELSIUS)
                    } else {
                        temperatureUnit = TextManager.TextLookup.getText(StringKey.UNIT_TEMPERATURE_FAHRENHEIT)
                    }

                    // Temperature rounded half up to one decimal place
                    statusText2.setText(
                        "${BigDecimal(panel.displayTemperature.toString()).setScale(1, 4)}$temperatureUnit"
                    )
                }
            } else {
                statusText2.setText(TextManager.TextLookup.getText(StringKey.DEVICE_BAT_NONE))
            }

            // Humidity
            statusText1.setText(
                if (panel.humidity != -1) {
                    // A value of -1 shows the no-value text. Readings above 100 are clamped, so
                    // 130 shows "100%", and any other value is printed as is with a "%" suffix.
                    if (panel.humidity > 100) {
                        "100%"
                    } else {
                        "${panel.humidity}%"
                    }
                } else {
                    TextManager.TextLookup.getText(StringKey.DEVICE_BAT_NONE)
                }
            )

            // Light/Illuminance (Lux)
            statusText3.setText(
                if (panel.illuminance == -1) {
                    // Only -1 counts as missing. Any other value, including 0, is printed with an
                    // "LX" suffix, so 850 shows "850LX".
                    TextManager.TextLookup.getText(StringKey.DEVICE_BAT_NONE)
                } else {
                    "${panel.illuminance}LX"
                }
            )
        }
    }

    /**
     * Uses the same three slots as StatusImageHolder, but with the value-layout ids and the
     * 32-suffixed icons. It adds divider3, which is shown or hidden together with slot 2, and
     * divider4, which follows slot 3.
     */
    inner class ValueImageHolder(mContext: Context, view: View) : BaseTextValueHolder(mContext, view) {
        val valueLayout1: LinearLayout = view.findViewById(R.id.llImgValue1)
        val valueText1: TextView = view.findViewById(R.id.tvImgValue1)
        val valueIcon1: ImageView = view.findViewById(R.id.ivImgValue1)

        val valueLayout2: LinearLayout = view.findViewById(R.id.llImgValue2)
        val valueText2: TextView = view.findViewById(R.id.tvImgValue2)
        val valueIcon2: ImageView = view.findViewById(R.id.ivImgValue2)

        val valueLayout3: LinearLayout = view.findViewById(R.id.llImgValue3)
        val valueText3: TextView = view.findViewById(R.id.tvImgValue3)
        val valueIcon3: ImageView = view.findViewById(R.id.ivImgValue3)

        val divider3: View = view.findViewById(R.id.divider3)
        val divider4: View = view.findViewById(R.id.divider4)

        override fun bind(panel: DevicePanel, isFirst: Boolean) {
            super.bind(panel, isFirst)

            // Show/hide layouts based on model
            if (panel.pCode == ProductModel.P.pCode) {
                // Humidity and temperature
                valueLayout2.setVisibility(View.VISIBLE)
                valueLayout3.setVisibility(View.GONE)
                // Each divider is set in every branch alongside its slot, so no divider stays
                // visible next to a hidden slot after the view is reused.
                divider3.setVisibility(View.VISIBLE)
                divider4.setVisibility(View.GONE)
            } else if (panel.modelCode == ProductModel.R.modelCode ||
                       panel.modelCode == ProductModel.S.modelCode) {
                // Humidity only
                valueLayout2.setVisibility(View.GONE)
                valueLayout3.setVisibility(View.GONE)
                divider3.setVisibility(View.GONE)
                divider4.setVisibility(View.GONE)
            } else {
                // Humidity, temperature and illuminance
                valueLayout2.setVisibility(View.VISIBLE)
                valueLayout3.setVisibility(View.VISIBLE)
                divider3.setVisibility(View.VISIBLE)
                divider4.setVisibility(View.VISIBLE)
            }

            // Set images
            valueIcon1.setImageResource(R.mipmap.img_soil_sensor_humidity_32)
            valueIcon2.setImageResource(R.mipmap.img_sensor_temp_32)
            valueIcon3.setImageResource(R.mipmap.img_sool_sebsir_light_32)

            valueLayout1.setVisibility(View.VISIBLE)
        }

        override fun updateExtra(panel: DevicePanel) {
            // The inherited warning and offline labels are hidden on every update, whatever the
            // panel state, and the sensor row is shown.
            tvWarning.setVisibility(View.GONE)
            tvOffline.setVisibility(View.GONE)
            llSensor.setVisibility(View.VISIBLE)

            // Humidity
            valueText1.setText(
                if (panel.humidity != -1) {
                    // Follows the status holder's humidity rules, but the value and its unit go to
                    // format as separate arguments. The no-value case passes an empty unit.
                    if (panel.humidity > 100) {
                        format("100", "%")
                    } else {
                        format(panel.humidity.toString(), "%")
                    }
                } else {
                    format(
                        TextManager.TextLookup.getText(StringKey.DEVICE_BAT_NONE),
                        ""
                    )
                }
            )

            // Temperature
            if (panel.displayTemperature != 5000.0f) {
                // The "HH" and "LL" cases pass an empty unit to format. The 5000.0f case further
                // down sets the no-value text directly, without format.
                if (panel.displayTemperature == 32767.0f) {
                    valueText2.setText(format("HH", ""))
                } else if (panel.displayTemperature == -32768.0f) {
                    valueText2.setText(format("LL", ""))
                } else {
                    val temperatureUnit: String
                    // The unit choice repeats the status holder: Celsius only for a loaded home
                    // whose temperatureUnit is 0, and Fahrenheit otherwise.
                    val currentHome = Business.mHome
                    if (currentHome != null && currentHome.temperatureUnit == 0) {
                        temperatureUnit = TextManager.TextLookup.getText(StringKey.UNIT_TEMPERATURE_CELSIUS)
                    } else {
                        temperatureUnit = TextManager.TextLookup.getText(StringKey.UNIT_TEMPERATURE_FAHRENHEIT)
                    }

                    // The value is rounded half up to one decimal from the float's string form, so
                    // -4.05f gives "-4.1", and the unit is passed to format separately.
                    valueText2.setText(
                        format(
                            BigDecimal(panel.displayTemperature.toString())
                                .setScale(1, 4)
                                .toString(),
                            temperatureUnit
                        )
                    )
                }
            } else {
                valueText2.setText(TextManager.TextLookup.getText(StringKey.DEVICE_BAT_NONE))
            }

            // Light/Illuminance (Lux)
            valueText3.setText(
                if (panel.illuminance == -1) {
                    format(
                        TextManager.TextLookup.getText(StringKey.DEVICE_BAT_NONE),
                        ""
                    )
                } else {
                    // Any value other than -1, including 0, is passed with the "LX" unit.
                    format(panel.illuminance.toString(), "LX")
                }
            )
        }
    }
}
