/*
 * Describes one plan type with its sort order, image path and nested SubType list.
 */
package com.lorrotor.homgar.api.http.response

data class SmartIrrPlanTypeResponse(
    val learnMoreFlag: Int,
    val id: Int,
    val imagePath: String,
    val langField: String,
    val sort: Int,
    val subType: List<SubType>
)
