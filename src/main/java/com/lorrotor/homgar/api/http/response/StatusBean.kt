/*
 * Pairs a mid string with a statusVersion string, and both must be supplied.
 */
package com.lorrotor.homgar.api.http.response

data class StatusBean (
    var mid: String,
    var statusVersion: String,
)
