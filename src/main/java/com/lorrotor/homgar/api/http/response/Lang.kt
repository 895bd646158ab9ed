/*
 * Pairs a language identifier with the URL for that language.
 */
package com.lorrotor.homgar.api.http.response

data class Lang(val lang: String, val url: String)
