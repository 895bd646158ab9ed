package com.lorrotor.homgar.model

/**
 * The last status of a sub device as it was shared with the other screens (the heating pad's
 * state when its gateway drops it), by main device and sub device id.
 */
object ShareStatusModel {

    /** A shared status and the device time (ms) it was taken; an empty status means none. */
    data class ShareStatus(val status: String, val timestamp: Long)

    private val statuses = HashMap<String, ShareStatus>()

    private fun key(mid: String, sid: String) = "$mid#$sid"

    @JvmStatic
    fun updateStatus(mid: String, sid: String, status: String, timestamp: Long) {
        synchronized(statuses) { statuses[key(mid, sid)] = ShareStatus(status, timestamp) }
    }

    @JvmStatic
    fun getShareStatus(mid: String, sid: String): ShareStatus =
        synchronized(statuses) { statuses[key(mid, sid)] } ?: ShareStatus("", 0L)
}
