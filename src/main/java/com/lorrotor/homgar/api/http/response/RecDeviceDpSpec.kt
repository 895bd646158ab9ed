/*
 * Describes a data point as a tree, where bit, child, input, item and output each nest further
 * specs of the same type and enums holds RecDeviceDpSpecEnum options.
 */
package com.lorrotor.homgar.api.http.response

/**
 * Only identity, dataType, dataTypeSub, length and mask are non-nullable; every list and the other
 * fields may be null.
 */
data class RecDeviceDpSpec(
    val bit: ArrayList<RecDeviceDpSpec>?,
    val child: ArrayList<RecDeviceDpSpec>?,
    val dataType: Int,
    val dataTypeSub: Int,
    val decimal: Int?,
    val defaultValue: String?,
    val enums: ArrayList<RecDeviceDpSpecEnum>?,
    val identity: String,
    val input: ArrayList<RecDeviceDpSpec>?,
    val item: ArrayList<RecDeviceDpSpec>?,
    val langField: String?,
    val length: Int,
    val mask: Long,
    /**
     * Maximum value.
     */
    val max: Long?,
    /**
     * Minimum value.
     */
    val min: Long?,
    val output: ArrayList<RecDeviceDpSpec>?,
    val require: Int?,
    val step: Int?,
    val unit: Int?,
)
