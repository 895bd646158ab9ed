/*
 * Narrows a number to a byte, masks it to 0–255, then prints two lowercase hex digits; -1 gives
 * "ff".
 */
package com.lorrotor.homgar.service

internal object HexUnsignedFormatter : (Any) -> String {
    override fun invoke(value: Any): String {
        val byteVal = (value as Number).toByte()
        return String.format("%02x", *arrayOf(byteVal.toInt() and 0xFF))
    }
}
