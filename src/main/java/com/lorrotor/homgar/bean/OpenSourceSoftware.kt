/*
 * Describes one open-source library by name, license code and link; licenseType takes the
 * companion's constants.
 */
package com.lorrotor.homgar.bean

/**
 * Module: Bean
 * Filename: OpenSourceSoftware
 */
data class OpenSourceSoftware(
    var name: String,
    var licenseType: Int = 0,
    var url: String
) {
    companion object {
        const val TYPE_APACHE = 0
        const val TYPE_MIT = 1
    }

    constructor() : this("", 0, "")
}
