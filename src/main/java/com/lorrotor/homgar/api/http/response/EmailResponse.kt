/*
 * Holds a single mutable email address string from a response.
 */
package com.lorrotor.homgar.api.http.response

data class EmailResponse(var email: String)
