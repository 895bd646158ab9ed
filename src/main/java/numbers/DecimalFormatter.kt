package numbers

import adapter.GatewayViewUtilsKt
import java.math.BigDecimal

/** A value rounded to scale places and followed by its unit (see GatewayViewUtilsKt). */
object DecimalFormatter {

    @JvmStatic
    fun appendScaled(value: BigDecimal, scale: Int, roundingMode: Int, builder: StringBuilder, unit: String): String =
        GatewayViewUtilsKt.appendScaled(value, scale, roundingMode, builder, unit)
}
