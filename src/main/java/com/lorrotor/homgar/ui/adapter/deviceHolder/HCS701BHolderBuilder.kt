/*
 * Builds the two row holders for this sensor model in a RecyclerView: view type 1 gets
 * StatusHolder and any other type gets ValueHolder. Both bind methods follow one path: call the
 * base bind, reset icons and visibility, recompute online from isOffline and panel.isTakeOn, read
 * the sub-device's warning parameter into a WarningBean, then colour temperature and humidity red
 * when an enabled threshold is crossed. When panel.bat is 3, only the freeze icon is updated.
 * Otherwise the readings, the unit and the offline or sensor layouts are rebuilt, with gray
 * replacing both red and black while offline.
 */
package com.lorrotor.homgar.ui.adapter.deviceHolder

import adapter.GatewayViewUtilsKt.appendScaled
import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.bean.DevicePanel
import com.lorrotor.homgar.bean.WarningBean
import app.util.ViewUtils.findSubDevice
import app.dialog.MiscUtils.buildHumidityString
import util.SpanFormatter
import text.StringKey
import app.text.TextManager
import java.math.BigDecimal

class HCS701BHolderBuilder(mContext: Context) : SubViewHolderBuilder(mContext) {

  /**
   * Clears the filter when online and grays the icon otherwise. Every non-alert path calls it, so
   * a recycled icon does not keep a red filter set by an earlier bind.
   */
  private fun tintIcon(
    builder: HCS701BHolderBuilder, view: ImageView, online: Boolean
  ) {
    if (online) {
      view.clearColorFilter()
    } else {
      val grayColor = builder.context.getColor(R.color.color_8d9299)
      view.setColorFilter(grayColor)
    }
  }

  override fun createViewHolder(
    viewType: Int, inflate: (Int) -> View
  ): RecyclerView.ViewHolder {
    // Any view type other than 1 falls through to ValueHolder rather than failing.
    if (viewType == 1) {
      return StatusHolder(context, inflate(getLayoutRes(viewType)))
    }
    return ValueHolder(context, inflate(getLayoutRes(viewType)))
  }

  /**
   * Fields are non-null, so the layout from getLayoutRes(1) must contain every id looked up here,
   * or construction throws.
   */
  inner class StatusHolder(mContext: Context, view: View) :
    BaseStatusHolder(mContext, view) {
    val sensorLayout: LinearLayout =
      view.findViewById(R.id.llSensor)
    val statusLayout1: LinearLayout =
      view.findViewById(R.id.llImgStatus1)
    val statusIcon1: ImageView =
      view.findViewById(R.id.ivImgStatus1)
    val statusText1: TextView =
      view.findViewById(R.id.tvImgStatus1)
    val statusLayout2: LinearLayout =
      view.findViewById(R.id.llImgStatus2)
    val statusIcon2: ImageView =
      view.findViewById(R.id.ivImgStatus2)
    val statusText2: TextView =
      view.findViewById(R.id.tvImgStatus2)

    override fun bind(panel: DevicePanel, online: Boolean) {
      super.bind(panel, online)
      statusIcon1.setImageResource(R.mipmap.img_sensor_temp)
      statusIcon2.setImageResource(R.mipmap.img_sensor_humidity)
      // Both slots are forced visible on every bind because holders are recycled.
      statusLayout1.visibility = View.VISIBLE
      statusLayout2.visibility = View.VISIBLE
      // This shadows the online argument, so colours and layouts follow isOffline and
      // panel.isTakeOn, not what the caller passed.
      val online = !isOffline && panel.isTakeOn
      // When no sub-device is found, the warning parameter passed to getWarningBeanByParam stays
      // empty.
      val d = findSubDevice(panel, Business, panel.panelId.mid)
      // With bat equal to 3, only ivFreeze is touched, and only while online. Texts, colours and
      // the low-battery icon keep whatever an earlier bind set.
      if (panel.bat == 3) {
        if (online) {
          var param = ""
          if (d != null) {
            param = d.getSensorDPWarningParam(1) ?: ""
          }
          val warningBean = WarningBean.getWarningBeanByParam(param)
          // 5000: 无温度数据, 32767: HH, -32768: LL
          if (warningBean.isFreezeOn && panel.displayTemperature != 5000f) {
            // HH always hides the freeze icon, and LL always shows it. Other readings compare
            // inclusively with displayFreezeTemp: a threshold of 0 shows the icon at 0 or -1.5 but
            // not at 0.5.
            when (panel.displayTemperature) {
              32767f -> {
                ivFreeze.visibility = View.GONE
              }

              -32768f -> {
                ivFreeze.visibility = View.VISIBLE
              }

              else -> {
                if (panel.displayTemperature <= warningBean.displayFreezeTemp) {
                  ivFreeze.visibility = View.VISIBLE
                } else {
                  ivFreeze.visibility = View.GONE
                }
              }
            }
          } else {
            ivFreeze.visibility = View.GONE
          }
        }
      } else {
        // These are the alert and normal colours. Both become gray below when offline, so an
        // offline reading in alarm is not shown red.
        var red = context.resources.getColor(R.color.color_ff3d32)
        var black = context.resources.getColor(R.color.color_17181a)
        var param = ""
        if (d != null) {
          param = d.getSensorDPWarningParam(1) ?: ""
        }
        val warningBean = WarningBean.getWarningBeanByParam(param)
        if (!online) {
          red = context.resources.getColor(R.color.color_8d9299)
          black = context.resources.getColor(R.color.color_8d9299)
          ivLowBattery.visibility = View.GONE
        } else {
          // The low-battery icon shows only while online and only when bat is 2.
          if (panel.bat == 2) {
            ivLowBattery.visibility = View.VISIBLE
            ivLowBattery.setImageResource(R.mipmap.img_low_battery)
          } else {
            ivLowBattery.visibility = View.GONE
          }
        }
        val home = Business.mHome
        // Celsius is chosen only when a home is loaded and its temperatureUnit is 0. A null home
        // falls back to Fahrenheit.
        val tempUnit =
          if (home != null && home.temperatureUnit == 0) {
            TextManager.getText(StringKey.UNIT_TEMPERATURE_CELSIUS)
          } else {
            TextManager.getText(StringKey.UNIT_TEMPERATURE_FAHRENHEIT)
          }
        val mainDevice = Business.getMainDevice(panel.panelId.mid)
        // The open layout replaces the readings only when offline and the main device is missing
        // or has a non-zero modelCode. An offline device whose main device has modelCode 0 still
        // shows readings, in gray.
        if ((mainDevice == null || mainDevice.modelCode != 0) && !online) {
          llOpen.visibility = View.VISIBLE
          sensorLayout.visibility = View.GONE
        } else {
          llOpen.visibility = View.GONE
          sensorLayout.visibility = View.VISIBLE
        }
        // 5000: 无温度数据, 32767: HH, -32768: LL
        if (panel.displayTemperature != 5000f) {
          when (panel.displayTemperature) {
            32767f -> {
              statusText1.text = "HH"
              if (warningBean.isHighTempOn) {
                statusText1.setTextColor(red)
                statusIcon1.setColorFilter(red)
              } else {
                statusText1.setTextColor(black)
                tintIcon(this@HCS701BHolderBuilder, statusIcon1, online)
              }
            }

            -32768f -> {
              statusText1.text = "LL"
              if (warningBean.isLowTempOn) {
                statusText1.setTextColor(red)
                statusIcon1.setColorFilter(red)
              } else {
                statusText1.setTextColor(black)
                tintIcon(this@HCS701BHolderBuilder, statusIcon1, online)
              }
              // Freeze overrides the low-temperature colour for LL: with freeze on, the text turns
              // red even when low-temperature alerts are off.
              if (warningBean.isFreezeOn) {
                statusText1.setTextColor(red)
                statusIcon1.setColorFilter(red)
                ivFreeze.visibility = View.VISIBLE
              } else {
                ivFreeze.visibility = View.GONE
              }
            }

            else -> {
              statusText1.text = appendScaled(
                panel.displayTemperature.toBigDecimal(), 1, 4, StringBuilder(), tempUnit
              )
              // Both checks are inclusive, so a reading equal to a threshold is an alert. The high
              // check is tested first.
              if (warningBean.isHighTempOn && panel.displayTemperature >= warningBean.displayHighTemp) {
                statusText1.setTextColor(red)
                statusIcon1.setColorFilter(red)
              } else if (warningBean.isLowTempOn && panel.displayTemperature <= warningBean.displayLowTemp) {
                statusText1.setTextColor(red)
                statusIcon1.setColorFilter(red)
              } else {
                statusText1.setTextColor(black)
                tintIcon(this@HCS701BHolderBuilder, statusIcon1, online)
              }
              // Because this runs after the high/low check, it can turn red a reading that check
              // left black. Example: 1.0 with a freeze threshold of 2 and low alerts off.
              if (warningBean.isFreezeOn && panel.displayTemperature <= warningBean.displayFreezeTemp) {
                statusText1.setTextColor(red)
                statusIcon1.setColorFilter(red)
                ivFreeze.visibility = View.VISIBLE
              } else {
                ivFreeze.visibility = View.GONE
              }
            }
          }
        } else {
          // With no data, the text shows a placeholder plus the unit in the normal colour, and
          // ivFreeze is not changed in this branch.
          statusText1.text = "--$tempUnit"
          statusText1.setTextColor(black)
          tintIcon(this@HCS701BHolderBuilder, statusIcon1, online)
        }
        // Colours are set as a side effect inside the expression, and the last value of the taken
        // branch becomes the text.
        statusText2.text =
          if (panel.humidity != -1) {
            // && binds tighter than ||, so this reads as (high alerts on and humidity at or above
            // highHumidity) or (low alerts on and humidity at or below lowHumidity).
            if (warningBean.isHighHumidityOn && panel.humidity >= warningBean.highHumidity || warningBean.isLowHumidityOn && panel.humidity <= warningBean.lowHumidity) {
              statusText2.setTextColor(red)
              statusIcon2.setColorFilter(red)
            } else {
              statusText2.setTextColor(black)
              tintIcon(this@HCS701BHolderBuilder, statusIcon2, online)
            }
            // Readings above 100 display as 100%, but the colour check above used the raw value.
            if (panel.humidity > 100) {
              "100%"
            } else {
              buildHumidityString(panel, StringBuilder(), '%')
            }
          } else {
            // A humidity of -1 shows "--%" in the normal colour.
            statusText2.setTextColor(black)
            tintIcon(this@HCS701BHolderBuilder, statusIcon2, online)
            "--%"
          }
      }
    }
  }

  /**
   * Binds the value-style row with the same rules as StatusHolder, with four differences. Offline
   * swaps llSensor for tvOffline, freeze alerts also show llAbnormal, the low-battery icon is left
   * alone, and texts are built with SpanFormatter.
   */
  inner class ValueHolder(mContext: Context, view: View) :
    BaseTextValueHolder(mContext, view) {
    val valueLayout1: LinearLayout =
      view.findViewById(R.id.llImgValue1)
    val valueText1: TextView =
      view.findViewById(R.id.tvImgValue1)
    val valueIcon1: ImageView =
      view.findViewById(R.id.ivImgValue1)
    val valueLayout2: LinearLayout =
      view.findViewById(R.id.llImgValue2)
    val valueText2: TextView =
      view.findViewById(R.id.tvImgValue2)
    val valueIcon2: ImageView =
      view.findViewById(R.id.ivImgValue2)
    val line: View = view.findViewById(R.id.divider3)

    override fun bind(panel: DevicePanel, online: Boolean) {
      super.bind(panel, online)
      valueIcon1.setImageResource(R.mipmap.img_sensor_temp_32)
      valueIcon2.setImageResource(R.mipmap.img_sensor_humidity_32)
      valueLayout1.visibility = View.VISIBLE
      valueLayout2.visibility = View.VISIBLE
      // The divider is reset to visible on every bind along with both slots.
      line.visibility = View.VISIBLE
      // As in StatusHolder, this shadows the argument: visuals follow isOffline and panel.isTakeOn.
      val online = !isOffline && panel.isTakeOn
      val d = findSubDevice(panel, Business, panel.panelId.mid)
      if (panel.bat == 3) {
        if (online) {
          var param = ""
          if (d != null) {
            param = d.getSensorDPWarningParam(1) ?: ""
          }
          val warningBean = WarningBean.getWarningBeanByParam(param)
          // 5000: 无温度数据, 32767: HH, -32768: LL
          if (warningBean.isFreezeOn && panel.displayTemperature != 5000f) {
            when (panel.displayTemperature) {
              32767f -> {
                ivFreeze.visibility = View.GONE
              }

              -32768f -> {
                ivFreeze.visibility = View.VISIBLE
              }

              else -> {
                if (panel.displayTemperature <= warningBean.displayFreezeTemp) {
                  ivFreeze.visibility = View.VISIBLE
                } else {
                  ivFreeze.visibility = View.GONE
                }
              }
            }
          } else {
            ivFreeze.visibility = View.GONE
          }
        }
      } else {
        var red = context.resources.getColor(R.color.color_ff3d32)
        var black = context.resources.getColor(R.color.color_17181a)
        var param = ""
        if (d != null) {
          param = d.getSensorDPWarningParam(1) ?: ""
        }
        val warningBean = WarningBean.getWarningBeanByParam(param)
        // Unlike StatusHolder, going offline here does not hide the low-battery icon.
        if (!online) {
          red = context.resources.getColor(R.color.color_8d9299)
          black = context.resources.getColor(R.color.color_8d9299)
        }

        val mainDevice = Business.getMainDevice(panel.panelId.mid)
        if ((mainDevice == null || mainDevice.modelCode != 0) && !online) {
          tvOffline.visibility = View.VISIBLE
          llSensor.visibility = View.GONE
        } else {
          tvOffline.visibility = View.GONE
          llSensor.visibility = View.VISIBLE
        }

        val home = Business.mHome
        val tempUnit =
          if (home != null && home.temperatureUnit == 0) {
            TextManager.getText(StringKey.UNIT_TEMPERATURE_CELSIUS)
          } else {
            TextManager.getText(StringKey.UNIT_TEMPERATURE_FAHRENHEIT)
          }
        if (panel.displayTemperature != 5000f) {
          when (panel.displayTemperature) {
            32767f -> {
              valueText1.text = "HH"
              if (warningBean.isHighTempOn) {
                valueText1.setTextColor(red)
                valueIcon1.setColorFilter(red)
              } else {
                valueText1.setTextColor(black)
                tintIcon(this@HCS701BHolderBuilder, valueIcon1, online)
              }
            }

            -32768f -> {
              valueText1.text = "LL"
              if (warningBean.isLowTempOn) {
                valueText1.setTextColor(red)
                valueIcon1.setColorFilter(red)
              } else {
                valueText1.setTextColor(black)
                tintIcon(this@HCS701BHolderBuilder, valueIcon1, online)
              }
              if (warningBean.isFreezeOn) {
                valueText1.setTextColor(red)
                valueIcon1.setColorFilter(red)
                // llAbnormal is only ever made visible, here and in the freeze branch below; this
                // bind never hides it.
                llAbnormal.visibility = View.VISIBLE
                ivFreeze.visibility = View.VISIBLE
              } else {
                ivFreeze.visibility = View.GONE
              }
            }

            else -> {
              // The float goes through toString first, so BigDecimal gets the shown decimal rather
              // than the binary value. setScale(1, 4) then rounds half-up to one place, so 21.25
              // becomes 21.3 before being passed with the unit to SpanFormatter.format.
              valueText1.text = SpanFormatter.format(
                BigDecimal(
                  panel.displayTemperature.toString()
                ).setScale(1, 4).toString(), tempUnit
              )
              if (warningBean.isHighTempOn && panel.displayTemperature >= warningBean.displayHighTemp) {
                valueText1.setTextColor(red)
                valueIcon1.setColorFilter(red)
              } else if (warningBean.isLowTempOn && panel.displayTemperature <= warningBean.displayLowTemp) {
                valueText1.setTextColor(red)
                valueIcon1.setColorFilter(red)
              } else {
                valueText1.setTextColor(black)
                tintIcon(this@HCS701BHolderBuilder, valueIcon1, online)
              }
              if (warningBean.isFreezeOn && panel.displayTemperature <= warningBean.displayFreezeTemp) {
                valueText1.setTextColor(red)
                valueIcon1.setColorFilter(red)
                llAbnormal.visibility = View.VISIBLE
                ivFreeze.visibility = View.VISIBLE
              } else {
                ivFreeze.visibility = View.GONE
              }
            }
          }
        } else {
          valueText1.text = SpanFormatter.format("--", tempUnit)
          valueText1.setTextColor(black)
          tintIcon(this@HCS701BHolderBuilder, valueIcon1, online)
        }
        valueText2.text =
          if (panel.humidity != -1) {
            if (warningBean.isHighHumidityOn && panel.humidity >= warningBean.highHumidity || warningBean.isLowHumidityOn && panel.humidity <= warningBean.lowHumidity) {
              valueText2.setTextColor(red)
              valueIcon2.setColorFilter(red)
            } else {
              valueText2.setTextColor(black)
              tintIcon(this@HCS701BHolderBuilder, valueIcon2, online)
            }

            // Values above 100 are capped: 104 shows as 100, while the colour check above still
            // compared 104.
            val n = if (panel.humidity > 100) "100" else panel.humidity.toString()
            SpanFormatter.format(n, "%")
          } else {
            valueText2.setTextColor(black)
            tintIcon(this@HCS701BHolderBuilder, valueIcon2, online)
            SpanFormatter.format("--", "%")
          }
      }
    }
  }
}
