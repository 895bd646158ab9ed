/*
 * Pairs a SoftUpdateInfo with a softVer string, and neither field has a default.
 */
package com.lorrotor.homgar.api.http.response

data class SoftUpdateResponse (
    var info: SoftUpdateInfo,
    var softVer: String,
)
