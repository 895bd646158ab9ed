/*
 * Holds an image path together with its code, both as strings.
 */
package com.lorrotor.homgar.api.http.response

data class ModelImage(
    val path: String,
    val code: String
)
