/*
 * Prints the masked byte as a space followed by two lowercase hex digits, so joined values read "
 * 0a ff".
 */
package com.lorrotor.homgar.service

internal object SpacedHexUnsignedFormatter : (Any) -> String {
    override fun invoke(value: Any): String {
        val byteVal = (value as Number).toByte()
        return String.format(" %02x", *arrayOf(byteVal.toInt() and 0xFF))
    }
}
