/*
 * Turns the comma-separated modelCodes string into a list of ints.
 */
package com.lorrotor.homgar.api.http.response

import app.util.ExceptionUtil
import app.text.Logger

data class ModelCodesResponse(val modelCodes: String) {
    fun getModelList(): ArrayList<Int> {
        val list = arrayListOf<Int>()
        // An empty string gives an empty list instead of a parse failure.
        if (modelCodes.isNotEmpty()) {
            modelCodes.split(",").forEach {
                try {
                    list.add(it.toInt())
                } catch (e: NumberFormatException) {
                    val text = ExceptionUtil.getStackTraceString(e)
                    Logger.logError("ModelCodesResponse", text)
                }
            }
        }
        return list
    }
}
