package common

import app.text.PreferenceDelegate
import com.google.gson.Gson
import com.lorrotor.homgar.api.http.response.DictResponse
import com.lorrotor.homgar.utils.GlobalModelUtils

/**
 * Stores the server's dictionary (currencies, soil types, smart weather kinds, product columns)
 * where the app reads it: the three lists as JSON in the preferences ("currency", "soil_type",
 * "smart_weather"), the columns through GlobalModelUtils.
 */
object DictParser {

    private val gson = Gson()

    @JvmStatic
    fun parse(json: String) {
        val dict = gson.fromJson(json, DictResponse::class.java) ?: return
        val preferences = PreferenceDelegate.preferences ?: return
        preferences.edit()
            .putString("currency", gson.toJson(dict.currency))
            .putString("soil_type", gson.toJson(dict.soilType))
            .putString("smart_weather", gson.toJson(dict.smartWeather))
            .apply()
        GlobalModelUtils.saveProductColumns(dict.productColumn)
    }
}
