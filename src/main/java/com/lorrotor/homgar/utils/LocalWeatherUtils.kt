/*
 * Stores per-location weather data in preferences and reads it back. A location's weather key is
 * saved under a preference name built from lat and lng divided by 10000, so nearby coordinates
 * share one key; saveWeatherKey writes it and getWeatherKey reads it, returning "" when unset.
 * cacheWeatherInfo writes a QueryWeatherInfo as JSON under the key, Business.SHARE_TARGET and a
 * type suffix, and each getCached* reads one suffix back. A cached entry is returned only while
 * its section's expires is later than now, where now is device seconds plus Business.apiTimeDiff;
 * empty, unparsable or expired entries give null.
 */
package com.lorrotor.homgar.utils

import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.bean.QueryWeatherCondition
import com.lorrotor.homgar.bean.QueryWeatherDaily
import com.lorrotor.homgar.bean.QueryWeatherHourly
import com.lorrotor.homgar.bean.QueryWeatherInfo
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken

import app.text.Logger
import app.text.PreferenceDelegate

object LocalWeatherUtils {
    val TAG: String = LocalWeatherUtils::class.java.simpleName

    fun getWeatherKey(lat: Int, lng: Int): String {
        // Integer division drops the last four digits, so lat 1234567 and lng 7654321 give the
        // name "123_765__q_weather_key", shared by every coordinate with the same quotients.
        val latTemp = lat / 10000
        val lngTemp = lng / 10000
        val key by PreferenceDelegate("${latTemp}_${lngTemp}__q_weather_key", "")
        Logger.debug(TAG, "[$lat,$lng], temp[$latTemp,$lngTemp], key:$key")
        return key
    }
    fun saveWeatherKey(lat: Int, lng: Int, key: String) {
        val latTemp = lat / 10000
        val lngTemp = lng / 10000
        // The name must be built exactly as in getWeatherKey or the saved key is never found;
        // assigning the delegated var writes the preference.
        var localKey by PreferenceDelegate("${latTemp}_${lngTemp}__q_weather_key", "")
        localKey = key
    }

    // 按类型把天气信息写入本地缓存，为空时写入空串
    fun cacheWeatherInfo(key: String, type: Int, data: QueryWeatherInfo?) {
        // An empty key skips the write entirely.
        if (key.isEmpty()) return
        // Types 0 to 3 pick the condition, hourly, daily and current-day suffixes, and any other
        // value falls back to the daily suffix like 2. The getters repeat these suffix strings, so
        // a change here needs the matching change there.
        val s = when (type) {
            0 -> "_q_weather_condition"
            1 -> "_q_weather_hour_forecast"
            2 -> "_q_weather_day_forecast"
            3 -> "_q_weather_cur_day"
            else -> "_q_weather_day_forecast"
        }
        var weatherValue by PreferenceDelegate("${key}_${Business.SHARE_TARGET}$s", "")
        // A stored "" makes the matching getter return null at its isEmpty check.
        weatherValue = if (data != null) Gson().toJson(data) else ""
    }

    // 检查当前时间是否在日出和日落之间
    fun isWithinSunHours(timestamp: Long, sunrise: String, sunset: String): Boolean {
        // Sunrise and sunset are "HH:mm" offsets added to timestamp in seconds: timestamp 1000,
        // "06:30" and "18:00" give the window [24400, 65800), and the result is whether now falls
        // in it.
        val partsUp = sunrise.split(":")
        val partsDown = sunset.split(":")
        try {
            val upHour = partsUp[0].toInt()
            val upMin = partsUp[1].toInt()
            val downHour = partsDown[0].toInt()
            val downMin = partsDown[1].toInt()
            // Same shifted clock as the cache getters, so all time checks agree.
            val currentTime = System.currentTimeMillis() / 1000 + Business.apiTimeDiff
            return (upHour * 60 + upMin) * 60 + timestamp <= currentTime && currentTime < timestamp + (downHour * 60 + downMin) * 60
        } catch (e: NumberFormatException) {
            e.printStackTrace()
        } catch (e: IndexOutOfBoundsException) {
            e.printStackTrace()
        }
        return true // 如果解析错误，假设现在是在日出和日落之间
    }

    fun getCachedWeather(key: String): QueryWeatherInfo? {
        val prefsKey = "${key}_${Business.SHARE_TARGET}_q_weather_condition"
        val weatherValue by PreferenceDelegate(prefsKey, "")
        if (weatherValue.isEmpty()) return null
        val queryWeatherInfoType = object : TypeToken<QueryWeatherInfo>() {}.type
        try {
            val weatherInfo = Gson().fromJson<QueryWeatherInfo>(weatherValue, queryWeatherInfoType)
            val currentTime = System.currentTimeMillis() / 1000 + Business.apiTimeDiff
            val current: QueryWeatherCondition? = weatherInfo.current
            // Only the current section's expiry decides; the other sections of the object are not
            // checked.
            if (current != null && current.expires > currentTime) {
                return weatherInfo
            }
        } catch (e: JsonParseException) {
            // 解析失败时按无缓存处理
        }
        return null
    }

    fun getCachedCurDay(weatherKey: String): QueryWeatherInfo? {
        val chckKey = "${weatherKey}_${Business.SHARE_TARGET}_q_weather_cur_day"
        val weatherValue by PreferenceDelegate(chckKey, "")
        if (weatherValue.isEmpty()) return null
        val queryWeatherInfoType = object : TypeToken<QueryWeatherInfo>() {}.type
        try {
            val weatherInfo = Gson().fromJson<QueryWeatherInfo>(weatherValue, queryWeatherInfoType)
            val dailyEntry: QueryWeatherDaily? = weatherInfo.daily
            if (dailyEntry != null) {
                val currentTime = System.currentTimeMillis() / 1000 + Business.apiTimeDiff
                // Expiry is checked first, then the 24-hour window from firstItemTime: with time
                // 100000, now 150000 passes, but now 190000 fails even when not yet expired.
                val isNotExpired = dailyEntry.expires > currentTime
                if (isNotExpired) {
                    val time = dailyEntry.firstItemTime
                    // 只认当天（首条数据起 24 小时内）的缓存
                    val isWithinDay = time <= currentTime && currentTime < time + 86400
                    if (isWithinDay) {
                        return weatherInfo
                    }
                }
            }
        } catch (e: JsonParseException) {
            // 解析失败时按无缓存处理
        }
        return null
    }

    fun getCachedDayForecast(key: String): QueryWeatherInfo? {
        val prefsKey = "${key}_${Business.SHARE_TARGET}_q_weather_day_forecast"
        val weatherValue by PreferenceDelegate(prefsKey, "")
        if (weatherValue.isEmpty()) return null
        val queryWeatherInfoType = object : TypeToken<QueryWeatherInfo>() {}.type
        try {
            val weatherInfo = Gson().fromJson<QueryWeatherInfo>(weatherValue, queryWeatherInfoType)
            val currentTime = System.currentTimeMillis() / 1000 + Business.apiTimeDiff
            val daily: QueryWeatherDaily? = weatherInfo.daily
            // Validity depends only on the daily section's expires.
            if (daily != null && daily.expires > currentTime) {
                return weatherInfo
            }
        } catch (e: JsonParseException) {
            // 解析失败时按无缓存处理
        }
        return null
    }

    fun getCachedHourForecast(weatherKey: String): QueryWeatherInfo? {
        val prefsKey = "${weatherKey}_${Business.SHARE_TARGET}_q_weather_hour_forecast"
        val weatherValue by PreferenceDelegate(prefsKey, "")
        if (weatherValue.isEmpty()) return null
        val queryWeatherInfoType = object : TypeToken<QueryWeatherInfo>() {}.type
        try {
            val weatherInfo = Gson().fromJson<QueryWeatherInfo>(weatherValue, queryWeatherInfoType)
            val currentTime = System.currentTimeMillis() / 1000 + Business.apiTimeDiff
            val hourly: QueryWeatherHourly? = weatherInfo.hourly
            // Validity depends only on the hourly section's expires.
            if (hourly != null && hourly.expires > currentTime) {
                return weatherInfo
            }
        } catch (e: JsonParseException) {
            // 解析失败时按无缓存处理
        }
        return null
    }
}
