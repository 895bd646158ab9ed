/*
 * Mutable holder of a version string and three description strings.
 */
package com.lorrotor.homgar.bean

data class AgreementUpdate(
    var version: String,
    var describe: String,
    var descAname: String,
    var descPname: String
)
