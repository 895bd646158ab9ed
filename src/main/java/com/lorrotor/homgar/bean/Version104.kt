package com.lorrotor.homgar.bean

/**
 * The "version104" object of a sub device (SubDevice.version104), with the members SubDevice reads.
 */
data class Version104(
    var isProduction: Boolean = false,
    var pushPlusPort: Int = 80,
    var isPushPlusOpen: Boolean = false
)
