/*
 * Request body carrying a list of MIDS, empty by default.
 */
package com.lorrotor.homgar.api.http.request

data class MIDsRequest(var MIDS: ArrayList<String> = ArrayList())
