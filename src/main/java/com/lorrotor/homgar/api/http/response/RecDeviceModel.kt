/*
 * Holds one device model entry from an HTTP response: product and display identifiers, port count,
 * images, supported sub-device types and its data points.
 */
package com.lorrotor.homgar.api.http.response

import java.util.ArrayList

/**
 * Only dp is a var, so its list can be replaced after construction; every nullable field may be
 * absent and must be null-checked.
 */
data class RecDeviceModel(
    val accessoryFlag: Boolean,
    val defaultSubDevice: ArrayList<DefaultSubDevice>?,
    val displayModel: String,
    val distributionName: String?,
    val hasDistribution: Boolean,
    val infoEnabled: Int?,
    val isMainDevice: Boolean,
    val model: String,
    val modelCode: Int,
    val panelId: String,
    val portNumber: Int,
    val productCategory: String,
    val productCode: Int,
    val productBrand: String?,
    val productColumn: Int?,
    val productImage: ArrayList<ModelImage>,
    val sceneType: Int?,
    val subDeviceType: Int,
    val supportedSubDevice: ArrayList<Int>,
    val supportSmart: Int?,
    var dp: ArrayList<RecDeviceDpModel>,
)
