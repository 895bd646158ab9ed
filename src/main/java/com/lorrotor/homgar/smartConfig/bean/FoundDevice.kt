package com.lorrotor.homgar.smartConfig.bean

/**
 * A device that answered a pairing request. result 0 means it joined the network; 1 to 3 are the
 * device's failure codes. token is what the server needs to bind it.
 */
data class FoundDevice @JvmOverloads constructor(
    var result: Int = 0,
    var iotId: String = "",
    var token: String = "",
    var name: String = "",
    var model: String = "",
    var mid: String = "",
    var productKey: String = "",
    var pCode: Int? = null,
    var bleMac: String = "",
    var wifiMac: String = "",
    var isBle: Boolean = false
)
