/*
 * Static entry points that Java code can call, each forwarding to a Kotlin collection function or
 * to ListUtils, PermissionUtils or PasswordEncoder without adding logic of its own.
 */
package app.util

import android.content.Context
import permission.PermissionUtils
import security.PasswordEncoder

/** Small collection, device-state and password helpers. */
object ArrayUtils {

    /**
     * Returns whatever the list's addAll reports, which is true only if the list changed; an empty
     * array therefore gives false.
     */
    @JvmStatic
    fun <T> addAll(list: MutableList<T>, items: Array<out T>): Boolean = list.addAll(items)

    @JvmStatic
    fun isLocationEnabled(context: Context): Boolean = ListUtils.isLocationEnabled(context)

    @JvmStatic
    fun hasLocationPermission(context: Context): Boolean = PermissionUtils.hasLocationPermission(context)

    @JvmStatic
    fun encryptPassword(password: String): String = PasswordEncoder.encode(password)

    @JvmStatic
    fun toPrimitiveArray(items: Array<Byte>): ByteArray = items.toByteArray()

    /** The bytes, each written by transform, with no separator. */
    @JvmStatic
    fun joinToString(bytes: ByteArray, transform: (Byte) -> CharSequence): String = bytes.joinToString("", transform = transform)

    @JvmStatic
    fun <T> iterator(items: Array<T>): Iterator<T> = items.iterator()

}
