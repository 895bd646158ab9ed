/*
 * Handles touches on several settings screens and picks its behaviour from the mode given at
 * construction. Each branch casts the fragment to the type that mode expects, so a mismatched pair
 * throws ClassCastException on the first touch. Modes 0 to 4 give only local feedback: a
 * vibration, or a control dimmed while pressed. Any other mode toggles a device timing switch when
 * the finger lifts. It checks home rights and the device's enabled flag, then sends the opposite
 * of the checkbox state as the new device param.
 */
package app.ui.listeners

import android.view.MotionEvent
import android.view.View
import app.device.ErrorHandlerCallback
import app.device.ParamUpdateHandler
import app.dispatch2.PresenterRequestConsumer
import text.StringKey
import app.text.StringResources
import app.text.VibratorUtils
import app.ui.adapter.UtilityHelper
import app.ui2.UpdateDispatcher
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.configuration
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.smartPlus.ui.fragment.SpInfoSettingsFragment
import com.lorrotor.homgar.ui.fragment.device.HCS0530THO.HCS0530THOFragment
import com.lorrotor.homgar.ui.fragment.device.HCS999FRF.HCS999FRFFragment
import com.lorrotor.homgar.ui.fragment.device.HCS999FRF.HCS999FRF_PFragment
import com.lorrotor.homgar.ui.fragment.device.HTV103FRF.ControllerPortFragment
import com.lorrotor.homgar.ui.fragment.device.HWG004WRF.HWG004WRFSettingsFragment
import com.lorrotor.homgar.ui.fragment.device.HWS019WRF_V2.HWS019WRF_V2SettingsFragment
import com.lorrotor.homgar.ui.fragment.device.HWS388WRF_V7.HWS388WRF_V7SettingsFragment
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * The fragment and mode pair is fixed for the listener's lifetime and is read again on every touch
 * event.
 */
class SettingsTouchListener(
    val fragment: BaseMvpFragment<*>,
    val mode: Int,
) : View.OnTouchListener {
    /**
     * Only the timing-switch branches return true and consume the gesture. Modes 0 to 4 fall
     * through to false, so the view's own touch handling still runs.
     */
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        when (mode) {
            0 -> {
                val f = fragment as SpInfoSettingsFragment
                // The action is not checked here, so this vibrates on every event of the gesture,
                // not only on the press.
                VibratorUtils.vibrate2(f.appContext)
            }
            1 -> {
                val f = fragment as HCS0530THOFragment
                when (event.action) {
                    // The label is dimmed to half opacity while pressed. ACTION_CANCEL also
                    // restores it, so a gesture taken over by a parent view does not leave the
                    // label dimmed.
                    MotionEvent.ACTION_DOWN -> f.tvHistory.alpha = 0.5f
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> f.tvHistory.alpha = 1f
                }
            }
            2 -> {
                val f = fragment as HCS999FRFFragment
                when (event.action) {
                    // This is the same press dimming as mode 1, applied to this fragment's history
                    // label.
                    MotionEvent.ACTION_DOWN -> f.tvHistory.alpha = 0.5f
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> f.tvHistory.alpha = 1f
                }
            }
            3 -> {
                val f = fragment as HCS999FRF_PFragment
                when (event.action) {
                    // This is the same press dimming as mode 1, applied to this fragment's history
                    // label.
                    MotionEvent.ACTION_DOWN -> f.tvHistory.alpha = 0.5f
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> f.tvHistory.alpha = 1f
                }
            }
            4 -> {
                val f = fragment as ControllerPortFragment
                when (event.action) {
                    // This is the same press dimming, applied to the continuous button instead of
                    // a history label.
                    MotionEvent.ACTION_DOWN -> f.btnContinuous.alpha = 0.5f
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> f.btnContinuous.alpha = 1f
                }
            }
            5 -> {
                val f = fragment as HWG004WRFSettingsFragment
                // The toggle acts only on release, so one tap sends one request; down and move
                // events are consumed with no effect.
                if (event.action == MotionEvent.ACTION_UP) {
                    // Only the home owner or a member with rights may toggle the timer
                    if (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1) {
                        // A null mainDevice also makes this condition true, so a missing device
                        // shows the disabled hint instead of reaching the send path.
                        if (f.mainDevice?.enabled != 1) {
                            UtilityHelper.dispatchResult(StringResources.instance, StringKey.GATEWAY_DISABLE_HINT)
                        } else if (f.mainDevice != null) {
                            f.mainDevice?.copy()?.apply {
                                // The new state is the inverse of what the checkbox currently
                                // shows. For example, an unchecked box sends the switch turned on.
                                // The mid and param used below are read from this copy.
                                setTimingSwitch(!f.timingSwitchBox.isChecked)
                                VibratorUtils.vibrate2(f.appContext)
                                val presenter = f.presenter
                                presenter.view?.showLoading()
                                // The request body is a JSON object holding the device's mid and
                                // its updated param, sent as UTF-8 JSON.
                                val jsonObject = JSONObject()
                                jsonObject.put("mid", mid)
                                jsonObject.put("param", param)
                                val body = jsonObject.toString()
                                    .toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())
                                // The subscription is bound to the view's lifecycle.
                                // UpdateDispatcher receives the result along with mid, param and
                                // 3, and PresenterRequestConsumer receives errors along with 21.
                                presenter.client.setDevice(body).configuration()
                                    .`as`(presenter.view!!.bindLifecycle())
                                    .subscribe(UpdateDispatcher(presenter, mid, param, 3), PresenterRequestConsumer(presenter, 21))
                            }
                        }
                    }
                }
                // This branch returns true for every event, not just release, so the view keeps
                // receiving the gesture through ACTION_UP.
                return true
            }
            6 -> {
                val f = fragment as HWS019WRF_V2SettingsFragment
                if (event.action == MotionEvent.ACTION_UP) {
                    // Only the home owner or a member with rights may toggle the timer
                    if (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1) {
                        if (f.mainDevice?.enabled != 1) {
                            UtilityHelper.dispatchResult(StringResources.instance, StringKey.GATEWAY_DISABLE_HINT)
                        } else if (f.mainDevice != null) {
                            f.mainDevice?.copy()?.apply {
                                setTimingSwitch(!f.cbTimingSwitch.isChecked)
                                VibratorUtils.vibrate2(f.appContext)
                                // Here the presenter's setDeviceParam sends the request and also
                                // receives iotId; no loading call or JSON body is built in this
                                // branch.
                                f.presenter.setDeviceParam(mid, iotId, param)
                            }
                        }
                    }
                }
                return true
            }
            else -> {
                // Every mode outside 0 to 6 lands here, negative values included.
                val f = fragment as HWS388WRF_V7SettingsFragment
                if (event.action == MotionEvent.ACTION_UP) {
                    // Only the home owner or a member with rights may toggle the timer
                    if (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1) {
                        if (f.mainDevice?.enabled != 1) {
                            UtilityHelper.dispatchResult(StringResources.instance, StringKey.GATEWAY_DISABLE_HINT)
                        } else if (f.mainDevice != null) {
                            f.mainDevice?.copy()?.apply {
                                setTimingSwitch(!f.timingSwitchCheckBox.isChecked)
                                VibratorUtils.vibrate2(f.appContext)
                                val presenter = f.presenter
                                presenter.view?.showLoading()
                                val jsonObject = JSONObject()
                                jsonObject.put("mid", mid)
                                jsonObject.put("param", param)
                                val body = jsonObject.toString()
                                    .toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())
                                // This is the same request as mode 5, but with ParamUpdateHandler
                                // given 1 and ErrorHandlerCallback given 0.
                                presenter.client.setDevice(body).configuration()
                                    .`as`(presenter.view!!.bindLifecycle())
                                    .subscribe(ParamUpdateHandler(presenter, mid, param, 1), ErrorHandlerCallback(presenter, 0))
                            }
                        }
                    }
                }
                return true
            }
        }
        // Only modes 0 to 4 reach this line.
        return false
    }
}
