/*
 * Narrows a number to a byte and writes it as two lowercase hex digits, e.g. 300 gives "2c".
 */
package com.lorrotor.homgar.service

internal object HexByteFormatter : (Any) -> String {
    override fun invoke(value: Any): String {
        val byteVal = (value as Number).toByte()
        return String.format("%02x", *arrayOf<Any>(byteVal))
    }
}
