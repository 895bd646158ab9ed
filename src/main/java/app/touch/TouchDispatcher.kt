/*
 * Routes touches from several screens through one View.OnTouchListener: the constructor's kind
 * picks a branch, and that branch casts target to the type it expects, so kind and target must
 * match or the cast throws ClassCastException. Branches 0, 2 and 3 dim a button while it is
 * pressed and return false, so the button still gets its click. Branches 1, 4 and 5 act only on
 * ACTION_UP and return true. In those branches, an unchecked box opens a settings fragment, while
 * a checked one builds a change and sends it through the fragment's presenter, with a vibration
 * first. Any other kind treats target as a NullMenuEditText and, on ACTION_DOWN, turns off its
 * editor's insertion and selection controllers by reflection.
 */
package app.touch

import app.ui.adapter.UtilityHelper
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.bean.TariffItemBean
import com.lorrotor.homgar.ui.fragment.device.HCS003FRF.HCS003FRFFragment
import com.lorrotor.homgar.ui.fragment.device.HCS0528ARF.HCS0528ARFSettingsFragment
import com.lorrotor.homgar.ui.fragment.device.HTV103FRF.ControllerPortFragment
import com.lorrotor.homgar.ui.fragment.device.HWG004WRF.HWG004WRFFragment
import com.lorrotor.homgar.ui.fragment.device.TariffItemSettingsFragment
import com.lorrotor.homgar.ui.fragment.device.TariffSettingFragment
import com.lorrotor.homgar.ui.fragment.device.WarningSettingsFragment
import com.lorrotor.homgar.ui.fragment.device.WarningValueSettingsFragment
import com.lorrotor.homgar.ui.widget.NullMenuEditText
import app.text.Logger
import text.StringKey
import app.text.TextManager
import app.text.VibratorUtils

/**
 * target is stored as Any and is only cast when a touch arrives, so a kind that does not match
 * target fails at the first touch, not at construction.
 */
class TouchDispatcher(
    val target: Any,
    val kind: Int
) : View.OnTouchListener {

    /**
     * Returning true consumes the event, so the view's own touch handling does not run; returning
     * false lets that handling proceed.
     */
    override fun onTouch(v: View, event: MotionEvent): Boolean {

        // Values 0 to 5 select the fragment branches; every other value, negative ones included,
        // falls to the NullMenuEditText branch.
        when (kind) {

            /* HCS003FRF */
            0 -> {
                // Dims the timer button while pressed (0.5 on DOWN, 1 on UP or CANCEL). Returns false
                // so the button's own click still fires.
                val f = target as HCS003FRFFragment
                when (event.action) {
                    MotionEvent.ACTION_DOWN ->
                        f.btnTimer.setAlpha(0.5f)
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL ->
                        f.btnTimer.setAlpha(1f)
                }
                return false
            }

            /* HCS0528ARFSettingsFragment */
            1 -> {
                val f = target as HCS0528ARFSettingsFragment

                // Only the release acts. DOWN and MOVE are still consumed by the return true
                // below, so this touch never flips the checkbox itself.
                if (event.action == MotionEvent.ACTION_UP) {
                    val role = Business.mHome

                    // Proceeds when the home's owner or rightCode equals 1. With a null mHome both
                    // comparisons are false, and the tap is consumed with no effect.
                    if ((role?.owner == 1) || (Business.mHome?.rightCode == 1)) {

                        // A null mainDevice also lands here, since null != 1, so the disabled hint
                        // is shown.
                        if (f.mainDevice?.enabled != 1) {
                            UtilityHelper.dispatchResult(
                                TextManager.lookup,
                                StringKey.GATEWAY_DISABLE_HINT
                            )
                        } else {

                            // If unchecked, the value-entry screen opens with type 0; if checked,
                            // both temperature flags are cleared and sent instead.
                            if (!f.cbTemperature.isChecked) {
                                val args = Bundle().apply {
                                    putString("MID", f.mid)
                                    putInt("addr", f.addr)
                                    putInt("type", 0)
                                }

                                VibratorUtils.vibrate2(f.getAppContext())
                                f.startFragment(
                                    WarningValueSettingsFragment().apply {
                                        arguments = args
                                    }
                                )
                            } else {
                                // Without a sub device nothing is sent, and this return ends
                                // onTouch with the event consumed.
                                val sub = f.subDevice ?: return true
                                val newDevice = sub.copy()

                                // Both temperature flags are turned off on the bean returned by
                                // originalWarningBean.copy(), and its warningParam becomes
                                // newDevice's weatherSensorWarningParam.
                                val warningBean =
                                    f.originalWarningBean.copy().apply {
                                        isLowTempOn = false
                                        isHighTempOn = false
                                    }

                                newDevice.weatherSensorWarningParam =
                                    warningBean.warningParam

                                VibratorUtils.vibrate2(f.getAppContext())
                                // Sends newDevice.param and newDevice together; a null home or
                                // main device makes hid or iotId fall back to an empty string.
                                f.getPresenter().setSubDeviceParam(
                                    Business.mHome?.hid ?: "",
                                    f.mainDevice?.iotId ?: "",
                                    newDevice.param,
                                    newDevice
                                )
                            }
                        }
                    }
                }
                return true
            }

            /* ControllerPortFragment */
            2 -> {
                // Same press-dimming as kind 0, here on btnStatistics; returning false keeps its
                // click working.
                val f = target as ControllerPortFragment
                when (event.action) {
                    MotionEvent.ACTION_DOWN ->
                        f.btnStatistics.setAlpha(0.5f)
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL ->
                        f.btnStatistics.setAlpha(1f)
                }
                return false
            }

            /* HWG004WRFFragment */
            3 -> {
                // Same press-dimming again, on this fragment's btnTimer.
                val f = target as HWG004WRFFragment
                when (event.action) {
                    MotionEvent.ACTION_DOWN ->
                        f.btnTimer.setAlpha(0.5f)
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL ->
                        f.btnTimer.setAlpha(1f)
                }
                return false
            }

            /* TariffSettingFragment */
            4 -> {
                val f = target as TariffSettingFragment
                // Unlike kinds 1 and 5, this branch checks no owner or rightCode before acting.
                if (event.action == MotionEvent.ACTION_UP) {
                    // Looks the main device up by f.mid; if none is found, the event is consumed
                    // and nothing else happens.
                    val device = Business.getMainDevice(f.mid) ?: return true
                    if (device.enabled != 1) {
                        UtilityHelper.dispatchResult(
                            TextManager.lookup,
                            StringKey.GATEWAY_DISABLE_HINT
                        )
                    } else {
                        // If unchecked, TariffItemSettingsFragment opens for a new TariffItemBean
                        // flagged is_new at position 0; if checked, the existing tariff is reset
                        // and saved.
                        if (!f.switchBox.isChecked) {
                            val args = Bundle().apply {
                                putString("MID", f.mid)
                                putParcelable("data", TariffItemBean())
                                putBoolean("is_new", true)
                                putInt("position", 0)
                            }
                            VibratorUtils.vibrate2(f.getAppContext())
                            f.startFragment(
                                TariffItemSettingsFragment().apply {
                                    arguments = args
                                }
                            )
                        } else {
                            // tariffType is set to 0 and the tariff is written back through
                            // setTariff before device.param is read for the update. With a null
                            // tariff both steps are skipped, and the param is sent without any
                            // tariff change made here.
                            val tariff = device.tariff
                            tariff?.tariffType = 0
                            tariff?.let { device.setTariff(it) }

                            VibratorUtils.vibrate2(f.getAppContext())
                            f.getPresenter().updateDeviceParam(
                                Business.mHome?.hid ?: "",
                                f.mid,
                                device.iotId ?: "",
                                device.param ?: ""
                            )
                        }
                    }
                }
                return true
            }

            /* WarningSettingsFragment */
            5 -> {
                val f = target as WarningSettingsFragment

                if (event.action == MotionEvent.ACTION_UP) {
                    val role = Business.mHome

                    if ((role?.owner == 1) || (Business.mHome?.rightCode == 1)) {

                        if (f.mainDevice?.enabled != 1) {
                            UtilityHelper.dispatchResult(
                                TextManager.lookup,
                                StringKey.GATEWAY_DISABLE_HINT
                            )
                        } else {

                            // Mirrors kind 1 with the humidity checkbox. It uses type 1 instead of
                            // 0, deviceMid and deviceAddr as arguments, and editingBean as the
                            // source whose humidity flags get cleared.
                            if (!f.humidityCheck.isChecked) {
                                val args = Bundle().apply {
                                    putString("MID", f.deviceMid)
                                    putInt("addr", f.deviceAddr)
                                    putInt("type", 1)
                                }

                                VibratorUtils.vibrate2(f.getAppContext())
                                f.startFragment(
                                    WarningValueSettingsFragment().apply {
                                        arguments = args
                                    }
                                )
                            } else {
                                // As in kind 1, a missing sub device ends onTouch with the event
                                // consumed.
                                val sub = f.subDevice ?: return true
                                val newDevice = sub.copy()

                                val warningBean =
                                    f.editingBean.copy().apply {
                                        isLowHumidityOn = false
                                        isHighHumidityOn = false
                                    }

                                newDevice.weatherSensorWarningParam =
                                    warningBean.warningParam

                                VibratorUtils.vibrate2(f.getAppContext())
                                // Unlike kind 1, updateSubDevice receives newDevice on its own,
                                // without a separate param argument.
                                f.getPresenter().updateSubDevice(
                                    Business.mHome?.hid ?: "",
                                    f.mainDevice?.iotId ?: "",
                                    newDevice
                                )
                            }
                        }
                    }
                }
                return true
            }

            /* NullMenuEditText */
            else -> {
                // The cast sits outside the try, so a mismatched target throws instead of being
                // logged.
                val text = target as NullMenuEditText
                if (event.action == MotionEvent.ACTION_DOWN) {
                    // Disable the insertion and selection handles of the hidden Editor via reflection
                    try {
                        // mEditor is a non-public field of TextView, so it is read reflectively
                        // from this instance. If the field or the Editor class can't be found, the
                        // catch below logs the error and the touch still proceeds.
                        val f = TextView::class.java.getDeclaredField("mEditor")
                        f.isAccessible = true
                        val editor = f.get(text)

                        val c = Class.forName("android.widget.Editor")

                        val insert =
                            c.getDeclaredField("mInsertionControllerEnabled")
                        insert.isAccessible = true
                        // Both flags are set again on every ACTION_DOWN, not just once, so each
                        // press reapplies them to the current editor instance.
                        insert.set(editor, false)

                        val select =
                            c.getDeclaredField("mSelectionControllerEnabled")
                        select.isAccessible = true
                        select.set(editor, false)

                    } catch (e: Exception) {
                        // Failures are both printed and sent to Logger under the NullMenuEditText
                        // tag; they are never rethrown.
                        e.printStackTrace()
                        Logger.logError(
                            "NullMenuEditText",
                            e.toString()
                        )
                    }
                }
                // Returning false lets the EditText's own touch handling run after the controllers
                // have been turned off.
                return false
            }
        }
    }
}
