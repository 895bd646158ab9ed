/*
 * Pairs a content string with an email, and both may be omitted.
 */
package com.lorrotor.homgar.api.http.response

data class SendContentResponse (
    val content: String = "",
    val email: String = "",
)
