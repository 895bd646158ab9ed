/*
 * Masks the narrowed byte to 0–255 and prints two uppercase hex digits; -1 gives "FF".
 */
package com.lorrotor.homgar.service

internal object UpperHexUnsignedFormatter : (Any) -> String {
    override fun invoke(value: Any): String {
        val byteVal = (value as Number).toByte()
        return String.format("%02X", *arrayOf(byteVal.toInt() and 0xFF))
    }
}
