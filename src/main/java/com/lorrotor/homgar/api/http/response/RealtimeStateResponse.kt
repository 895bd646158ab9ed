/*
 * A state string that may be null, with its timestamp and expire values.
 */
package com.lorrotor.homgar.api.http.response

data class RealtimeStateResponse(
    val timestamp: Long,
    val state: String?,
    val expire: Long
)
