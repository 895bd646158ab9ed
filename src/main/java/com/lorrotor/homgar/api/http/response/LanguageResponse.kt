/*
 * Wraps a list of LanguageBean entries from a response.
 */
package com.lorrotor.homgar.api.http.response

import com.lorrotor.homgar.bean.LanguageBean

data class LanguageResponse(val lang: ArrayList<LanguageBean>)
