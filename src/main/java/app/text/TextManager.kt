/*
 * Holds four text dictionaries (global, global private, English and English private) as shared
 * JSONObject fields, loads each through an Rx stream, and answers text lookups by key.
 * TextLookup.ensureLoaded creates the single TextManager on first use and then calls reload.
 * reload clears each dictionary and subscribes to its stream, and a lookup made while a field is
 * null skips that dictionary. Every lookup walks the dictionaries in the same order, treating a
 * missing key and an empty text alike. It ends in its own fallback: a string resource, a generic
 * hint, the key's code, or an empty string.
 */
package app.text

import text.StringKey

import android.content.Context
import android.content.res.Resources

import com.lorrotor.homgar.HomgarApp
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.RxScheduler

import consumer.ErrorConsumer
import app.consumer.ResultConsumer
import app.device.CallbackDispatcher
import app.device.EventStoreHelper
import app.device.DeviceResultConsumer
import app.device.SubDeviceAddHandler
import app.device.TaggedCallbackAdapter
import app.dispatch2.EventMsgFactory
import app.dispatch2.TextSource
import app.helpers.AppUtils
import app.helpers.TransformUtils
import app.rx.RxStream
import io.reactivex.Observable.create as Emitter
import observer.CallbackObserver
import app.ui.adapter.ViewUtilsKt

import java.util.Locale

import org.json.JSONException
import org.json.JSONObject

/**
 * An instance carries only the log tag; the dictionaries live in the companion, and the loaders
 * receive the instance.
 */
class TextManager {
    @JvmField
    val tag: String = TextManager::class.java.simpleName

    companion object {
        /**
         * Null until the first ensureLoaded; once set, later ensureLoaded calls reload instead of
         * creating it, and reload starts no load while it is null.
         */
        @JvmField
        var instance: TextManager? = null
        /**
         * The dictionaries are null before loading and again from the moment a loader clears them.
         * Read them each time with a null check, since a reload can clear them between two reads.
         */
        @JvmField
        var globalText: JSONObject? = null
        @JvmField
        var globalPrivateText: JSONObject? = null
        @JvmField
        var englishText: JSONObject? = null
        @JvmField
        var englishPrivateText: JSONObject? = null
        /**
         * Both fields and both getters give the same TextLookup object.
         */
        @JvmField
        val lookup = TextLookup
        @JvmField
        val textLookup = TextLookup

        fun getLookup(): TextLookup = TextLookup

        fun getTextLookup(): TextLookup = TextLookup

        // The lookups of TextLookup, also answered here, as callers reach them through TextManager.
        fun getText(key: StringKey): String = TextLookup.getText(key)

        fun getString(key: StringKey): String = TextLookup.getText(key)

        fun text(key: StringKey): String = TextLookup.getText(key)

        operator fun get(key: StringKey): String = TextLookup.getText(key)

        /**
         * Raw key, used as given with no lowercasing, unlike getText.
         */
        fun getTextByKey(key: String?): String = TextLookup.getTextByKey(key)

        fun getAddDeviceTimeoutHint(type: Int, code: String?): String = TextLookup.getAddDeviceTimeoutHint(type, code)

        fun getAddDeviceErrText(code: Int): String = TextLookup.getAddDeviceErrText(code)

        fun getErrorCodeText(code: Int): String = TextLookup.getErrorCodeText(code)

        fun getProductColumnText(column: Int?): String = TextLookup.getProductColumnText(column)

        fun getProductText(code: String?): String? = TextLookup.getProductText(code)

        fun getWarningCodeText(code: Int): String = TextLookup.getWarningCodeText(code)

        fun getWeatherText(weatherId: String?): String = TextLookup.getWeatherText(weatherId)

        @Throws(JSONException::class)
        fun getWebTextJson(fieldsStr: String): String = TextLookup.getWebTextJson(fieldsStr)

        /**
         * Clears englishPrivateText first, so lookups skip it until it is set again, and then
         * subscribes to its stream.
         */
        @JvmStatic
        fun loadEnglishPrivateText(textManager: TextManager) {
            englishPrivateText = null
            Logger.logError("GlobalTextUtils", "initEnglishPrivateText")
            // Observable.create, imported as Emitter, runs its source only on subscribe, and the
            // compose step applies RxScheduler.Obs_local_io_main() before the subscription below.
            val stream: RxStream = Emitter(EventMsgFactory()).compose(RxScheduler.Obs_local_io_main())
            stream.subscribe(CallbackObserver(SubDeviceAddHandler(2), AppUtils()))
        }

        @JvmStatic
        fun loadEnglishText(textManager: TextManager) {
            englishText = null
            Logger.logError("GlobalTextUtils", "initEnglishText")
            val stream: RxStream = Emitter(EventStoreHelper(3)).compose(RxScheduler.Obs_local_io_main())
            stream.subscribe(CallbackObserver(TextSource(8), ResultConsumer(3)))
        }

        @JvmStatic
        fun loadGlobalPrivateText(textManager: TextManager) {
            globalPrivateText = null
            Logger.logError("GlobalTextUtils", "initGlobalPrivateText")
            val stream: RxStream = Emitter(TextSource(7)).compose(RxScheduler.Obs_local_io_main())
            // Of the four loaders, only this one and loadGlobalText pass the TextManager on, here
            // to CallbackDispatcher kind 23.
            stream.subscribe(CallbackObserver(ResultConsumer(2), CallbackDispatcher(textManager, 23)))
        }

        /**
         * The only loader that takes a callback. callBack goes to both the TaggedCallbackAdapter
         * and the DeviceResultConsumer, so reload's caller is reached only through the global text
         * stream.
         */
        @JvmStatic
        fun loadGlobalText(textManager: TextManager, callBack: RefreshCallback) {
            globalText = null
            Logger.logError("GlobalTextUtils", "initGlobalText")
            val stream: RxStream = Emitter(ErrorConsumer(2)).compose(RxScheduler.Obs_local_io_main())
            stream.subscribe(CallbackObserver(TaggedCallbackAdapter(callBack, 17),
                    DeviceResultConsumer(textManager, 10, callBack)))
        }
    }

    // Each lookup tries the global private, global, English private and English dictionaries in this order;
    // the English ones only when the app language is not English.
    object TextLookup {

        /**
         * Builds add_<code>_gateway<type>_time_out_hint. Example: type 2 and code "Ab1" give
         * add_ab1_gateway_lan_time_out_hint. If no dictionary has that key,
         * add_gateway_lan_time_out_hint is tried in the same order, and "" is returned when both
         * miss.
         */
        @JvmStatic
        fun getAddDeviceTimeoutHint(type: Int, code: String?): String {
            val typeStr: String
            // Type 1 adds _ap and type 2 adds _lan; any other type adds nothing, so type 0 with
            // "Ab1" gives add_ab1_gateway_time_out_hint.
            if (type == 1) {
                typeStr = "_ap"
            } else if (type == 2) {
                typeStr = "_lan"
            } else {
                typeStr = ""
            }
            var text = ""
            val privateText = TextManager.globalPrivateText
            if (privateText != null) {
                try {
                    // Lowercased with the English locale so the key does not depend on the device
                    // language. A null code throws NullPointerException here whenever this
                    // dictionary is loaded, and the JSONException catch does not stop it.
                    val lowercase = code!!.lowercase(Locale.ENGLISH)
                    text = privateText.getString("add_" + lowercase + "_gateway" + typeStr + "_time_out_hint")
                } catch (ignore: JSONException) {
                }
            }
            if (text.length == 0) {
                val global = TextManager.globalText
                if (global != null) {
                    try {
                        val lowercase = code!!.lowercase(Locale.ENGLISH)
                        text = global.getString("add_" + lowercase + "_gateway" + typeStr + "_time_out_hint")
                    } catch (ignore: JSONException) {
                    }
                }
            }
            // English fallbacks are skipped only when Business.language is exactly "en"; any other
            // value, such as "en-US", still reads them.
            if (text.length == 0 && Business.language != "en") {
                val englishPrivate = TextManager.englishPrivateText
                if (englishPrivate != null) {
                    try {
                        val stringBuilder = StringBuilder().append("add_")
                        val lowercase = code!!.lowercase(Locale.ENGLISH)
                        text = englishPrivate.getString(stringBuilder.append(lowercase).append("_gateway").append(typeStr)
                                .append("_time_out_hint").toString())
                    } catch (ignore: JSONException) {
                    }
                }
            }
            if (text.length == 0 && Business.language != "en") {
                val english = TextManager.englishText
                if (english != null) {
                    try {
                        val lowercase = code!!.lowercase(Locale.ENGLISH)
                        text = english.getString("add_" + lowercase + "_gateway" + typeStr + "_time_out_hint")
                    } catch (jsonException: JSONException) {
                        // Only a miss in the English dictionary is logged; misses in the earlier
                        // dictionaries are silent.
                        val stringBuilder = AppUtils.newBuilderWith("no such key:add_")
                        val lowercase = code!!.lowercase(Locale.ENGLISH)
                        TransformUtils.logBuilt(stringBuilder.append(lowercase).append("_gateway").append(typeStr),
                                "_time_out_hint", Logger.instance, "getEnglishAddDeviceTimeoutText")
                    }
                } else {
                    Logger.logError("getEnglishAddDeviceTimeoutText", "englishTextJson is empty")
                }
            }
            // Falls back to the generic gateway hint without the device code
            if (text.length == 0) {
                // Recomputes the same suffix as typeStr, for the generic key without the device
                // code.
                val gatewayTypeStr: String
                if (type == 1) {
                    gatewayTypeStr = "_ap"
                } else if (type == 2) {
                    gatewayTypeStr = "_lan"
                } else {
                    gatewayTypeStr = ""
                }
                val gatewayPrivate = TextManager.globalPrivateText
                if (gatewayPrivate != null) {
                    try {
                        // For example, add_gateway_ap_time_out_hint for type 1.
                        text = gatewayPrivate.getString("add_gateway" + gatewayTypeStr + "_time_out_hint")
                    } catch (ignore: JSONException) {
                    }
                }
                if (text.length == 0) {
                    val gatewayGlobal = TextManager.globalText
                    if (gatewayGlobal != null) {
                        try {
                            text = gatewayGlobal.getString("add_gateway" + gatewayTypeStr + "_time_out_hint")
                        } catch (ignore: JSONException) {
                        }
                    }
                }
                if (text.length == 0 && Business.language != "en") {
                    val gatewayEnglishPrivate = TextManager.englishPrivateText
                    if (gatewayEnglishPrivate != null) {
                        try {
                            text = gatewayEnglishPrivate.getString("add_gateway" + gatewayTypeStr + "_time_out_hint")
                        } catch (ignore: JSONException) {
                        }
                    }
                }
                if (text.length == 0 && Business.language != "en") {
                    val gatewayEnglish = TextManager.englishText
                    if (gatewayEnglish != null) {
                        try {
                            text = gatewayEnglish.getString("add_gateway" + gatewayTypeStr + "_time_out_hint")
                        } catch (jsonException: JSONException) {
                            val message = "no such key:add_gateway" + gatewayTypeStr + "_time_out_hint"
                            Logger.logError("getEnglishAddDeviceTimeoutText", message)
                        }
                    } else {
                        // Logged on each call that reaches this step while englishText is null,
                        // for example while a reload is running.
                        Logger.logError("getEnglishAddDeviceTimeoutText", "englishTextJson is empty")
                    }
                }
            }
            // Empty when neither the coded key nor the generic one has a text.
            return text
        }

        /**
         * Key add_device_err_<code>, so code 12 looks up add_device_err_12.
         */
        @JvmStatic
        fun getAddDeviceErrText(code: Int): String {
            var text = ""
            val privateText = TextManager.globalPrivateText
            if (privateText != null) {
                try {
                    text = privateText.getString("add_device_err_" + code)
                } catch (ignore: JSONException) {
                }
            }
            if (text.length == 0) {
                val global = TextManager.globalText
                if (global != null) {
                    try {
                        text = global.getString("add_device_err_" + code)
                    } catch (jsonException: JSONException) {
                        // A miss in the global dictionary is logged even when an English
                        // dictionary supplies the text later.
                        val message = "no such code:" + code
                        Logger.logError("getErrCodeText", message)
                    }
                }
            }
            if (text.length == 0 && Business.language != "en") {
                val englishPrivate = TextManager.englishPrivateText
                if (englishPrivate != null) {
                    try {
                        text = englishPrivate.getString("add_device_err_" + code)
                    } catch (ignore: JSONException) {
                    }
                }
            }
            if (text.length == 0 && Business.language != "en") {
                val english = TextManager.englishText
                if (english != null) {
                    try {
                        text = english.getString("add_device_err_" + code)
                    } catch (jsonException: JSONException) {
                        val message = "no such code:" + code
                        Logger.logError("getEnglishAddScanErrCodeText", message)
                    }
                } else {
                    Logger.logError("getEnglishAddScanErrCodeText", "englishTextJson is empty")
                }
            }
            // Fallback: for code 12, the ADD_DEVICE_ERR_UNKNOWN text with every "[err_code]"
            // replaced by "12"; a text without that marker is returned as it is.
            return if (text.length == 0)
                getText(StringKey.ADD_DEVICE_ERR_UNKNOWN).replace("[err_code]", code.toString())
            else
                text
        }

        /**
         * Key error_code_<code>; the result always ends with the code in brackets.
         */
        @JvmStatic
        fun getErrorCodeText(code: Int): String {
            var text = ""
            val privateText = TextManager.globalPrivateText
            if (privateText != null) {
                try {
                    text = privateText.getString("error_code_" + code)
                } catch (ignore: JSONException) {
                }
            }
            if (text.length == 0) {
                val global = TextManager.globalText
                if (global != null) {
                    try {
                        text = global.getString("error_code_" + code)
                    } catch (jsonException: JSONException) {
                        val message = "no such code:" + code
                        Logger.logError("getErrCodeText", message)
                    }
                }
            }
            if (text.length == 0 && Business.language != "en") {
                val englishPrivate = TextManager.englishPrivateText
                if (englishPrivate != null) {
                    try {
                        text = englishPrivate.getString("error_code_" + code)
                    } catch (ignore: JSONException) {
                    }
                }
            }
            if (text.length == 0 && Business.language != "en") {
                val english = TextManager.englishText
                if (english != null) {
                    try {
                        text = english.getString("error_code_" + code)
                    } catch (jsonException: JSONException) {
                        val message = "no such code:" + code
                        Logger.logError("getEnglishErrCodeText", message)
                    }
                } else {
                    Logger.logError("getEnglishErrCodeText", "englishTextJson is empty")
                }
            }
            // Example: a found text "Timeout" for code 408 gives "Timeout(408)", and with no text
            // the ERROR_REQUEST text is used, followed by "(408)".
            return (if (text.length == 0) getText(StringKey.ERROR_REQUEST) else text) + "(" + code + ")"
        }

        @JvmStatic
        fun getProductColumnText(column: Int?): String {
            var text = ""
            // A null column returns "" before any dictionary is read.
            if (column == null) {
                return ""
            }
            val privateText = TextManager.globalPrivateText
            if (privateText != null) {
                try {
                    text = privateText.getString("product_column_" + column)
                } catch (ignore: JSONException) {
                }
            }
            if (text.length == 0) {
                val global = TextManager.globalText
                if (global != null) {
                    try {
                        text = global.getString("product_column_" + column)
                    } catch (jsonException: JSONException) {
                        val message = "no such product column:" + column
                        Logger.logError("getProductText", message)
                    }
                }
            }
            if (text.length == 0 && Business.language != "en") {
                val englishPrivate = TextManager.englishPrivateText
                if (englishPrivate != null) {
                    try {
                        text = englishPrivate.getString("product_column_" + column)
                    } catch (ignore: JSONException) {
                    }
                }
            }
            if (text.length == 0 && Business.language != "en") {
                val english = TextManager.englishText
                if (english != null) {
                    try {
                        text = english.getString("product_column_" + column)
                    } catch (jsonException: JSONException) {
                        val message = "no such product column:" + column
                        Logger.logError("getEnglishProductText", message)
                    }
                } else {
                    Logger.logError("getEnglishProductText", "englishTextJson is empty")
                }
            }
            // With no text, the column number itself is shown, so 7 gives "7".
            return if (text.length == 0) column.toString() else text
        }

        /**
         * Key product_<code lowercased>, so "AB1" looks up product_ab1. The result is null only
         * when code is null and no dictionary is loaded; with any dictionary loaded, a null code
         * throws at code!!.
         */
        @JvmStatic
        fun getProductText(code: String?): String? {
            var text: String? = ""
            val privateText = TextManager.globalPrivateText
            if (privateText != null) {
                try {
                    val lowercase = code!!.lowercase(Locale.ENGLISH)
                    text = privateText.getString("product_" + lowercase)
                } catch (ignore: JSONException) {
                }
            }
            if (text!!.length == 0) {
                val global = TextManager.globalText
                if (global != null) {
                    try {
                        val lowercase = code!!.lowercase(Locale.ENGLISH)
                        text = global.getString("product_" + lowercase)
                    } catch (jsonException: JSONException) {
                        val stringBuilder = AppUtils.newBuilderWith("no such product:")
                        val lowercase = code!!.lowercase(Locale.ENGLISH)
                        val message = stringBuilder.append(lowercase).toString()
                        Logger.logError("getProductText", message)
                    }
                }
            }
            if (text!!.length == 0 && Business.language != "en") {
                val englishPrivate = TextManager.englishPrivateText
                if (englishPrivate != null) {
                    try {
                        val lowercase = code!!.lowercase(Locale.ENGLISH)
                        text = englishPrivate.getString("product_" + lowercase)
                    } catch (ignore: JSONException) {
                    }
                }
            }
            if (text!!.length == 0 && Business.language != "en") {
                val english = TextManager.englishText
                if (english != null) {
                    try {
                        val lowercase = code!!.lowercase(Locale.ENGLISH)
                        text = english.getString("product_" + lowercase)
                    } catch (jsonException: JSONException) {
                        val stringBuilder = AppUtils.newBuilderWith("no such product:")
                        val lowercase = code!!.lowercase(Locale.ENGLISH)
                        val message = stringBuilder.append(lowercase).toString()
                        Logger.logError("getEnglishProductText", message)
                    }
                } else {
                    Logger.logError("getEnglishProductText", "englishTextJson is empty")
                }
            }
            if (text!!.length == 0) {
                // Fallback to the code as given, not lowercased.
                text = code
            }
            return text
        }

        /**
         * Same order as getText but with the key exactly as given: getTextByKey("Error_Request")
         * does not find error_request, while getText(ERROR_REQUEST) does.
         */
        @JvmStatic
        fun getTextByKey(key: String?): String {
            var text = ""
            val privateText = TextManager.globalPrivateText
            if (privateText != null) {
                try {
                    text = privateText.getString(key)
                } catch (ignore: JSONException) {
                }
            }
            if (text.length == 0) {
                val global = TextManager.globalText
                if (global != null) {
                    try {
                        text = global.getString(key)
                    } catch (ignore: JSONException) {
                    }
                }
            }
            if (text.length == 0 && Business.language != "en") {
                val englishPrivate = TextManager.englishPrivateText
                if (englishPrivate != null) {
                    try {
                        text = englishPrivate.getString(key)
                    } catch (ignore: JSONException) {
                    }
                }
            }
            if (text.length == 0 && Business.language != "en") {
                val english = TextManager.englishText
                if (english != null) {
                    try {
                        text = english.getString(key)
                    } catch (jsonException: JSONException) {
                        ViewUtilsKt.logConcatenated("no such key:", key, Logger.instance, "getEnglishText")
                    }
                }
            }
            // Last resort: the string resource of the same name
            if (text.length == 0 && key != null) {
                try {
                    // getIdentifier returns 0 for an unknown name and getString(0) throws
                    // Resources.NotFoundException, so a key with no text anywhere ends as "".
                    val textId = getContext().getResources().getIdentifier(key, "string", getContext().getPackageName())
                    text = getContext().getString(textId)
                } catch (ignore: Resources.NotFoundException) {
                }
            }
            return text
        }

        /**
         * The enum constant's name, lowercased, is the key: ERROR_REQUEST is looked up as
         * error_request in each dictionary and finally as the string resource error_request.
         * Returns "" when all of them miss.
         */
        @JvmStatic
        fun getText(key: StringKey): String {
            val lowercase = key.name.lowercase(Locale.ENGLISH)
            var text = ""
            val privateText = TextManager.globalPrivateText
            if (privateText != null) {
                try {
                    text = privateText.getString(lowercase)
                } catch (ignore: JSONException) {
                }
            }
            if (text.length == 0) {
                val global = TextManager.globalText
                if (global != null) {
                    try {
                        text = global.getString(lowercase)
                    } catch (ignore: JSONException) {
                    }
                }
            }
            if (text.length == 0 && Business.language != "en") {
                val englishPrivate = TextManager.englishPrivateText
                if (englishPrivate != null) {
                    try {
                        text = englishPrivate.getString(lowercase)
                    } catch (ignore: JSONException) {
                    }
                }
            }
            if (text.length == 0 && Business.language != "en") {
                val english = TextManager.englishText
                if (english != null) {
                    try {
                        text = english.getString(lowercase)
                    } catch (jsonException: JSONException) {
                        ViewUtilsKt.logConcatenated("no such key:", lowercase, Logger.instance, "getEnglishText")
                    }
                } else {
                    // Logged on each lookup that reaches the English step while englishText is
                    // null.
                    Logger.logError("getEnglishText", "englishTextJson is empty")
                }
            }
            // Last resort: the string resource of the same name
            if (text.length == 0) {
                try {
                    val textId = getContext().getResources().getIdentifier(lowercase, "string", getContext().getPackageName())
                    text = getContext().getString(textId)
                } catch (ignore: Resources.NotFoundException) {
                }
            }
            return text
        }

        // The other names the callers give getText.
        @JvmStatic
        fun getString(key: StringKey): String = getText(key)

        fun text(key: StringKey): String = getText(key)

        operator fun get(key: StringKey): String = getText(key)

        operator fun invoke(key: StringKey): String = getText(key)

        /**
         * Key warning_hint_<code>. There is no fallback, so the result is "" when no dictionary
         * has it.
         */
        @JvmStatic
        fun getWarningCodeText(code: Int): String {
            var text = ""
            val privateText = TextManager.globalPrivateText
            if (privateText != null) {
                try {
                    text = privateText.getString("warning_hint_" + code)
                } catch (ignore: JSONException) {
                }
            }
            if (text.length == 0) {
                val global = TextManager.globalText
                if (global != null) {
                    try {
                        text = global.getString("warning_hint_" + code)
                    } catch (jsonException: JSONException) {
                        val message = "no such code:" + code
                        Logger.logError("getWarningCodeText", message)
                    }
                }
            }
            if (text.length == 0 && Business.language != "en") {
                val englishPrivate = TextManager.englishPrivateText
                if (englishPrivate != null) {
                    try {
                        text = englishPrivate.getString("warning_hint_" + code)
                    } catch (ignore: JSONException) {
                    }
                }
            }
            if (text.length == 0 && Business.language != "en") {
                val english = TextManager.englishText
                if (english != null) {
                    try {
                        text = english.getString("warning_hint_" + code)
                    } catch (jsonException: JSONException) {
                        val message = "no such code:" + code
                        Logger.logError("getEnglishWarningCodeText", message)
                    }
                } else {
                    Logger.logError("getEnglishWarningCodeText", "englishTextJson is empty")
                }
            }
            return text
        }

        /**
         * Key weather_code_<weatherId>. A null id is concatenated as "null", giving
         * weather_code_null. There is no fallback: a miss returns "".
         */
        @JvmStatic
        fun getWeatherText(weatherId: String?): String {
            var text = ""
            val privateText = TextManager.globalPrivateText
            if (privateText != null) {
                try {
                    text = privateText.getString("weather_code_" + weatherId)
                } catch (ignore: JSONException) {
                }
            }
            if (text.length == 0) {
                val global = TextManager.globalText
                if (global != null) {
                    try {
                        text = global.getString("weather_code_" + weatherId)
                    } catch (jsonException: JSONException) {
                        ViewUtilsKt.logConcatenated("no such code:", weatherId, Logger.instance, "getWeatherText")
                    }
                }
            }
            if (text.length == 0 && Business.language != "en") {
                val englishPrivate = TextManager.englishPrivateText
                if (englishPrivate != null) {
                    try {
                        text = englishPrivate.getString("weather_code_" + weatherId)
                    } catch (ignore: JSONException) {
                    }
                }
            }
            if (text.length == 0 && Business.language != "en") {
                val english = TextManager.englishText
                if (english != null) {
                    try {
                        text = english.getString("weather_code_" + weatherId)
                    } catch (jsonException: JSONException) {
                        ViewUtilsKt.logConcatenated("no such code:", weatherId, Logger.instance, "getEnglishWeatherText")
                    }
                } else {
                    Logger.logError("getEnglishWeatherText", "englishTextJson is empty")
                }
            }
            return text
        }

        // Returns a JSON object with the text of every comma-separated field that has one
        @JvmStatic
        @Throws(JSONException::class)
        fun getWebTextJson(fieldsStr: String): String {
            // Fields are split on commas without trimming, so "a, b" looks up "a" and " b". A
            // field repeated in the list is put again with the same text.
            val resultJsonObj = JSONObject()
            for (field in fieldsStr.split(",")) {
                var text: String?
                val privateText = TextManager.globalPrivateText
                if (privateText != null) {
                    try {
                        text = privateText.getString(field)
                        if (text == null) {
                            text = ""
                        }
                    } catch (ignore: JSONException) {
                        text = ""
                    }
                } else {
                    text = ""
                }
                // Same order as the other lookups, run again for each field.
                if (text!!.length == 0) {
                    val global = TextManager.globalText
                    if (global != null) {
                        try {
                            text = global.getString(field)
                            if (text == null) {
                                text = ""
                            }
                        } catch (ignore: JSONException) {
                        }
                    }
                }
                if (text!!.length == 0 && Business.language != "en") {
                    val englishPrivate = TextManager.englishPrivateText
                    if (englishPrivate != null) {
                        try {
                            text = englishPrivate.getString(field)
                            if (text == null) {
                                text = ""
                            }
                        } catch (ignore: JSONException) {
                        }
                    }
                }
                if (text!!.length == 0 && Business.language != "en") {
                    val english = TextManager.englishText
                    if (english != null) {
                        try {
                            text = english.getString(field)
                            if (text == null) {
                                text = ""
                            }
                        } catch (jsonException: JSONException) {
                            ViewUtilsKt.logConcatenated("no such key:", field, Logger.instance, "getEnglishWebText")
                        }
                    } else {
                        Logger.logError("getEnglishWebText", "englishTextJson is empty")
                    }
                }
                // A field with no text is left out rather than put as "".
                if (text!!.length > 0) {
                    resultJsonObj.put(field, text)
                }
            }
            // Example: "title,body" with only title known gives an object holding title and its
            // text, without body.
            return resultJsonObj.toString()
        }

        /**
         * Synchronized on TextLookup together with reload, so two first calls cannot both create
         * an instance. The first call creates instance and reloads with the callback wrapped in
         * InitCallback; later calls reload with it wrapped in ReloadCallback.
         */
        @Synchronized
        @Suppress("UNCHECKED_CAST")
        fun ensureLoaded(callback: Function0<Unit>) {
            if (TextManager.instance != null) {
                // TextManager.lookup is this same object, so this is the reload below, entered
                // again under the lock already held.
                TextManager.lookup.reload(ReloadCallback(callback) as Function0<Unit>)
            } else {
                // Set before reload, because each load step there checks instance and does nothing
                // while it is null.
                TextManager.instance = TextManager()
                reload(InitCallback(callback) as Function0<Unit>)
            }
        }

        /**
         * Starts all loads again. Only the global text load carries the callback, wrapped in
         * RefreshCallback; the private and English loads run without it, so the callback tells
         * nothing about them.
         */
        @Synchronized
        fun reload(callback: Function0<Unit>) {
            val textManager = TextManager.instance
            if (textManager != null) {
                TextManager.loadGlobalText(textManager, RefreshCallback(callback))
            }
            val textManager2 = TextManager.instance
            if (textManager2 != null) {
                TextManager.loadGlobalPrivateText(textManager2)
            }
            // The English dictionaries are loaded only for a non-English language. For "en" they
            // are dropped, and the lookups never read them then.
            if (Business.language != "en") {
                val textManager3 = TextManager.instance
                if (textManager3 != null) {
                    TextManager.loadEnglishText(textManager3)
                }
                val textManager4 = TextManager.instance
                if (textManager4 != null) {
                    TextManager.loadEnglishPrivateText(textManager4)
                }
            } else {
                TextManager.englishText = null
                TextManager.englishPrivateText = null
            }
        }

        @JvmStatic
        fun getContext(): Context {
            // The application context, used by the string-resource fallback of getText and
            // getTextByKey.
            return HomgarApp.context
        }
    }
}
