/*
 * These helpers keep no state of their own. Each name lookup turns a 1-based calendar number into
 * a StringKey and resolves it through TextManager on every call, so the text follows the app's
 * current language. The permission fields are three arrays plus six aliases. Each alias points at
 * the same array instance as its source, so changing an element through one name changes it for
 * all. Device-state checks read the system services on every call and cache nothing.
 */
package app.util

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.wifi.WifiManager
import androidx.core.content.ContextCompat
import app.text.Logger
import app.text.TextManager
import com.facebook.react.uimanager.common.ViewUtil
import com.lorrotor.homgar.R
import com.lorrotor.homgar.bean.MainDevice
import security.PasswordEncoder
import text.StringKey

/**
 * Small list, name, permission and device-state helpers the screens share, and the styled
 * attribute arrays of the duration pickers and the count-down progress.
 */
object ListUtils {

    /**
     * The tag that logDebug and logError log under.
     */
    private const val TAG = "ListUtils"

    // ---- lists -------------------------------------------------------------------------------

    @JvmStatic
    fun <T> arrayListOf(items: Array<T>): ArrayList<T> = ArrayList(items.asList())

    /**
     * The call resolves to the standard library's vararg arrayListOf, not this object's array
     * overload, so the item always becomes the only element of a new mutable list.
     */
    @JvmStatic
    fun <T> listOf(item: T): ArrayList<T> = arrayListOf(item)

    /**
     * Gives the same result as listOf; each call returns a new list.
     */
    @JvmStatic
    fun <T> newArrayList(item: T): ArrayList<T> = arrayListOf(item)

    @JvmStatic
    fun <T> asArrayList(item: T): ArrayList<T> = arrayListOf(item)

    /**
     * A null list gives an empty one. The result is a new ArrayList, so adding to or removing from
     * it leaves the caller's list as it is.
     */
    @JvmStatic
    fun toDeviceList(devices: List<MainDevice>?): ArrayList<MainDevice> = ArrayList(devices ?: emptyList())

    /**
     * The result is negative, zero or positive, as with compareTo: compareLong(3, 5) is below
     * zero.
     */
    @JvmStatic
    fun compareLong(first: Long, second: Long): Int = first.compareTo(second)

    @JvmStatic
    fun compareValues(first: Int, second: Int): Int = first.compareTo(second)

    // ---- names -------------------------------------------------------------------------------

    private val weekDays = arrayOf(
        StringKey.WEEK_SUNDAY_S, StringKey.WEEK_MONDAY_S, StringKey.WEEK_TUESDAY_S, StringKey.WEEK_WEDNESDAY_S,
        StringKey.WEEK_THURSDAY_S, StringKey.WEEK_FRIDAY_S, StringKey.WEEK_SATURDAY_S
    )

    /**
     * Index 0 is January, so monthName subtracts 1. For example, monthName(12) reads index 11,
     * December, while 13 reads past the end and getOrNull gives "".
     */
    private val months = arrayOf(
        StringKey.MONTH_JANUARY_S, StringKey.MONTH_FEBRUARY_S, StringKey.MONTH_MARCH_S, StringKey.MONTH_APRIL_S,
        StringKey.MONTH_MAY_S, StringKey.MONTH_JUNE_S, StringKey.MONTH_JULY_S, StringKey.MONTH_AUGUST_S,
        StringKey.MONTH_SEPTEMBER_S, StringKey.MONTH_OCTOBER_S, StringKey.MONTH_NOVEMBER_S, StringKey.MONTH_DECEMBER_S
    )

    /** The short name of a Calendar.DAY_OF_WEEK value (1 is Sunday); "" outside 1..7. */
    @JvmStatic
    fun weekDayName(dayOfWeek: Int): String =
        weekDays.getOrNull(dayOfWeek - 1)?.let { TextManager.TextLookup.getText(it) } ?: ""

    /**
     * These aliases all go through weekDayName: getWeekDayName(1) gives Sunday's short name and 0
     * gives "".
     */
    @JvmStatic
    fun getWeekDayName(dayOfWeek: Int): String = weekDayName(dayOfWeek)

    @JvmStatic
    fun dayOfWeekName(dayOfWeek: Int): String = weekDayName(dayOfWeek)

    @JvmStatic
    fun getDayOfWeekName(dayOfWeek: Int): String = weekDayName(dayOfWeek)

    /** The short name of a month, 1 being January; "" outside 1..12. */
    @JvmStatic
    fun monthName(month: Int): String = months.getOrNull(month - 1)?.let { TextManager.TextLookup.getText(it) } ?: ""

    @JvmStatic
    fun getMonthName(month: Int): String = monthName(month)

    // ---- permissions and device state --------------------------------------------------------

    /** Location permissions for reading the Wi-Fi the phone is on, by Android version. */
    @JvmField
    val permissionsApi31 = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

    @JvmField
    val permissionsApi28 = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)

    @JvmField
    val permissionsBase = arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION)

    @JvmField
    val wifiPermsApi31 = permissionsApi31

    @JvmField
    val wifiPermsApi28 = permissionsApi28

    @JvmField
    val locationPerms = permissionsBase

    @JvmField
    val wifiPermissionsS = permissionsApi31

    @JvmField
    val wifiPermissionsP = permissionsApi28

    @JvmField
    val wifiPermissionsLegacy = permissionsBase

    /**
     * With no permissions passed, all returns true. Otherwise checking stops at the first
     * permission that is not granted.
     */
    @JvmStatic
    fun hasPermissions(context: Context, vararg permissions: String): Boolean =
        permissions.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }

    @JvmStatic
    fun isWifiEnabled(context: Context): Boolean =
        (context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager).isWifiEnabled

    /**
     * Checks only the GPS provider; isLocationEnabled also accepts network location.
     */
    @JvmStatic
    fun isGpsEnabled(context: Context): Boolean =
        (context.getSystemService(Context.LOCATION_SERVICE) as LocationManager).isProviderEnabled(LocationManager.GPS_PROVIDER)

    @JvmStatic
    fun isLocationEnabled(context: Context): Boolean {
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // GPS off with network location on still counts as enabled.
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
            manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    }

    // ---- other -------------------------------------------------------------------------------

    @JvmStatic
    fun hashPassword(password: String): String = PasswordEncoder.encode(password)

    /** 2 for a view of the new (Fabric) renderer, 1 for the classic one, as React Native tells by tag. */
    @JvmStatic
    fun getUIManagerType(viewTag: Int): Int = ViewUtil.getUIManagerType(viewTag)

    @JvmStatic
    fun logDebug(message: String) = Logger.debug(TAG, message)

    @JvmStatic
    fun logError(message: String) = Logger.logError(TAG, message)

    /**
     * These are the attribute id arrays that obtainStyledAttributes takes when reading these
     * views' XML attributes.
     */
    @JvmField
    val minuteDurationPicker: IntArray = R.styleable.HGMinuteDurationPicker

    @JvmField
    val pumpDurationPicker: IntArray = R.styleable.HGPumpDurationPicker

    @JvmField
    val countDownProgressStyleable: IntArray = R.styleable.CountDownProgress

    @JvmField
    val hgImageButtonStyleable: IntArray = R.styleable.HGImageButton
}
