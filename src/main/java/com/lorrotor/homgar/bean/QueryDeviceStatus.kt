package com.lorrotor.homgar.bean

/** The status of one main device and its sub devices, as a list of status values. */
class QueryDeviceStatus {
    var MID: String = ""
    var iotId: String = ""
    var propVer: String = ""
    var subDeviceStatus: List<QueryDParam> = ArrayList()
}
