package util

/** Byte-order helpers for the devices' 16-bit fields, which travel low byte first. */
object DecodeUtil {
    /** Swaps the two low bytes of a 16-bit value: 0x4A1E gives 0x1E4A, as PlanBeanNew's parser swaps them back. */
    @JvmStatic
    fun swapBytes(value: Int): Int = ((value shl 8) or (value shr 8)) and 0xffff
}
