/*
 * Masks the narrowed byte to the range 0–255 and prints it as two lowercase hex digits, e.g. 171
 * gives "ab".
 */
package com.lorrotor.homgar.service

internal object HexUnsignedFormatterAlt : (Any) -> String {
    override fun invoke(value: Any): String {
        val byteVal = (value as Number).toByte()
        return String.format("%02x", *arrayOf(byteVal.toInt() and 0xFF))
    }
}
