/*
 * Pairs one lang value with its text for a maintenance response.
 */
package com.lorrotor.homgar.api.http.response

data class MaintenanceLang(
    val lang: String,
    val text: String
)
