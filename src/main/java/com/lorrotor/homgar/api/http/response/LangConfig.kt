/*
 * Holds an optional list of Lang entries and an integer version, default 0.
 */
package com.lorrotor.homgar.api.http.response

data class LangConfig(var urls: ArrayList<Lang>? = null, var version: Int = 0)
