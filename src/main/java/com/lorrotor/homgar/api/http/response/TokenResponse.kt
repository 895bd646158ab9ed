/*
 * Mutable holder for a token, its refresh token and a Long expiry value.
 */
package com.lorrotor.homgar.api.http.response

data class TokenResponse(
    var refreshToken: String,
    var token: String,
    var tokenExpired: Long
)
