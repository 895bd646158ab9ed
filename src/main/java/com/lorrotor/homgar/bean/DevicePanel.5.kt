package com.lorrotor.homgar.bean

import android.os.Parcelable
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.constant.ProductModel
import java.math.BigDecimal
import java.nio.ByteBuffer
import java.nio.ByteOrder

class DevicePanel() : Parcelable {

    // 公开方法
    /**
     * 获取最小温度
     */
    fun getMinTemperature(): Float {
        // 5000f is the value returned whenever no minimum temperature is available.
        if (isReturnDefault) {
            return 5000f
        }
        return try {
            if (isDpStatus) {
                val minTem = getDpDeviceStatus(DpStatusCode.MAX_TEM, 0)
                // At least five bytes are required, although only bytes 1 and 2 are read.
                if (minTem?.typeValue?.size ?: 0 < 5) return 5000f

                // 小端序解析最小温度
                val bytes = ByteArray(2)
                System.arraycopy(minTem?.typeValue!!, 1, bytes, 0, 2)

                // Padding the two bytes to eight lets getLong read them as an unsigned
                // little-endian value from 0 to 65535. For example, bytes 0x2C, 0x01 give 300.
                val buffer = ByteBuffer.wrap(bytes.copyOf(8))
                buffer.order(ByteOrder.LITTLE_ENDIAN)

                var minTemValue = buffer.long.toFloat()
                // Reinterprets the unsigned value as signed 16-bit, so 65535 becomes -1.
                if (minTemValue > 32767) minTemValue -= 65536


                when (minTemValue) {
                    // 32767 and -32768 are passed back unchanged as markers, and 32766 maps to the
                    // 5000f default. These checks run on the raw value, before any unit
                    // conversion.
                    32767f, -32768f -> minTemValue
                    32766f -> 5000f
                    else -> {
                        if (Business.mHome?.temperatureUnit == 1) {
                            // With temperatureUnit 1 the raw value is tenths of a degree.
                            // Otherwise it is converted from tenths of Fahrenheit, so 770 gives
                            // (77 - 32) / 1.8 = 25.
                            minTemValue / 10f
                        } else {
                            (minTemValue / 10 - 32) / 1.8f
                        }
                    }
                }
            } else {
                // The text form is split by ';' into segments. The second segment holds
                // comma-separated fields such as "x(a/b)", and the value used is b.
                val devicePs = statusParam.split(";")
                val childPs = devicePs[1].split(",")

                if (childPs.isEmpty()) return 5000f

                val minTemInfo = childPs[0]
                if (!minTemInfo.contains("(")) return 5000f

                // 提取最小温度单位数值
                val minTemMatcher = minTemInfo.substring(
                    minTemInfo.indexOf("(") + 1,
                    minTemInfo.indexOf(")")
                ).split("/")
                if (minTemMatcher.size <= 1) return 5000f
                when (minTemMatcher[1].toFloat()) {
                    32767f, -32768f -> return minTemMatcher[1].toFloat()
                    32766f -> return 5000f
                }
                val temperature = if (Business.mHome?.temperatureUnit == 1) {
                    minTemMatcher[1].toFloat()
                } else {
                    minTemMatcher[1].toFloat() / 10 - 32
                }

                // This finishes the conversion started above: unit 1 gives raw / 10, and any other
                // unit gives (raw / 10 - 32) / 1.8.
                temperature / (if (Business.mHome?.temperatureUnit == 1) 10f else 1.8f)
            }
        } catch (e: Exception) {
            5000f
        }
    }

    /**
     * 获取最小湿度
     */
    fun getMinHumidity(): Int {
        if (statusParam.isEmpty()) return -1
        return try {
            if (isDpStatus) {
                val minRh = getDpDeviceStatus(DpStatusCode.MAX_RH, 0)
                if (minRh?.typeValue?.size ?: 0 < 3) {
                    return -1
                }
                // 解析最小湿度
                val humidity = 0xFF and minRh?.typeValue!![1].toInt()
                if (humidity == 0xFF) -1 else humidity
            } else {
                val devicePs = statusParam.split(";")
                val childPs = devicePs[1].split(",")

                if (childPs.size < 2) return -1

                val minHumidityInfo = childPs[1]
                if (!minHumidityInfo.contains("(")) return -1

                // 提取最小湿度单位数值
                val minHumidityMatcher = minHumidityInfo.substring(
                    minHumidityInfo.indexOf("(") + 1,
                    minHumidityInfo.indexOf(")")
                ).split("/")
                if (minHumidityMatcher.size <= 1) return -1

                val humidity = minHumidityMatcher[1].toInt()
                if (humidity == 0xff) -1 else humidity

            }
        } catch (e: Exception) {
            -1
        }
    }

    /**
     * 获取最小CO2浓度
     */
    fun getMinCo2Concentration(): Int {
        if (statusParam.isEmpty()) return -1
        return try {
            if (isDpStatus) {
                val minCo2 = getDpDeviceStatus(DpStatusCode.MAX_CO2, port)
                if (minCo2?.typeValue?.size ?: 0 < 5) return -1


                // 小端序解析最小CO2浓度
                val bytes = ByteArray(2)
                System.arraycopy(minCo2?.typeValue!!, 1, bytes, 0, 2)

                val buffer = ByteBuffer.wrap(bytes.copyOf(8))
                buffer.order(ByteOrder.LITTLE_ENDIAN)

                // The value is masked to 16 bits, and 0xFFFF is read as "no reading".
                val co2 = buffer.long.toInt() and 0xFFFF
                if (co2 == 0xFFFF) -1 else co2
            } else {
                if (!statusParam.contains("C=")) return -1

                // 提取最小CO2浓度单位数值
                val co2ValueInfo = statusParam.substring(statusParam.indexOf("C=")).replace("C=", "")
                val co2Value = if (co2ValueInfo.contains(','))
                        co2ValueInfo.substring(0, co2ValueInfo.indexOf(','))
                    else co2ValueInfo
                if (!co2Value.contains("(")) return -1
                val co2ValueMatcher = co2Value.substring(
                    co2Value.indexOf("(") + 1,
                    co2Value.indexOf(")")
                ).split("/")
                if (co2ValueMatcher.size <= 1) return -1

                val co2 = co2ValueMatcher[1].toInt()
                if (co2 == 0xFFFF) -1 else co2
            }
        } catch (e: Exception) {
            -1
        }
    }

    /**
     * 获取子设备电量
     */
    fun getOtherPortBat(portIndex : Int): Int {
        if (isReturnDefault) return 0
        return try {
            if (isDpStatus) {
                val battery = getDpDeviceStatus(DpStatusCode.BAT, portIndex)?.typeValue
                if (battery?.size ?: 0 < 2) {
                    return 0
                }
                val bytes = ByteArray(1)
                // Byte 1 is read through 8-byte little-endian padding, so the level is unsigned,
                // from 0 to 255.
                System.arraycopy(battery!!, 1, bytes, 0, 1)
                val paddedArray = ByteArray(8)
                System.arraycopy(bytes, 0, paddedArray, 0, bytes.size)
                val buffer = ByteBuffer.wrap(paddedArray)
                buffer.order(ByteOrder.LITTLE_ENDIAN);
                return buffer.long.toInt()
            } else {
                when {
                    // The battery sits at field 1 or field 2 of the first segment, depending on
                    // the product model.
                    ProductModel.isBatteryAtSecondField(pCode) -> statusParam.split(";")[0].split(",").let {
                        if (it.size >= 2) it[1].toInt() else 0
                    }
                    else -> statusParam.split(";")[0].split(",").let {
                        if (it.size >= 3) it[2].toInt() else 0
                    }
                }
            }
        } catch (e: Exception) {
            0
        }
    }

    /**
     * 获取小时降雨量
     */
    fun getOneHourRainfall(): Float {
        if (statusParam.isEmpty()) return 0f
        return try {
            if (isDpStatus) {
                val rainfall = getDpDeviceStatus(DpStatusCode.HOUR_RAIN, port)
                if (rainfall?.typeValue?.size ?: 0 < 3) return 0f
                // 小端序解析小时降雨量
                val rainfallBytes = ByteArray(2)
                System.arraycopy(rainfall?.typeValue!!, 1, rainfallBytes, 0, 2)

                val buffer = ByteBuffer.wrap(rainfallBytes.copyOf(8))
                buffer.order(ByteOrder.LITTLE_ENDIAN)
                if (Business.mHome==null
                    || Business.mHome?.lengthUnit != 0
                ) {
                    // Rounding mode 4 is ROUND_HALF_UP. The raw value is tenths of a millimetre,
                    // and it is shown in inches unless lengthUnit is 0. A missing home also gives
                    // inches. For example, raw 254 is 25.4 mm, which gives 1.000.
                    BigDecimal((buffer.long / 10f)  / 2.54f / 10.0).setScale(3, 4)
                        .toFloat()
                } else {
                    buffer.long / 10f
                }
            } else {
                if (!statusParam.contains("R=")) return 0f

                // 提取小时降雨量数值
                val hourRainfallValue = statusParam.substring(statusParam.indexOf("R=")).replace("R=", "")
                val hourRainfall = if (hourRainfallValue.contains(','))
                        hourRainfallValue.substring(0, hourRainfallValue.indexOf(','))
                    else hourRainfallValue
                if (!hourRainfall.contains("(")) return 0f
                val hourRainfallMatcher = hourRainfall.substring(
                    hourRainfall.indexOf("(") + 1,
                    hourRainfall.indexOf(")")
                ).split("/")
                if (hourRainfallMatcher.isEmpty()) return 0f
                val lengthF = if (Business.mHome==null
                    || Business.mHome?.lengthUnit != 0
                ) {
                    // Hourly rainfall uses the first value inside the parentheses.
                    BigDecimal((hourRainfallMatcher[0].toInt() / 10f)  / 2.54f / 10.0).setScale(3, 4)
                        .toFloat()
                } else {
                    hourRainfallMatcher[0].toInt() / 10f
                }
                lengthF
            }
        } catch (e: Exception) {
            0f
        }
    }

    /**
     * 获取日降雨量
     */
    fun getOneDayRainfall(): Float {
        if (statusParam.isEmpty()) return 0f
        return try {
            if (isDpStatus) {
                val dayRainFall = getDpDeviceStatus(DpStatusCode.DAY_RAIN, port)
                if (dayRainFall?.typeValue?.size ?: 0 < 3) return 0f
                // 小端序解析日降雨量
                val rainfallBytes = ByteArray(2)
                System.arraycopy(dayRainFall?.typeValue!!, 1, rainfallBytes, 0, 2)

                val buffer = ByteBuffer.wrap(rainfallBytes.copyOf(8))
                buffer.order(ByteOrder.LITTLE_ENDIAN)

                if (Business.mHome==null
                    || Business.mHome?.lengthUnit != 0
                ) {
                    val dayRanNum = BigDecimal((buffer.long / 10f)  / 2.54f / 10.0)
                        .setScale(3, BigDecimal.ROUND_HALF_UP).toFloat()
                    dayRanNum
                } else {
                    buffer.long / 10f
                }
            } else {
                if (!statusParam.contains("R=")) return 0f

                // 提取日降雨量数值
                val dayRainfallValue = statusParam.substring(statusParam.indexOf("R=")).replace("R=", "")
                val dayRainfall = if (dayRainfallValue.contains(','))
                    dayRainfallValue.substring(0, dayRainfallValue.indexOf(','))
                else dayRainfallValue
                if (!dayRainfall.contains("(")) return 0f
                val dayRainfallMatcher = dayRainfall.substring(
                    dayRainfall.indexOf("(") + 1,
                    dayRainfall.indexOf(")")
                ).split("/")
                if (dayRainfallMatcher.size <= 1) return 0f


                if (Business.mHome==null
                    || Business.mHome?.lengthUnit != 0) {
                    // Daily rainfall uses the second value inside the parentheses.
                    BigDecimal((dayRainfallMatcher[1].toInt() / 10f)  / 2.54f / 10.0).setScale(3, 4)
                        .toFloat()
                } else {
                    dayRainfallMatcher[1].toInt() / 10f
                }
            }
        } catch (e: Exception) {
            0f
        }
    }

    /**
     * 获取月电量
     */
    fun getMonthlyKWh(): Float {
        if (statusParam.isEmpty()) return 0f
        return try {
            val statusPs = statusParam.split(";")
            val childPs = statusPs[1].split(",")
            if (childPs.size <= 7) return 0f
            val kh = childPs[7].toFloat()
            // Raw 0 and 1 both count as no data. Other values are hundredths, and toInt truncates
            // first, so 1234 gives 12.34.
            val monthKwh = if (kh == 1f || kh == 0f) 0f
            else {
                kh.toInt() / 100f
            }
            monthKwh

        } catch (e: Exception) {
            e.printStackTrace()
            0f
        }
    }

    /**
     * 获取月功率费率
     */
    fun getMonthlyPowerRate(): Float {
        if (statusParam.isEmpty()) return 0f
        return try {
            val statusPs = statusParam.split(";")
            val childPs = statusPs[1].split(",")
            if (childPs.size <= 8) return 0f
            val pw = childPs[8].toFloat()
            if (pw == 1f || pw == 0f) 0f
            else {
                // Uses the same encoding as the monthly kWh value: 0 and 1 mean none, and anything
                // else is divided by 100.
                pw.toInt() / 100f
            }
        } catch (e: Exception) {
            e.printStackTrace()
            0f
        }
    }

    /**
     * The id is built as mid for the panel itself and mid#sid for a sub-device. A sub-device with
     * more than one port gets mid#sid#port. A missing sub-device counts as a single port.
     */
    fun getNewId(): String {
        val panelId = panelId
        val panelMid = panelId.mid
        val panelSub =  Business.getSubDevice(panelMid, addr)
        var newPanelId = panelMid
        if (addr != 0) {
            if ((panelSub?.portNumber ?: 1) > 1) {
                newPanelId = "$panelMid#${panelSub?.sid}#${port}"
            } else {
                newPanelId = "$panelMid#${panelSub?.sid}"
            }
        }
        return newPanelId
    }

    fun getNextFlushing(): Int {
        if (statusParam.isEmpty()) return 0
        return try {
            val devices = statusParam.split(";")
            val devices1 = devices[1]
            val child = devices1.split(",")
            if (child.isEmpty()) {
                 0
            } else {
                val nextFlushing = child[8]
                // A one-character field is returned as 0. If there is no field 8, the exception is
                // caught and 0 is returned.
                if (nextFlushing.length <= 1) { return 0 }
                nextFlushing.toInt()
            }
        } catch (e : Exception) {
            0
        }
    }


}
