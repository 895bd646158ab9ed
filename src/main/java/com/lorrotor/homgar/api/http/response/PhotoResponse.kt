/*
 * Holds one photo string, empty by default.
 */
package com.lorrotor.homgar.api.http.response

data class PhotoResponse(var photo: String = "")
