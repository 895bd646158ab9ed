/*
 * Sorts the device's active connection into a NetWorkState value using ConnectivityManager, and
 * TelephonyManager for mobile links. WiFi and Ethernet map directly, mobile connections go through
 * the subtype and roaming checks, and anything else stays NONE.
 */
package com.lorrotor.homgar.utils.network

import android.content.Context
import android.net.ConnectivityManager
import android.telephony.TelephonyManager

object NetStateUtils {
    // 获取APN类型
    fun getAPNType(context: Context): NetWorkState {
        var netType = NetWorkState.NONE
        val connMgr = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network the method returns NONE at once, before any type check.
        val activeNetInfo = connMgr.activeNetworkInfo ?: return netType
        when (activeNetInfo.type) {
            ConnectivityManager.TYPE_WIFI -> {
                netType = NetWorkState.WIFI
            }
            ConnectivityManager.TYPE_MOBILE -> {
                val mobileType = activeNetInfo.subtype
                val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                // Subtype and roaming decide which branch matches, but every branch here,
                // including else, yields GPRS.
                netType = when {
                    mobileType == TelephonyManager.NETWORK_TYPE_LTE && !telephonyManager.isNetworkRoaming -> NetWorkState.GPRS
                    mobileType == TelephonyManager.NETWORK_TYPE_UMTS || mobileType == TelephonyManager.NETWORK_TYPE_HSDPA
                            || (mobileType == TelephonyManager.NETWORK_TYPE_EVDO_0 && !telephonyManager.isNetworkRoaming) -> NetWorkState.GPRS
                    mobileType == TelephonyManager.NETWORK_TYPE_GPRS || mobileType == TelephonyManager.NETWORK_TYPE_EDGE
                            || (mobileType == TelephonyManager.NETWORK_TYPE_CDMA && !telephonyManager.isNetworkRoaming) -> NetWorkState.GPRS
                    else -> NetWorkState.GPRS
                }
            }
            ConnectivityManager.TYPE_ETHERNET -> {
                netType = NetWorkState.ETHERNET
            }
        }
        // Connection types other than WiFi, mobile or Ethernet leave netType at NONE.
        return netType
    }
}
