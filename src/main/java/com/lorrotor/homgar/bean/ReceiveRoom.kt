/*
 * Holds a room's hid, rid, name and optional devices string.
 */
package com.lorrotor.homgar.bean

data class ReceiveRoom(
    var hid: Long = 0,
    var rid: Long = 0,
    var roomName: String,
    var devices: String?
)
