/*
 * Carries a state string and a numeric timestamp; the defaults are empty and zero, so the class
 * can also be built with no arguments.
 */
package com.lorrotor.homgar.api.http.response

data class ControlResponse(
    var state: String = "",
    var timestamp: Long = 0
) {
    override fun toString(): String {
        return StringBuilder().apply {
            append("ControlResponse(state=")
            append(state)
            append(", timestamp=")
            append(timestamp)
            append(')')
        }.toString()
    }
}
