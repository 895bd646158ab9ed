package com.lorrotor.homgar.utils

/**
 * Tracks the sensor that is being connected to directly over BLE: its did and whether the
 * connection is under way.
 */
class SensorDirectConnUtils {

    @Volatile
    private var did: String = ""

    @Volatile
    var isConnecting: Boolean = false
        private set

    fun currentDid(): String = did

    fun markConnecting(did: String) {
        this.did = did
        isConnecting = true
    }
}
