/*
 * Holds one home's settings (id, version, zone, location, a packed hex unit string, a currency
 * code, rooms and info ids) and moves them between Android components through a Parcel.
 * writeToParcel and Creator.createFromParcel must keep the same field order and the same 0/1
 * presence markers, or every later field is misread. The unit getters all read the unit string as
 * hex: the first two characters hold bit flags for clock, temperature, length, volume and air
 * pressure, and the next two hold the date format. getTimeZone looks the zone name up in the local
 * region database and caches the answer in two private fields, so repeated calls with an unchanged
 * zoneName skip the query. The currency getters map the numeric code through GlobalCurrencyUtils
 * and fall back to "$".
 */
package com.lorrotor.homgar.bean

import android.os.Parcel
import android.os.Parcelable
import com.lorrotor.homgar.utils.GlobalCurrencyUtils
import app.dialog.CommonUtils.logNumberFormatError
import app.data.store.CountryDbManager
import app.data.store.LocalDataStore
import app.text.Logger
import text.StringKey
import app.text.TextManager
import kotlin.jvm.internal.Ref
import app.data.store.TimezoneByZoneQuery

/**
 * equals, hashCode and toString are written out by hand but cover the same fifteen constructor
 * properties, so the private time-zone cache below never affects equality.
 */
data class Home(
    var hid: String,
    var homeVersion: Long? = -1L,

    var homeName: String,
    var owner: Int?,
    var rightCode: Int?,
    var zoneName: String?,
    var zoneOffset: Int,
    var zoneDst: String?,

    var lat: Int?,
    var lon: Int?,
    var address: String?,

    var unit: String = "0000",
    var currency: Int = 0,
    var rooms: ArrayList<Room>? = ArrayList(),
    var infoParam: String? = ""
) : Parcelable {
    /**
     * Unlike the primary constructor's defaults, homeVersion, rooms and infoParam start as null
     * here, while unit and currency keep "0000" and 0.
     */
    constructor() : this(
        hid = "",
        homeVersion = null,
        homeName = "",
        owner = null,
        rightCode = null,
        zoneName = null,
        zoneOffset = 0,
        zoneDst = null,
        lat = null,
        lon = null,
        address = null,
        rooms = null,
        infoParam = null
    )

    /**
     * Each nullable number is written as an int flag, 0 for absent or 1 followed by the value;
     * strings go in directly because writeString accepts null.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(hid)
        if (homeVersion == null) parcel.writeInt(0).let { } else parcel.writeInt(1).also { parcel.writeLong(homeVersion!!) }
        parcel.writeString(homeName)
        if (owner == null) parcel.writeInt(0).let { } else parcel.writeInt(1).also { parcel.writeInt(owner!!) }
        if (rightCode == null) parcel.writeInt(0).let { } else parcel.writeInt(1).also { parcel.writeInt(rightCode!!) }
        parcel.writeString(zoneName)
        parcel.writeInt(zoneOffset)
        parcel.writeString(zoneDst)
        if (lat == null) parcel.writeInt(0).let { } else parcel.writeInt(1).also { parcel.writeInt(lat!!) }
        if (lon == null) parcel.writeInt(0).let { } else parcel.writeInt(1).also { parcel.writeInt(lon!!) }
        parcel.writeString(address)
        parcel.writeString(unit)
        parcel.writeInt(currency)
        // A null list writes only 0, while an empty list writes 1 then a count of 0, so the reader
        // can tell them apart.
        if (rooms == null) parcel.writeInt(0).let { } else parcel.writeInt(1).also { parcel.writeInt(rooms!!.size).also { rooms!!.forEach { parcel.writeParcelable(it, flags) } } }
        parcel.writeString(infoParam)
    }

    override fun describeContents() = 0

    /**
     * Splits infoParam on commas into a new list each call, e.g. "a,b" gives [a, b]; null gives an
     * empty list, but "" gives one empty string.
     */
    fun getInfoParamIds(): ArrayList<String> {
        val infoParamIds = ArrayList<String>()
        val list = infoParam?.split(",")?.let { ArrayList(it) }
        if (list != null) {
            infoParamIds.addAll(list)
        }
        return infoParamIds
    }

    // Property forms of the getters below, as the Kotlin callers read them (home.timeZone ...).
    @get:JvmName("timeZoneValue") val timeZone: String get() = getTimeZone()
    @get:JvmName("timeUnitValue") val timeUnit: Int get() = getTimeUnit()
    @get:JvmName("dateFormatValue") val dateFormat: Int get() = getDateFormat()
    @get:JvmName("temperatureUnitValue") val temperatureUnit: Int get() = getTemperatureUnit()
    @get:JvmName("lengthUnitValue") val lengthUnit: Int get() = getLengthUnit()
    @get:JvmName("volumeUnitValue") val volumeUnit: Int get() = getVolumeUnit()
    @get:JvmName("airPressureUnitValue") val airPressureUnit: Int get() = getAirPressureUnit()
    @get:JvmName("currencySettingDisplayValue") val currencySettingDisplay: String get() = getCurrencySettingDisplay()
    @get:JvmName("currencyCharacterValue") val currencyCharacter: String get() = getCurrencyCharacter()
    @get:JvmName("infoParamIdsValue") val infoParamIds: ArrayList<String> get() = getInfoParamIds()
    /** The daylight-saving rule of the home's zone (the server's dstTime). */
    val dstTime: String? get() = zoneDst

    /**
     * These cache fields are not constructor properties, so they are neither parcelled nor
     * compared, and a Home rebuilt from a parcel repeats the lookup.
     */
    private var lastZoneName: String? = null
    private var lastTimeZone: String? = null
    fun getTimeZone(): String {
        return if (zoneName != null) {
            // The query reruns when zoneName has changed or the last result was empty, so a failed
            // lookup is retried on every call.
            if (lastZoneName != zoneName || lastTimeZone.isNullOrEmpty()) {
                val name = zoneName!!
                lastZoneName = name
                var timezone: Timezone? = null
                if (name.isNotEmpty()) {
                    // Lazily create the shared database manager.
                    if (LocalDataStore.regionService == null) {
                        val context = LocalDataStore.mContext
                        // Reuses CountryDbManager.instance when set, otherwise builds one from the
                        // stored context, and keeps it in LocalDataStore for later calls.
                        LocalDataStore.regionService = CountryDbManager.instance ?: CountryDbManager(context)
                    }
                    val dbManager = LocalDataStore.regionService
                    if (dbManager != null) {
                        val database = dbManager.helper
                        if (database != null) {
                            // Whatever TimezoneByZoneQuery leaves in the ref's element after
                            // database.use returns becomes the result; if it is still null, an
                            // empty zone is cached.
                            timezone = Ref.ObjectRef<Timezone>().also { database.use(TimezoneByZoneQuery(name, it)) }.element
                        }
                    }
                }
                val found = timezone
                if (found != null) lastTimeZone = found.zone else lastTimeZone = ""
            }
            // Cannot be null here: either the branch above just set it, or it was skipped because
            // the value was already non-empty.
            lastTimeZone!!
        } else ""
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Units of measurement.
    //
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    companion object {
        /**
         * Values the unit getters below return; each group matches the bit field it decodes.
         */
        const val TIME_TYPE_24H = 0
        const val TIME_TYPE_12H = 1

        const val TEMP_TYPE_CELSIUS = 0
        const val TEMP_TYPE_FAHRENHEIT = 1

        const val LENGTH_TYPE_METRIC = 0
        const val LENGTH_TYPE_IMPERIAL = 1

        const val VOLUME_TYPE_METRIC = 0
        const val VOLUME_TYPE_IMPERIAL = 1

        const val AIR_PRESSURE_TYPE_PA = 0
        const val AIR_PRESSURE_TYPE_IN_HG = 1
        const val AIR_PRESSURE_TYPE_MM_HG = 2

        @JvmField
        val CREATOR: Parcelable.Creator<Home> = Creator()
    }

    class Creator : Parcelable.Creator<Home> {
        /**
         * hid, homeName and unit are read with !!, which matches writeToParcel always writing
         * non-null strings for them.
         */
        override fun createFromParcel(parcel: Parcel): Home {
            return Home(
                parcel.readString()!!,
                parcel.readInt().let { if (it == 0) null else parcel.readLong() },
                parcel.readString()!!,
                parcel.readInt().let { if (it == 0) null else parcel.readInt() },
                parcel.readInt().let { if (it == 0) null else parcel.readInt() },
                parcel.readString(),
                parcel.readInt(),
                parcel.readString(),
                parcel.readInt().let { if (it == 0) null else parcel.readInt() },
                parcel.readInt().let { if (it == 0) null else parcel.readInt() },
                parcel.readString(),
                parcel.readString()!!,
                parcel.readInt(),
                parcel.readInt().let {
                    // The count read after the 1 flag sizes the list; each Room is read with
                    // Home's class loader.
                    if (it == 0) null
                    else parcel.readInt().let { n -> ArrayList<Room>(n).apply { repeat(n) { add(parcel.readParcelable(Home::class.java.classLoader)!!) } } }
                },
                parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<Home?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * 0: 24-hour clock.
     * 1: 12-hour clock.
     */
    fun getTimeUnit(): Int {

        // 01234567   01234567
        // xxxx xxx0  0000 0000

        // Note that the unit hex should be 4 hex characters by design. e.g. 0000.
        // Defend against anyone pushing a shorter hex.
        while (unit.length < 2) {
            // Padding appends to the property itself, so a short unit stays changed, and that
            // shows up in equals, hashCode and the parcel.
            unit += "0"
        }
        try {
            // Bit 0 of the first byte; e.g. unit "06" is 0b110, giving 0 (24-hour clock). A
            // non-hex string is logged and falls through to 0.
            return unit.substring(0, 2).toInt(16).shr(0).and(0x01)
        }
        catch (e: NumberFormatException) {
            logNumberFormatError(e, Logger.instance, "timeUnit")
        }
        return 0
    }

    fun getDateFormat(): Int {

        // Note that the unit hex should be 4 hex characters by design. e.g. 0000.
        // Defend against anyone pushing a shorter hex.
        while (unit.length < 4) {
            unit += "0"
        }
        return try {
            // Returns the whole second byte (0 to 255), not a single bit; e.g. "0003" gives 3.
            unit.substring(2, 4).toInt(16)
        }
        catch (e: NumberFormatException) {
            logNumberFormatError(e, Logger.instance, "dateFormat")
            0
        }
    }

    /**
     * 0: Celsius.
     * 1: Fahrenheit.
     */
    fun getTemperatureUnit(): Int {

        // 01234567   01234567
        // xxxx xx0x  0000 0000

        // Note that the unit hex should be 4 hex characters by design. e.g. 0000.
        // Defend against anyone pushing a shorter hex.
        while (unit.length < 2) {
            unit += "0"
        }
        try {
            // Bit 1 of the first byte; with "06" this is 1, Fahrenheit.
            return unit.substring(0, 2).toInt(16).shr(1).and(0x01)
        }
        catch (e: NumberFormatException) {
            logNumberFormatError(e, Logger.instance, "temperatureUnit")
        }
        return 0
    }

    /**
     * 0: metric.
     * 1: imperial.
     */
    fun getLengthUnit(): Int {

        // 01234567   01234567
        // xxxx x0xx  0000 0000

        // Note that the unit hex should be 4 hex characters by design. e.g. 0000.
        // Defend against anyone pushing a shorter hex.
        while (unit.length < 2) {
            unit += "0"
        }
        try {
            // Bit 2 of the first byte; with "06" this is 1, imperial.
            return unit.substring(0, 2).toInt(16).shr(2).and(0x01)
        }
        catch (e: NumberFormatException) {
            logNumberFormatError(e, Logger.instance, "lengthUnit")
        }
        return 0
    }

    /**
     * 0: metric.
     * 1: imperial.
     */
    fun getVolumeUnit(): Int {

        // 01234567   01234567
        // xxx0 xxxx  0000 0000

        // Note that the unit hex should be 4 hex characters by design. e.g. 0000.
        // Defend against anyone pushing a shorter hex.
        while (unit.length < 2) {
            unit += "0"
        }
        try {
            // Bit 4 of the first byte; e.g. a unit of "5" is padded to "50", which is 0x50 = 0101
            // 0000, giving 1.
            return unit.substring(0, 2).toInt(16).shr(4).and(0x01)
        }
        catch (e: NumberFormatException) {
            logNumberFormatError(e, Logger.instance, "volumeUnit")
        }
        return 0
    }

    /**
     * 0: Pa.
     * 1: inHg .
     * 2: mmHg.
     */
    fun getAirPressureUnit(): Int {

        // 01234567   01234567
        // x00x xxxx  0000 0000

        // Note that the unit hex should be 4 hex characters by design. e.g. 0000.
        // Defend against anyone pushing a shorter hex.
        while (unit.length < 2) {
            unit += "0"
        }
        try {
            // Two bits, 5 and 6; "50" gives 0x50 >> 5 = 2, mmHg. A value of 3 is possible even
            // though no constant names it.
            return unit.substring(0, 2).toInt(16).shr(5).and(0x03)
        }
        catch (e: NumberFormatException) {
            logNumberFormatError(e, Logger.instance, "airPressureUnit")
        }
        return 0
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Currency.
    //
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    fun getCurrencySettingDisplay(): String {
        // Code 0 shows the localized "others" text here, whereas getCurrencyCharacter shows "$"
        // for the same code.
        return if (currency == 0)
            TextManager.getText(StringKey.COMMON_OTHERS)
        else
            getCurrencyCharacter()
    }

    /**
     * Returns the name of the matching currency, or "$" if there is none.
     */
    fun getCurrencyCharacter(): String {

        // The list is fetched before the zero check, so it is requested even when the early "$"
        // return is taken.
        val currencies = GlobalCurrencyUtils.getCurrencies()

        // '$' is the default currency character.
        if (currency == 0) {
            return "$"
        }
        val filteredCurrencies = currencies.filter({ it.code == currency })
        var currencyCharacter = ""
        for (c in filteredCurrencies)
            // If several currencies share the code, the last one wins; an empty name counts as no
            // match and yields "$".
            currencyCharacter = c.name
        return if (currencyCharacter.isNotEmpty()) currencyCharacter else "$"
    }

    override fun toString(): String {
        return "Home(hid=$hid, homeVersion=$homeVersion, homeName=$homeName, owner=$owner, rightCode=$rightCode, " +
                "zoneName=$zoneName, zoneOffset=$zoneOffset, zoneDst=$zoneDst, lat=$lat, lon=$lon, address=$address, " +
                "unit=$unit, currency=$currency, rooms=$rooms, infoParam=$infoParam)"
    }

    /**
     * Compares all fifteen constructor properties in the same order hashCode combines them; rooms
     * is compared as a list, so element order matters.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Home) return false
        if (hid != other.hid) return false
        if (homeVersion != other.homeVersion) return false
        if (homeName != other.homeName) return false
        if (owner != other.owner) return false
        if (rightCode != other.rightCode) return false
        if (zoneName != other.zoneName) return false
        if (zoneOffset != other.zoneOffset) return false
        if (zoneDst != other.zoneDst) return false
        if (lat != other.lat) return false
        if (lon != other.lon) return false
        if (address != other.address) return false
        if (unit != other.unit) return false
        if (currency != other.currency) return false
        if (rooms != other.rooms) return false
        if (infoParam != other.infoParam) return false
        return true
    }

    override fun hashCode(): Int {
        // The standard multiply-by-31 fold; each null contributes 0, which keeps it consistent
        // with equals.
        var result = hid.hashCode()
        result = 31 * result + (homeVersion?.hashCode() ?: 0)
        result = 31 * result + homeName.hashCode()
        result = 31 * result + (owner?.hashCode() ?: 0)
        result = 31 * result + (rightCode?.hashCode() ?: 0)
        result = 31 * result + (zoneName?.hashCode() ?: 0)
        result = 31 * result + zoneOffset
        result = 31 * result + (zoneDst?.hashCode() ?: 0)
        result = 31 * result + (lat?.hashCode() ?: 0)
        result = 31 * result + (lon?.hashCode() ?: 0)
        result = 31 * result + (address?.hashCode() ?: 0)
        result = 31 * result + unit.hashCode()
        result = 31 * result + currency
        result = 31 * result + (rooms?.hashCode() ?: 0)
        result = 31 * result + (infoParam?.hashCode() ?: 0)
        return result
    }

    /**
     * Returns the first room whose rid equals RID, or null when rooms is null or nothing matches.
     */
    fun getRoom(RID: String): Room? {
        var roomToReturn: Room? = null
        if (rooms != null) {
            for (r in rooms!!) {
                if (r.rid == RID) {
                    roomToReturn = r
                    break
                }
            }
        }
        return roomToReturn
    }
}
