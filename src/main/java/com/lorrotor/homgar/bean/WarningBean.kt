/*
 * Holds six alert switches with their thresholds and converts them to and from a hex string. The
 * string is one flag byte, then a little-endian 16-bit word in tenths for each enabled
 * temperature, then one byte for each enabled humidity or wind limit. warningParam builds the
 * string and getWarningBeanByParam reads it back in the same field order, so the two must change
 * together. The set methods convert Celsius to Fahrenheit when given unit 0, and the display
 * getters convert back when the home's temperatureUnit is 0. Beans move between Android components
 * as Parcelables.
 */
package com.lorrotor.homgar.bean

import android.os.Parcel
import android.os.Parcelable

import app.text.Logger

import com.lorrotor.homgar.api.Business

import java.math.BigDecimal

/**
 * Constructor parameter order is the order CREATOR reads the parcel. A decoded bean keeps these
 * defaults for any threshold whose flag is off, and getWarningBeanByParam returns them unchanged
 * on short or unparsable input.
 */
data class WarningBean(
    var isHighTempOn: Boolean = false,
    var isLowTempOn: Boolean = false,
    var isHighHumidityOn: Boolean = false,
    var isLowHumidityOn: Boolean = false,
    var isFreezeOn: Boolean = false,
    var isWindOn: Boolean = false,
    private var highTemp: Float = 86f,
    private var lowTemp: Float = 50f,
    private var freezeTemp: Float = 37.2f,
    var highHumidity: Float = 80f,
    var lowHumidity: Float = 30f,
    var wind: Float = 100f,
) : Parcelable {

    fun getHighTemp(): Float {
        return highTemp
    }

    fun getLowTemp(): Float {
        return lowTemp
    }

    fun getFreezeTemp(): Float {
        return freezeTemp
    }

    val warningParam: String get() {
        // Bit layout of the flag byte: high temp, low temp, freeze, high humidity, low humidity,
        // wind, from the lowest bit up.
        var param = 0
        if (isHighTempOn) param += 0x01
        if (isLowTempOn) param += 0x02
        if (isFreezeOn) param += 0x04
        if (isHighHumidityOn) param += 0x08
        if (isLowHumidityOn) param += 0x10
        if (isWindOn) param += 0x20
        // The flag byte is kept to two hex digits. With high temp and wind on, 0x21 gives "21";
        // with only high temp on, it gives "01".
        var paramHex =
            if (param < 16) "0" + param.toString(16) else param.toString(16)
        // Temperatures are sent as little-endian 16-bit values in tenths of a degree
        if (isHighTempOn) paramHex += ((((highTemp * 10).toInt() and 0xffff shl 8) or ((highTemp * 10).toInt() and 0xffff shr 8)) and 0xffff).toString(
            16
        ).transStr(2)
        // Worked high-temp example: 86.0 becomes 860 = 0x035C, and the byte swap gives "5c03". A
        // negative value such as -5.0 becomes -50, masked to 0xFFCE, which is sent as "ceff".
        if (isLowTempOn) paramHex += ((((lowTemp * 10).toInt() and 0xffff shl 8) or ((lowTemp * 10).toInt() and 0xffff shr 8)) and 0xffff).toString(
            16
        ).transStr(2)
        if (isFreezeOn) paramHex += ((((freezeTemp * 10).toInt() and 0xffff shl 8) or ((freezeTemp * 10).toInt() and 0xffff shr 8)) and 0xffff).toString(
            16
        ).transStr(2)
        // Humidity and wind take one byte each, with no tenths, so 80.0 is sent as "50". The
        // fractional part is dropped by toInt.
        if (isHighHumidityOn) paramHex += highHumidity.toInt().toString(16).transStr(1)
        if (isLowHumidityOn) paramHex += lowHumidity.toInt().toString(16).transStr(1)
        if (isWindOn) paramHex += wind.toInt().toString(16).transStr(1)
        Logger.debug("getWarningParam", "param:$paramHex")
        return paramHex
    }

    /**
     * Left-pads with zeros to bytes * 2 hex digits. A longer string is returned unchanged, not
     * cut.
     */
    private fun String.transStr(bytes: Int): String {
        var str = this
        if (length < bytes * 2) {
            str = "0".repeat(bytes * 2 - length) + str
        }
        return str
    }

    /**
     * With unit 0, the argument is taken as Celsius and stored as Fahrenheit rounded half-up to
     * one decimal. For example, 30 gives 86.0 and 2.9 gives 37.22, stored as 37.2. Any other unit
     * is stored as given. Rounding through the Float's string form keeps the tenths that
     * warningParam encodes.
     */
    fun setHighTemp(highTemp: Float, temperatureUnit: Int) {
        if (temperatureUnit == 0) {
            this.highTemp = BigDecimal(((highTemp * 1.8f) + 32).toString()).setScale(
                1,
                BigDecimal.ROUND_HALF_UP
            ).toFloat()

        } else {
            this.highTemp = highTemp
        }
    }

    /**
     * Same conversion and rounding as setHighTemp, applied to the freeze threshold.
     */
    fun setFreezeTemp(freezeTemp: Float, temperatureUnit: Int) {
        if (temperatureUnit == 0) {
            this.freezeTemp = BigDecimal(((freezeTemp * 1.8f) + 32).toString()).setScale(
                1,
                BigDecimal.ROUND_HALF_UP
            ).toFloat()
        } else {
            this.freezeTemp = freezeTemp
        }
    }

    /**
     * Same conversion and rounding as setHighTemp, applied to the low threshold.
     */
    fun setLowTemp(lowTemp: Float, temperatureUnit: Int) {
        if (temperatureUnit == 0) {
            this.lowTemp = BigDecimal(((lowTemp * 1.8f) + 32).toString()).setScale(
                1,
                BigDecimal.ROUND_HALF_UP
            ).toFloat()

        } else {
            this.lowTemp = lowTemp
        }
    }

    /**
     * When the home's unit is 0, the stored Fahrenheit value is turned back into Celsius without
     * rounding, so 50.0 shows as 10.0. If mHome is null, the comparison is false and the stored
     * value is returned.
     */
    val displayLowTemp: Float get() {
        return if (Business.mHome?.temperatureUnit == 0) {
            val ab = (lowTemp - 32) / 1.8f
            ab
        } else {
            lowTemp
        }
    }

    val displayHighTemp: Float get() {
        return if (Business.mHome?.temperatureUnit == 0) {
            val ab = (highTemp - 32) / 1.8f
            ab
        } else {
            highTemp
        }
    }

    val displayFreezeTemp: Float get() {
        return if (Business.mHome?.temperatureUnit == 0) {
            val ab = (freezeTemp - 32) / 1.8f
            ab
        } else {
            freezeTemp
        }
    }

    companion object {

        @JvmField
        val CREATOR = object : Parcelable.Creator<WarningBean> {
            override fun createFromParcel(source: Parcel): WarningBean {
                val b = WarningBean(
                    source.readInt() != 0,
                    source.readInt() != 0,
                    source.readInt() != 0,
                    source.readInt() != 0,
                    source.readInt() != 0,
                    source.readInt() != 0,
                    source.readFloat(),
                    source.readFloat(),
                    source.readFloat(),
                    source.readFloat(),
                    source.readFloat(),
                    source.readFloat(),
                )
                return b
            }

            override fun newArray(size: Int): Array<WarningBean?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * Reverses warningParam. Only fields whose flag bit is set are read; `pos` advances 4 hex
         * digits per temperature and 2 per one-byte value.
         */
        fun getWarningBeanByParam(warningParam: String): WarningBean {
            if ((warningParam.length > 0) && (warningParam.length > 1)) {
                // "00" means no alert is enabled, so the default bean is returned without parsing.
                if (warningParam == "00") return WarningBean()
                try {
                    val paramForPos0 = warningParam.substring(0, 2).toInt(16)

                    val bean = WarningBean()

                    bean.isHighTempOn = paramForPos0 and 0x01 == 0x01
                    bean.isLowTempOn = paramForPos0 and 0x02 == 0x02
                    bean.isFreezeOn = paramForPos0 and 0x04 == 0x04
                    bean.isHighHumidityOn = paramForPos0 and 0x08 == 0x08
                    bean.isLowHumidityOn = paramForPos0 and 0x10 == 0x10
                    bean.isWindOn = paramForPos0 and 0x20 == 0x20
                    var pos = 2

                    if (bean.isHighTempOn) {
                        // Undoes the byte swap: "5c03" parses to 0x5C03 and becomes 0x035C = 860.
                        // The first temperature always starts right after the two flag digits.
                        val temp = warningParam.substring(2, 6).toInt(16)
                        var highTemp =
                            (temp shl 8) or (temp shr 8) and 0xffff
                        // Negative 16-bit value
                        if (highTemp > 0x7fff) {
                            // Recovers the magnitude of a negative 16-bit value. 0xFFCE minus 1 is
                            // 0xFFCD; XOR with 0x7FFF gives 0x8032; masking with 0x7FFF gives 50,
                            // so the result is -50.
                            val twosComplement = (highTemp - 1) xor 0x7fff
                            highTemp = (0x7fff and twosComplement) * -1
                        }
                        // Converts from tenths, so 860 gives 86.0 and -50 gives -5.0.
                        bean.highTemp = highTemp / 10f
                        pos += 4
                    }

                    if (bean.isLowTempOn) {
                        val temp = warningParam.substring(pos, pos + 4).toInt(16)
                        var lowTemp =
                            (temp shl 8) or (temp shr 8) and 0xffff
                        // Negative 16-bit value
                        if (lowTemp > 0x7fff) {
                            val twosComplement = (lowTemp - 1) xor 0x7fff
                            lowTemp = (0x7fff and twosComplement) * -1
                        }
                        bean.lowTemp = lowTemp / 10f
                        pos += 4
                    }
                    if (bean.isFreezeOn) {
                        val temp = warningParam.substring(pos, pos + 4).toInt(16)
                        var freezeTemp =
                            (temp shl 8) or (temp shr 8) and 0xffff
                        // Negative 16-bit value
                        if (freezeTemp > 0x7fff) {
                            val twosComplement = (freezeTemp - 1) xor 0x7fff
                            freezeTemp = (0x7fff and twosComplement) * -1
                        }
                        bean.freezeTemp = freezeTemp / 10f
                        pos += 4
                    }
                    // One byte each, read in the same order warningParam appends them.
                    if (bean.isHighHumidityOn) {
                        bean.highHumidity = warningParam.substring(pos, pos + 2).toInt(16).toFloat()
                        pos += 2
                    }

                    if (bean.isLowHumidityOn) {
                        bean.lowHumidity = warningParam.substring(pos, pos + 2).toInt(16).toFloat()
                        pos += 2
                    }

                    if (bean.isWindOn) {
                        bean.wind = warningParam.substring(pos, pos + 2).toInt(16).toFloat()
                    }
                    return bean
                } catch (e: NumberFormatException) {
                    e.printStackTrace()
                } catch (e: IndexOutOfBoundsException) {
                    e.printStackTrace()
                }
            }
            return WarningBean()
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Flags are written in constructor parameter order, not bit order (freeze comes after the
     * humidities), followed by the six floats. CREATOR depends on this exact sequence.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(if (isHighTempOn) 1 else 0)
        dest.writeInt(if (isLowTempOn) 1 else 0)
        dest.writeInt(if (isHighHumidityOn) 1 else 0)
        dest.writeInt(if (isLowHumidityOn) 1 else 0)
        dest.writeInt(if (isFreezeOn) 1 else 0)
        dest.writeInt(if (isWindOn) 1 else 0)
        dest.writeFloat(highTemp)
        dest.writeFloat(lowTemp)
        dest.writeFloat(freezeTemp)
        dest.writeFloat(highHumidity)
        dest.writeFloat(lowHumidity)
        dest.writeFloat(wind)
    }
}
