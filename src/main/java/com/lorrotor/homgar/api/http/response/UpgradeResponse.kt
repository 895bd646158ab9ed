/*
 * Mutable holder for an app version number, version name, update mode and file URL.
 */
package com.lorrotor.homgar.api.http.response

data class UpgradeResponse(
    var appVer: Int,
    var versionName: String,
    var updateMode: Int,
    var fileUrl: String
)
