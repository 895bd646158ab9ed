/*
 * One sensor record with upload time, temperature, humidity and optional id.
 */
package com.lorrotor.homgar.bean

data class BleSensorRecordBean(
    var upLoadTime: Long = 0L,
    var temp: Long = 0L,
    var hum: Long = 0L
) {
    var rId: Int? = null
}
