/*
 * The five step methods differ only in name: each hands its step to the context's runOnUiThread
 * helper and returns what that helper returns. The two check methods return the raw PackageManager
 * result, PERMISSION_GRANTED or PERMISSION_DENIED, not a Boolean.
 */
package permission

import android.app.Activity
import android.content.Context
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import app.helpers.runOnUiThread

/**
 * Runs the permission screens' steps on the main thread (execute, request, checkPermissions … all
 * take the context and the step) and answers single permission checks.
 */
object PermissionHelper {

    @JvmStatic
    fun runOnUiThread(context: Context, action: Context.() -> Any?) = context.runOnUiThread(action)

    @JvmStatic
    fun execute(context: Context, action: Context.() -> Any?) = context.runOnUiThread(action)

    @JvmStatic
    fun request(context: Context, action: Context.() -> Any?) = context.runOnUiThread(action)

    @JvmStatic
    fun requestPermission(context: Context, action: Context.() -> Any?) = context.runOnUiThread(action)

    @JvmStatic
    fun checkPermissions(context: Context, action: Context.() -> Any?) = context.runOnUiThread(action)

    @JvmStatic
    fun checkPermission(context: Context, permission: String): Int = ContextCompat.checkSelfPermission(context, permission)

    /**
     * A second name for checkPermission.
     */
    @JvmStatic
    fun check(context: Context, permission: String): Int = checkPermission(context, permission)

    /**
     * True when the user has already denied the permission without choosing not to be asked again,
     * so an explanation should come before asking.
     */
    @JvmStatic
    fun shouldShowRationale(activity: Activity, permission: String): Boolean =
        ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)
}
