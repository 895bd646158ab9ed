package com.lorrotor.homgar.bean

/**
 * Only MID and msg have no default, so callers must always supply them.
 */
data class UpdateBean(
    val MID: String,
    val addr: Int = 99,
    val level: Int = 0,
    val flow: Int = 1,
    val msg: String,
    // The server area the app is registered in (Business.areaUrlCode), sent with the log line.
    val areaUrlCode: Int = 0,
) {
    override fun toString() = "UpdateBean(MID=$MID, addr=$addr, level=$level, flow=$flow, msg=$msg)"
}
