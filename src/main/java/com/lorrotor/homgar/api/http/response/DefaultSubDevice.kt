/*
 * Pairs an integer address with an integer model code, and toString prints both in data-class
 * form.
 */
package com.lorrotor.homgar.api.http.response

data class DefaultSubDevice(
    val addr: Int,
    val modelCode: Int
) {
    override fun toString(): String {
        return StringBuilder().apply {
            append("DefaultSubDevice(addr=")
            append(addr)
            append(", modelCode=")
            append(modelCode)
            append(')')
        }.toString()
    }
}
