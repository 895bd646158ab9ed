/*
 * Holds one device event record, and because eid sits outside the constructor, equals, hashCode
 * and copy ignore it.
 */
package com.lorrotor.homgar.bean

data class BleDeviceEventBean(
    val eNo: Int = 0,
    val hid: String,
    val mid: String,
    val did: String,
    val sid: String,
    val address: Int = 1,
    val eventCode: Int,
    var time: String,
    val port: Int = 1,
    val param: String,
    ) {
    var eid: Int? = null
}
