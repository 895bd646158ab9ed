/*
 * Gives one short haptic pulse of 80 ms at default amplitude, choosing the vibration API by SDK
 * level: VibratorManager on 31 and newer, a VibrationEffect on 26 and newer, and the plain
 * millisecond overload below that.
 */
package app.text

import android.content.Context
import android.os.Build
import android.os.CombinedVibration
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

object VibratorUtils {

    @JvmStatic
    fun vibrate2(mContext: Context) {
        // The checks run newest first, so each device uses the newest API its level offers; for
        // example SDK 29 fails the S test and takes vibrateApi26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            vibrateApi31(mContext)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrateApi26(mContext)
        } else {
            vibrateApi23(mContext)
        }
    }

    @JvmStatic
    fun vibrate(mContext: Context) = vibrate2(mContext)

    private fun vibrateApi31(context: Context) {
        Logger.logError("VibratorUtils", "vibrateApi31")
        val vibratorManager = context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager
        // createParallel plays the same one-shot effect on every vibrator the manager controls.
        val combinedVibration = CombinedVibration.createParallel(VibrationEffect.createOneShot(80, VibrationEffect.DEFAULT_AMPLITUDE))
        vibratorManager.vibrate(combinedVibration)
    }

    private fun vibrateApi26(context: Context) {
        Logger.logError("VibratorUtils", "vibrateApi26")
        val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        vibrator.vibrate(VibrationEffect.createOneShot(80, VibrationEffect.DEFAULT_AMPLITUDE))
    }

    private fun vibrateApi23(context: Context) {
        Logger.logError("VibratorUtils", "vibrateApi23")
        val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        vibrator.vibrate(80)
    }

}
