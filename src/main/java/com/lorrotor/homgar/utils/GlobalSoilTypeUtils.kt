/*
 * Supplies the soil type list: it parses the JSON held in the soil_type preference, orders it by
 * numeric code and wraps each entry's param, falling back to six built-in entries when nothing is
 * stored or the stored list is empty. soilTypePreference, cache and soilTypeStr share one
 * delegate, so a write through any of them is what getSoilTypes reads.
 */
package com.lorrotor.homgar.utils

import com.lorrotor.homgar.bean.SoilTypeBean
import com.lorrotor.homgar.bean.SoilTypeDataBean
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import app.text.PreferenceDelegate

import java.lang.reflect.Type
import kotlin.reflect.KProperty

object GlobalSoilTypeUtils {
    private val SP_SOIL_TYPE = "soil_type"

    /** The stored soil types; the dictionary loaders write the JSON through either name. */
    @JvmField
    val soilTypePreference = PreferenceDelegate(SP_SOIL_TYPE, "")

    @JvmField
    val cache = soilTypePreference

    private var soilTypeStr: String by soilTypePreference

    /** Index 0 is the property handed to the preference for reading and writing. */
    @JvmField
    val properties: Array<KProperty<*>> = arrayOf(GlobalSoilTypeUtils::soilTypeStr)

    @JvmField
    val gson = Gson()

    private val defaultSoilTypes = arrayListOf<SoilTypeDataBean>(
        SoilTypeDataBean("0024272A36475E828C949CA2"),
        SoilTypeDataBean("01181C2028324352606B7681"),
        SoilTypeDataBean("021D20232B374A5F6A8F949E"),
        SoilTypeDataBean("03272D333E50648091989DA2"),
        SoilTypeDataBean("042B2F33383E465A6E828C96"),
        SoilTypeDataBean("05151B25303B454E565D6368")
    )

    fun getSoilTypeList(): ArrayList<SoilTypeDataBean> = getSoilTypes()

    /**
     * Entries whose code isn't a number sort as 0. The fallback is a shallow clone, so changing
     * the returned list leaves the defaults intact while the beans themselves are shared.
     */
    fun getSoilTypes(): ArrayList<SoilTypeDataBean> {
        var soilTypes = ArrayList<SoilTypeDataBean>()

        val aType: Type = object : TypeToken<ArrayList<SoilTypeBean?>?>() {}.type

        if (soilTypeStr.isNotEmpty()) {
            val list = gson.fromJson<ArrayList<SoilTypeBean>>(soilTypeStr, aType)
            if (list.size > 1) list.sortBy { it.code.toLongOrNull() ?: 0L }
            for (soilTypeBean in list) {
                soilTypes.add(SoilTypeDataBean(soilTypeBean.param))
            }
        }
        if (soilTypes.isEmpty()) {
            @Suppress("UNCHECKED_CAST")
            soilTypes = defaultSoilTypes.clone() as ArrayList<SoilTypeDataBean>
        }
        return soilTypes
    }
}
