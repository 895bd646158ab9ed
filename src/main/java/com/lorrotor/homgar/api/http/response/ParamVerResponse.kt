/*
 * Two versions: paramVersion defaults to null, while homeVersion defaults to zero.
 */
package com.lorrotor.homgar.api.http.response

data class ParamVerResponse(
    var homeVersion: Long = 0,
    var paramVersion: Long? = null
)
