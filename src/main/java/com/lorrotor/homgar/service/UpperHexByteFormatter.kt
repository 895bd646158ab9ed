/*
 * Narrows a number to a byte and writes it as two uppercase hex digits, e.g. 171 gives "AB".
 */
package com.lorrotor.homgar.service

internal object UpperHexByteFormatter : (Any) -> String {
    override fun invoke(value: Any): String {
        val byteVal = (value as Number).toByte()
        return String.format("%02X", *arrayOf<Any>(byteVal))
    }
}
