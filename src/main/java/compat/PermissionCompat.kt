/*
 * Gives Kotlin and Java callers ContextCompat's permission check as static methods.
 */
package compat

import android.content.Context
import androidx.core.content.ContextCompat

/** Whether a permission is granted (PackageManager.PERMISSION_GRANTED, 0) or not. */
object PermissionCompat {

    @JvmStatic
    fun checkSelfPermission(context: Context, permission: String): Int = ContextCompat.checkSelfPermission(context, permission)

    /**
     * Gives the same result as checkSelfPermission, under a second name.
     */
    @JvmStatic
    fun checkPermission(context: Context, permission: String): Int = checkSelfPermission(context, permission)
}
