/*
 * Carries a single integer status code, defaulting to 0.
 */
package com.lorrotor.homgar.bean

data class IotInitStatus(
    var status: Int = 0,
        )
