/*
 * Picks a signal-strength icon for an ImageView from a reading and a radio type, using
 * comma-separated thresholds taken from TextManager text. A reading is placed in the half-open
 * band between two consecutive thresholds. Values below the first threshold get level 0, and
 * values at or above the last threshold get the top level. ARF always shows one fixed icon. When
 * no icon is chosen, the view is set to GONE instead.
 */
package com.lorrotor.homgar.bean

import android.view.View
import android.widget.ImageView
import text.StringKey
import app.text.TextManager
import com.lorrotor.homgar.R

/** The radio a device reports its signal strength for. */
enum class SignalType { WIFI, BLE, D4G, RF, ARF }

fun ImageView.setSignalStrength(strength: Int?, type: SignalType) {
    val drawableId = when (type) {
        SignalType.WIFI -> {
            val strengthLevelConfig = TextManager
                .getText(StringKey.WIFI_SIGNAL_STRENGTH_CONFIG).split(",")
            // WiFi needs exactly four thresholds for five levels. With any other count no icon is
            // chosen and the view is hidden. A non-numeric entry makes toInt throw, and nothing
            // here catches it.
            if (strengthLevelConfig.size == 4) {
                when {
                    // With thresholds "-80,-70,-60,-50", a reading of -65 falls in -70 until -60
                    // and gets level 2. A reading of -50 gets level 4. A null reading matches no
                    // range because nullable contains returns false, so it reaches the null
                    // branch.
                    strength in Integer.MIN_VALUE until strengthLevelConfig[0].toInt() -> R.mipmap.img_wifi_strength_0
                    strength in strengthLevelConfig[0].toInt() until strengthLevelConfig[1].toInt() -> R.mipmap.img_wifi_strength_1
                    strength in strengthLevelConfig[1].toInt() until strengthLevelConfig[2].toInt() -> R.mipmap.img_wifi_strength_2
                    strength in strengthLevelConfig[2].toInt() until strengthLevelConfig[3].toInt() -> R.mipmap.img_wifi_strength_3
                    strength in strengthLevelConfig[3].toInt()..Integer.MAX_VALUE -> R.mipmap.img_wifi_strength_4
                    // The else branch is reached by a non-null reading only when the thresholds
                    // are not ascending and leave a gap between bands.
                    strength == null -> null
                    else -> R.mipmap.img_wifi_strength_0
                }
            } else {
                null
            }
        }

        SignalType.BLE -> {
            val strengthLevelConfig = TextManager
                .getText(StringKey.BLE_SIGNAL_STRENGTH_CONFIG).split(",")
            // BLE uses three thresholds for four icon levels.
            if (strengthLevelConfig.size == 3) {
                when {
                    strength in Integer.MIN_VALUE until strengthLevelConfig[0].toInt() -> R.mipmap.img_ble_strength_0
                    strength in strengthLevelConfig[0].toInt() until strengthLevelConfig[1].toInt() -> R.mipmap.img_ble_strength_1
                    strength in strengthLevelConfig[1].toInt() until strengthLevelConfig[2].toInt() -> R.mipmap.img_ble_strength_2
                    strength in strengthLevelConfig[2].toInt()..Integer.MAX_VALUE -> R.mipmap.img_ble_strength_3
                    strength == null -> null
                    else -> R.mipmap.img_ble_strength_0
                }
            } else {
                null
            }
        }

        SignalType.D4G -> {
            val strengthLevelConfig = TextManager
                .getText(StringKey.FOURG_SIGNAL_STRENGTH_CONFIG)
            // 4G checks only that the text is non-empty, then reads four thresholds for five
            // levels.
            if (strengthLevelConfig.isNotEmpty()) {
                val levelConfigs = strengthLevelConfig.split(",")

                when {
                    strength in Integer.MIN_VALUE until levelConfigs[0].toInt() -> R.mipmap.img_4g_strength_0
                    strength in levelConfigs[0].toInt() until levelConfigs[1].toInt() -> R.mipmap.img_4g_strength_1
                    strength in levelConfigs[1].toInt() until levelConfigs[2].toInt() -> R.mipmap.img_4g_strength_2
                    strength in levelConfigs[2].toInt() until levelConfigs[3].toInt() -> R.mipmap.img_4g_strength_3
                    strength in levelConfigs[3].toInt()..Integer.MAX_VALUE -> R.mipmap.img_4g_strength_4
                    strength == null -> null
                    else -> R.mipmap.img_4g_strength_0
                }
            } else {
                null
            }
        }

        SignalType.RF -> {
            val stringRes = TextManager
                .getText(StringKey.RF_SIGNAL_STRENGTH_CONFIG)
            // RF reads three thresholds for four levels, after the same non-empty check.
            if (stringRes.isNotEmpty()) {
                val strengthLevelConfig = stringRes.split(",")

                when {
                    strength in Integer.MIN_VALUE until strengthLevelConfig[0].toInt() -> R.mipmap.img_rf_strength_0
                    strength in strengthLevelConfig[0].toInt() until strengthLevelConfig[1].toInt() -> R.mipmap.img_rf_strength_1
                    strength in strengthLevelConfig[1].toInt() until strengthLevelConfig[2].toInt() -> R.mipmap.img_rf_strength_2
                    strength in strengthLevelConfig[2].toInt()..Integer.MAX_VALUE -> R.mipmap.img_rf_strength_3
                    strength == null -> null
                    else -> R.mipmap.img_rf_strength_0
                }
            } else {
                null
            }
        }

        SignalType.ARF -> {
            R.mipmap.img_srf_strength
        }

        else -> {
            null
        }
    }
    // Hiding with GONE rather than INVISIBLE also frees the icon's layout space.
    if (drawableId != null) {
        visibility = View.VISIBLE
        setImageResource(drawableId)
    } else {
        visibility = View.GONE
    }
}
