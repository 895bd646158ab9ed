/*
 * Narrows a number to a byte and writes two uppercase hex digits; 300 becomes "2C".
 */
package com.lorrotor.homgar.service

internal object UpperHexByteFormatterCopy : (Any) -> String {
    override fun invoke(value: Any): String {
        val byteVal = (value as Number).toByte()
        return String.format("%02X", *arrayOf<Any>(byteVal))
    }
}
