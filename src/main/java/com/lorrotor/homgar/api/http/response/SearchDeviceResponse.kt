/*
 * Carries a single time value, which defaults to 0 when none is supplied.
 */
package com.lorrotor.homgar.api.http.response

data class SearchDeviceResponse(
    var time: Int = 0,
)
