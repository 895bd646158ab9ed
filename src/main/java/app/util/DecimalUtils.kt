package app.util

import java.math.BigDecimal

/** Rounded decimal texts. roundingMode is a BigDecimal.ROUND_* value (4 = HALF_UP). */
object DecimalUtils {

    /** The value rounded to [scale] places, then [unit], appended to [builder]: 21.46 -> "21.5°C". */
    @JvmStatic
    fun formatDecimal(value: BigDecimal, scale: Int, roundingMode: Int, builder: StringBuilder, unit: String?): String =
        builder.append(setScale(value, scale, roundingMode).toPlainString()).append(unit ?: "").toString()

    /** The value rounded to [scale] places as text; [note] is the caller's label, not used. */
    @JvmStatic
    fun setScaleToString(value: BigDecimal, scale: Int, roundingMode: Int, note: String?): String =
        setScale(value, scale, roundingMode).toPlainString()

    @Suppress("DEPRECATION")
    private fun setScale(value: BigDecimal, scale: Int, roundingMode: Int): BigDecimal = value.setScale(scale, roundingMode)
}
