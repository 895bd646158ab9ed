package com.lorrotor.homgar.bean

// Excerpt: this part of the device status class holds the property accessors and the
// method that interrupts its status thread. The rest of the class is in other parts.
class DeviceStatus {

    val TAG: String
    var MID: String
    var iotId: String
    var state: String
    var D01: String
    var D02: String
    var D03: String
    var D04: String
    var D05: String
    var D06: String
    var D07: String
    var D08: String
    var D09: String
    var D10: String
    var D11: String
    var D12: String
    var D13: String
    var D14: String
    var D15: String
    var D16: String
    var D17: String
    var D18: String
    var D19: String
    var D20: String
    var D21: String
    var D22: String
    var D23: String
    var D24: String
    var D25: String
    var D26: String
    var D27: String
    var D28: String
    var D29: String
    var D30: String
    var D31: String
    var D32: String
    var D33: String
    var D34: String
    var D35: String
    var D36: String
    var D37: String
    var D38: String
    var D39: String
    var D40: String
    /**
     * D41 is the only D field that may be null and starts as null, so readers must null-check it,
     * unlike D01 to D40.
     */
    var D41: String? = null

    var softVer: String
        /**
         * Outside code can read softVer, but only this class can assign it.
         */
        private set
    var propVer: String
    var connected: String
    var onlineTimeStamp: Long = 0L
    var timeStamp: Long = 0L
    var timeDiff: Long = 0L
    var recich: Int = 0
    var updateTime: HashMap<String, Long>
    val map: HashMap<String, String>
    private val thread: StatusThread

    /**
     * The status thread is private, so this is the only way outside code can interrupt it.
     */
    fun interrupt() {
        thread.interrupt()
    }
}
