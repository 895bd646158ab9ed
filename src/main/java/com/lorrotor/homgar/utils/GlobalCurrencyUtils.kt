package com.lorrotor.homgar.utils

import app.text.PreferenceDelegate
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.bean.CurrencyBean
import kotlin.reflect.KProperty

/**
 * The currencies of the server's dictionary, kept as JSON in the preferences under "currency",
 * and the symbol of the current home's currency.
 */
object GlobalCurrencyUtils {

    private const val SP_CURRENCY = "currency"

    @JvmField
    val gson = Gson()

    @JvmField
    val currencyPreference = PreferenceDelegate(SP_CURRENCY, "")

    /** The same preference; the dictionary loaders write through either name. */
    @JvmField
    val cache = currencyPreference

    private val currencyJson: String
        get() = currencyPreference.getValue(properties[0]) as String

    /** Index 0 is the property handed to the preference for reading and writing. */
    @JvmField
    val properties: Array<KProperty<*>> = arrayOf(GlobalCurrencyUtils::currencyJson)

    /** The stored currencies; empty until the dictionary was loaded or when it does not parse. */
    @JvmStatic
    fun getCurrencies(): ArrayList<CurrencyBean> {
        val json = currencyJson
        if (json.isEmpty()) return ArrayList()
        return try {
            gson.fromJson<ArrayList<CurrencyBean>>(json, object : TypeToken<ArrayList<CurrencyBean>>() {}.type)
                ?: ArrayList()
        } catch (e: JsonSyntaxException) {
            ArrayList()
        }
    }

    @JvmStatic
    fun getCurrencyList(): ArrayList<CurrencyBean> = getCurrencies()

    /** The symbol of the current home's currency ("$" when none is set). */
    @JvmStatic
    fun getCurrencySymbol(): String = Business.mHome?.getCurrencyCharacter() ?: "$"

    @JvmStatic
    fun getCurrencyUnit(): String = getCurrencySymbol()
}
