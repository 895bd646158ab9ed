package com.lorrotor.homgar.bean

/** One entry of the status answer for several main devices at once. */
class MultipleDeviceStatus {
    var mid: String = ""
    var iotId: String = ""
    var propVer: String = ""
    var status: List<QueryDParam> = ArrayList()
}
