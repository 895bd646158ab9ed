/*
 * Response whose fields all default to empty strings, or zero for homeVersion.
 */
package com.lorrotor.homgar.api.http.response

data class AddRoomResponse(
    var devices: String = "",
    var hid: String = "",
    var rid: String = "",
    var homeVersion: Long = 0,
    var homeName: String = ""
) {}
