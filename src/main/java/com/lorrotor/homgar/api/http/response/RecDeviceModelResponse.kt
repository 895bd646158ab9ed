/*
 * Wraps a versioned catalogue of device groups and models, each with its own list of codes.
 */
package com.lorrotor.homgar.api.http.response

import java.util.ArrayList

data class RecDeviceModelResponse(
    val version: String,
    val groupCodes: ArrayList<String>,
    val groups: ArrayList<DeviceGroup>,
    val modelCodes: ArrayList<String>,
    val models: ArrayList<RecDeviceModel>,
)
