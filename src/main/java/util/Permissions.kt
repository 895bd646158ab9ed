package util

import android.Manifest
import android.content.Context
import app.util.ListUtils

/**
 * The permissions the Bluetooth prompt checks, by Android version (the same sets
 * HomGarBaseActivity requests): 31 and up, 28 to 30, and below 28.
 */
val permissionsAndroid12 = arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE)

val permissionsAndroid9 = arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)

val permissionsDefault = arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION)

fun hasPermissions(context: Context, vararg permissions: String): Boolean = ListUtils.hasPermissions(context, *permissions)
