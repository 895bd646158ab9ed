package com.lorrotor.homgar.bean

/**
 * The "param51" object of a sub device (SubDevice.param51): one on/off flag (1 is on) for each of
 * the nine alarms.
 */
data class Param51(
    var alarm1: Int = 0,
    var alarm2: Int = 0,
    var alarm3: Int = 0,
    var alarm4: Int = 0,
    var alarm5: Int = 0,
    var alarm6: Int = 0,
    var alarm7: Int = 0,
    var alarm8: Int = 0,
    var alarm9: Int = 0
)
