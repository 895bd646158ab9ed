/*
 * Holds the hid string returned after joining a home.
 */
package com.lorrotor.homgar.api.http.response

data class JoinHomeResponse(var hid: String)
