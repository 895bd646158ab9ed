/*
 * Holds update details for a model, where only updateMode lacks a default and must be passed.
 */
package com.lorrotor.homgar.api.http.response

data class SoftUpdateInfo (
    var modelCode: String = "",
    var versionName: String = "",
    var updateMode: Int,
    var fileUrl: String = "",
)
