/*
 * Bundles the access token, refresh token, expiry value and user together.
 */
package com.lorrotor.homgar.bean

data class LoginInfo(
    var refreshToken: String,
    var token: String,
    var tokenExpired: Long,
    var user: User
)
