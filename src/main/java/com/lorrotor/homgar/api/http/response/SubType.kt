/*
 * Immutable record of a subtype's id, image path, flag and sort value.
 */
package com.lorrotor.homgar.api.http.response

data class SubType(
    val defaultFlag: Int,
    val id: Int,
    val imagePath: String,
    val langField: String,
    val sort: Int
)
