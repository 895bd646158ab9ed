/*
 * Keeps a process-wide front over two local databases: a HomGarDBHelper for homes, devices and
 * users, and a CountryDbManager for countries and timezones. The home, device and user methods
 * first re-fetch HomGarDBHelper.getInstance(mContext) whenever dbHelper is null or
 * isPlatformChanged() is true. The region methods create regionService only once. Lookups run
 * through helper.use with small query objects that write into a Ref.ObjectRef or a list, which the
 * method then returns. saveDevice, saveDevices, saveHome and saveUser first delete the row by key
 * and then choose a writer by whether anything was deleted.
 */
package app.data.store

import android.annotation.SuppressLint
import android.content.Context
import app.text.Logger
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.bean.Country
import com.lorrotor.homgar.bean.Home
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.bean.Timezone
import com.lorrotor.homgar.bean.User
import com.lorrotor.homgar.db.HomGarDBHelper
import kotlin.jvm.internal.Ref

object LocalDataStore {
    // 该context无法在此初始化，需要客户端初始化，否则使用会报错
    @SuppressLint("StaticFieldLeak")
    lateinit var mContext: Context

    /**
     * Cached helper for the home, device and user tables; callers never set it, since each method
     * replaces it on demand.
     */
    @SuppressLint("StaticFieldLeak")
    @JvmField
    var dbHelper: HomGarDBHelper? = null

    /**
     * Set on the first region query to CountryDbManager.instance, or to a new manager built from
     * mContext; unlike dbHelper it is never refreshed on a platform change.
     */
    @JvmField
    var regionService: CountryDbManager? = null

    val TAG = LocalDataStore::class.java.simpleName

    @JvmStatic
    fun getHome(hid: String, uid: String): Home? {
        if (null == dbHelper || HomGarDBHelper.isPlatformChanged()) {
            dbHelper = HomGarDBHelper.getInstance(mContext)
        }
        var homeInfo: Home? = null
        if (null != dbHelper) {
            // HomeQuery fills homeRef; if nothing matches, element stays null and the method
            // returns null.
            val homeRef = Ref.ObjectRef<Home>()
            dbHelper!!.helper.use(HomeQuery(hid, uid, homeRef))
            homeInfo = homeRef.element
        }
        return homeInfo
    }

    @JvmStatic
    fun getHomesByUid(uid: String): ArrayList<Home>? {
        if (null == dbHelper || HomGarDBHelper.isPlatformChanged()) {
            dbHelper = HomGarDBHelper.getInstance(mContext)
        }

        // Returns null when no helper could be obtained.
        return dbHelper?.queryHomes(uid)
    }

    fun getCountryByIsoCode(isoCode: String): Country? {
        // Business.language picks which localized country table to search; any language not listed
        // falls back to table 0x00. The same mapping is repeated in getCountryByName, so the two
        // must be kept in step.
        val tableId = when (Business.language) {
            "cs" -> 0x09
            "de" -> 0x02
            "es" -> 0x05
            "fr" -> 0x03
            "hu" -> 0x06
            "it" -> 0x04
            "nl" -> 0x07
            "pl" -> 0x08
            "ru" -> 0x0b
            "sk" -> 0x0a
            "zh-CN" -> 0x01
            else -> 0x00
        }

        if (regionService == null) {
            val context = mContext
            regionService = CountryDbManager.instance ?: CountryDbManager(context)
        }
        var country: Country? = null
        if (regionService != null) {
            val countryRef = Ref.ObjectRef<Country>()
            // helper may be null, in which case no lookup runs and the method returns null.
            regionService!!.helper?.use(
                CountryIsoLookup(
                    tableId,
                    isoCode,
                    countryRef
                )
            )
            country = countryRef.element
        }
        return country
    }

    fun getCountryByName(name: String): Country? {
        // Same language-to-table mapping as getCountryByIsoCode, here used to search by name
        // through CountryDomainLookup.
        val tableId = when (Business.language) {
            "cs" -> 0x09
            "de" -> 0x02
            "es" -> 0x05
            "fr" -> 0x03
            "hu" -> 0x06
            "it" -> 0x04
            "nl" -> 0x07
            "pl" -> 0x08
            "ru" -> 0x0b
            "sk" -> 0x0a
            "zh-CN" -> 0x01
            else -> 0x00
        }

        if (regionService == null) {
            val context = mContext
            regionService = CountryDbManager.instance ?: CountryDbManager(context)
        }
        var country: Country? = null
        if (regionService != null) {
            val countryRef = Ref.ObjectRef<Country>()
            regionService!!.helper?.use(
                CountryDomainLookup(
                    tableId,
                    name,
                    countryRef
                )
            )
            country = countryRef.element
        }
        return country
    }

    fun getCountries(tableId: Int): ArrayList<Country> {
        if (regionService == null) {
            val context = mContext
            regionService = CountryDbManager.instance ?: CountryDbManager(context)
        }

        // tableId comes straight from the caller rather than from Business.language; the list
        // stays empty when no helper is available.
        val countries = ArrayList<Country>()
        if (regionService != null) {
            regionService!!.helper?.use(CountryListLoader(tableId, countries))
        }
        return countries
    }

    @JvmStatic
    fun getTimezone(zoneName: String): Timezone? {

        if (regionService == null) {
            val context = mContext
            regionService = CountryDbManager.instance ?: CountryDbManager(context)
        }
        var timezone: Timezone? = null
        if (regionService != null) {
            val timezoneRef = Ref.ObjectRef<Timezone>()
            // Unlike the country lookups, no language table is chosen here; the lookup receives
            // the manager as well as the ref.
            regionService!!.helper?.use(
                TimezoneLookup(
                    zoneName,
                    timezoneRef,
                    regionService!!
                )
            )
            timezone = timezoneRef.element
        }
        return timezone
    }

    fun getTimezonesByCountry(countryCode: String): ArrayList<Timezone> {

        if (regionService == null) {
            val context = mContext
            regionService = CountryDbManager.instance ?: CountryDbManager(context)
        }
        val timezones = ArrayList<Timezone>()
        if (regionService != null) {
            // Fills timezones in place, so an empty list is returned when no helper is available.
            regionService!!.helper?.use(CountryTimezoneQuery(countryCode, timezones))
        }

        return timezones
    }

    @JvmStatic
    fun saveToken(expiresIn: Long, token: String, refreshToken: String) {
        // Expiry is stored as an absolute time in seconds shifted by Business.apiTimeDiff: with
        // now 1000, apiTimeDiff 30 and expiresIn 3600, mExpires becomes 4630.
        val now = System.currentTimeMillis() / 1000
        Business.mToken = token
        Business.mExpires = now + Business.apiTimeDiff + expiresIn
        Business.mRefreshToken = refreshToken
    }

    @JvmStatic
    fun saveDevice(mainDevice: MainDevice) {

        // The device is always tagged with the current home's hid, or with an empty string when no
        // home is set, which overwrites any hid it carried.
        val homeId = Business.mHome?.hid ?: ""
        mainDevice.hid = homeId

        if (null == dbHelper || HomGarDBHelper.isPlatformChanged()) {
            dbHelper = HomGarDBHelper.getInstance(mContext)
        }

        // 更新设备信息
        val affectedRows = dbHelper!!.deleteWhere("MainDeviceTable", "mid", mainDevice.mid)
        // MainDeviceSaver runs when an existing row with this mid was removed, MainDeviceWriter
        // when none existed; in both cases the old row is already gone before the write.
        if (affectedRows > 0) {
            dbHelper?.helper?.use(MainDeviceSaver(mainDevice, dbHelper!!))
        } else {
            // 插入新数据
            dbHelper?.helper?.use(MainDeviceWriter(mainDevice, dbHelper!!))
        }
    }

    // 接受设备HID并保存设备信息
    @JvmStatic
    fun saveDevices(hid: String, devices: ArrayList<MainDevice>?) {
        if (null == dbHelper || HomGarDBHelper.isPlatformChanged()) {
            dbHelper = HomGarDBHelper.getInstance(mContext)
        }

        // Syncs the stored devices of one home to the given list; a null list counts as empty and
        // so removes every stored device of that home.
        dbHelper?.let { helper ->
            val devicesList = devices ?: ArrayList()

            val results = helper.queryMainDevices(hid)

            // Stored devices whose mid is missing from the new list are deleted; each check is a
            // linear find over the incoming list.
            results.forEach { result ->
                val id = result.mid
                val existingDevices = devicesList.find { device ->
                    (device.mid == id)
                }

                if (null == existingDevices) {
                    helper.deleteMainDevice(id)
                }
            }

            // Every incoming device is stamped with the hid argument before saving, replacing the
            // hid it carried.
            devicesList.forEach { device ->
                device.hid = hid
            }

            // Same delete-then-write per device as saveDevice.
            devicesList.forEach { device ->
                val affectedRows = helper.deleteWhere("MainDeviceTable", "mid", device.mid)

                if (affectedRows > 0) {
                    helper.helper.use(MainDeviceSaver(device, helper))
                } else {
                    helper.helper.use(MainDeviceWriter(device, helper))
                }
            }
        }
    }

    fun deleteHomeData(hid: String) {
        if (null == dbHelper || HomGarDBHelper.isPlatformChanged()) {
            dbHelper = HomGarDBHelper.getInstance(mContext)
        }
        dbHelper?.deleteMainDevice(hid)
    }

    fun deleteDevice(mid: String) {
        if (null == dbHelper || HomGarDBHelper.isPlatformChanged()) {
            dbHelper = HomGarDBHelper.getInstance(mContext)
        }
        dbHelper?.deleteMainDevice(mid)
    }

    @JvmStatic
    fun getDevicesByHid(hid: String): ArrayList<MainDevice>? {
        if (null == dbHelper || HomGarDBHelper.isPlatformChanged()) {
            dbHelper = HomGarDBHelper.getInstance(mContext)
        }
        return dbHelper?.queryMainDevices(hid)
    }

    @JvmStatic
    fun saveHome(home: Home) {
        if (null == dbHelper || HomGarDBHelper.isPlatformChanged()) {
            dbHelper = HomGarDBHelper.getInstance(mContext)
        }

        // The row is keyed by the logged-in Business.UID together with home.hid, not by any uid on
        // the home object.
        val uid = Business.UID

        val affectedRows = dbHelper!!.deleteWhereTwo("HomeInfoTable", "hid", home.hid, "uid", uid)
        // HomeInfoWriter runs when a row was removed, HomeInfoInsert when none existed.
        if (affectedRows > 0) {
            // 更新记录
            dbHelper?.helper?.use(HomeInfoWriter(home))
        } else {
            // 插入新数据
            dbHelper?.helper?.use(HomeInfoInsert(home))
        }
    }

    @JvmStatic
    fun saveHomes(uid: String, homeList: ArrayList<Home>) {
        if (null == dbHelper || HomGarDBHelper.isPlatformChanged()) {
            dbHelper = HomGarDBHelper.getInstance(mContext)
        }
        val results = dbHelper?.queryHomes(uid)
        // dbResults is consumed as matches are found, so whatever is left after the loop are
        // stored homes absent from homeList; if the query yields null nothing is inserted, updated
        // or removed.
        results?.let { dbResults ->
            homeList.forEach { targetHome ->
                var targetInfo: Home? = null
                var index = 0
                var found = false
                // index is not advanced after a removal so the element shifted into that slot is
                // checked too; for stored rows [A, B, A] and target A both A rows are removed and
                // the last copy is kept.
                while (index < dbResults.size) {
                    if (targetHome.hid == dbResults[index].hid) {
                        targetInfo = dbResults[index].copy()
                        dbResults.removeAt(index)
                        found = true
                        continue
                    }
                    index++
                }

                // New homes are inserted with only hid, uid and name.
                if (!found) {  // 数据库中不存在，需要插入
                    dbHelper?.helper?.use(
                        HomeInfoMinimalInsert(
                            targetHome.hid,
                            uid,
                            targetHome.homeName
                        )
                    )
                } else {
                    // An existing home is rewritten only when homeVersion differs; equal versions
                    // leave the stored row untouched.
                    if (targetInfo!!.homeVersion != targetHome.homeVersion) {
                        dbHelper?.helper?.use(HomeNameUpdater(targetHome))
                    }
                }
            }

            // Leftover stored homes are cleaned up with Business.UID, not with the uid argument
            // used for the query.
            dbResults.forEach { remainingHome ->
                dbHelper?.helper?.use(
                    HomeInfoCleanup(
                        remainingHome.hid,
                        Business.UID,
                        dbHelper!!
                    )
                )
            }
        }
    }

    @JvmStatic
    fun saveUser(user: User) {
        if (null == dbHelper || HomGarDBHelper.isPlatformChanged()) {
            dbHelper = HomGarDBHelper.getInstance(mContext)
        }

        val affectedRows = dbHelper!!.deleteWhere("UserInfoTable", "uid", user.uid)
        // UserInfoInsert runs when a row for user.uid was deleted, UserInfoWriter when none
        // existed; both branches log at error level with the helper's TAG.
        if (affectedRows > 0) {
            dbHelper?.let { helper ->
                helper.helper.use(UserInfoInsert(user))
                helper.let { Logger.logError(it.TAG, "更新一个UserInfoTable的记录") }
            }
        } else {
            dbHelper?.let { helper ->
                helper.helper.use(UserInfoWriter(user))
                helper.let { Logger.logError(it.TAG, "插入一个UserInfoTable的记录") }
            }
        }
    }
}
