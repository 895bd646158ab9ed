/*
 * Gives touch handling to buttons on device screens, chosen by kind. Kinds 0 to 4 dim one view of
 * the matching fragment while it is pressed. Kind 5 toggles a gateway's timing switch through the
 * presenter's HTTP client on release. Any other kind either turns the freeze warning off or opens
 * the warning value screen. Both kinds of action need the current home's owner or rightCode to be
 * 1. If the main device's enabled is not 1, a disabled hint is shown instead.
 */
package app.touch2

import app.ui.adapter.UtilityHelper
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.configuration
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.ui.fragment.device.HCS666FRF_X.HCS666FRF_XFragment
import com.lorrotor.homgar.ui.fragment.device.HIS019WRF_V3.HIS019WRF_V3Fragment
import com.lorrotor.homgar.ui.fragment.device.HTV0537FRF.TiCoreControllerPortFragment
import com.lorrotor.homgar.ui.fragment.device.HTV113FRF_V4.HTV113FRF_V4PortFragment
import com.lorrotor.homgar.ui.fragment.device.HWG004WRF.HWG004WRFFragment
import com.lorrotor.homgar.ui.fragment.device.HWG007FRF.GatewaySettingsFragment
import com.lorrotor.homgar.ui.fragment.device.WarningSettingsFragment
import com.lorrotor.homgar.ui.fragment.device.WarningValueSettingsFragment
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import text.StringKey
import app.text.StringResources
import app.text.VibratorUtils

class FragmentTouchListener(
    val fragment: BaseMvpFragment<*>,
    val kind: Int
) : View.OnTouchListener {
    override fun onTouch(view: View, event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_DOWN) {
            when (kind) {
                // ACTION_DOWN dims the button for kinds 0 to 4; ACTION_UP or ACTION_CANCEL restores full opacity.
                // Each kind must match the fragment's real class, or the cast throws.
                0 -> (fragment as HCS666FRF_XFragment).historyView.alpha = 0.5f
                1 -> (fragment as HIS019WRF_V3Fragment).run {
                    tvDevices.alpha = 0.5f
                }
                2 -> (fragment as TiCoreControllerPortFragment).run {
                    btnContinuous.alpha = 0.5f
                }
                3 -> (fragment as HTV113FRF_V4PortFragment).run {
                    btnContinuous.alpha = 0.5f
                }
                4 -> (fragment as HWG004WRFFragment).run {
                    btnCtrl.alpha = 0.5f
                }
            }
        } else if (event.action == MotionEvent.ACTION_UP || (event.action == MotionEvent.ACTION_CANCEL && kind in 0..4)) {
            // Kinds 5 and up only reach this branch on ACTION_UP. ACTION_CANCEL counts only for
            // kinds 0 to 4, so a cancelled touch never runs a settings action.
            when (kind) {
                0 -> (fragment as HCS666FRF_XFragment).historyView.alpha = 1.0f
                1 -> (fragment as HIS019WRF_V3Fragment).tvDevices.alpha = 1.0f
                2 -> (fragment as TiCoreControllerPortFragment).btnContinuous.alpha = 1.0f
                3 -> (fragment as HTV113FRF_V4PortFragment).btnContinuous.alpha = 1.0f
                4 -> (fragment as HWG004WRFFragment).btnCtrl.alpha = 1.0f
                5 -> (fragment as GatewaySettingsFragment).let { fragment ->
                    if (Business.mHome?.run { owner == 1 || rightCode == 1 } == true) {
                        if (fragment.mainDevice?.enabled == 1) {
                            // Only a copy of mainDevice is changed and sent. setTimingSwitch gets
                            // the inverse of the checkbox state before mid and param are read for
                            // the request body.
                            fragment.mainDevice?.copy()?.run {
                                setTimingSwitch(!fragment.cbTimingSwitch.isChecked)
                                VibratorUtils.vibrate2(fragment.appContext)
                                val presenter = fragment.presenter
                                // Loading is shown before the request. Success hands mid to
                                // onDeviceUpdated without calling hideLoading here, and failure
                                // only hides loading.
                                presenter.view?.showLoading()
                                val jsonObject = JSONObject()
                                jsonObject.put("mid", mid)
                                jsonObject.put("param", param)
                                val body = jsonObject.toString()
                                    .toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())
                                // The subscription is tied to the view's auto-dispose scope. The
                                // !! means presenter.view must be non-null at this point.
                                presenter.client.setDevice(body).configuration()
                                    .`as`(presenter.view!!.bindAutoDispose())
                                    .subscribe(
                                        { presenter.view?.onDeviceUpdated(mid) },
                                        { presenter.view?.hideLoading() }
                                    )
                            }
                        } else {
                            UtilityHelper.dispatchResult(StringResources, StringKey.GATEWAY_DISABLE_HINT)
                        }
                    }
                }
                else -> (fragment as WarningSettingsFragment).also { fragment ->
                    if (Business.mHome?.run { owner == 1 || rightCode == 1 } == true) {
                        // Every kind other than 0 to 5 reaches this branch and is cast to
                        // WarningSettingsFragment.
                        if (fragment.mainDevice?.enabled == 1) {
                            // A checked freeze warning is switched off directly. An unchecked one
                            // is not switched on here; the value screen is opened instead.
                            if (fragment.freezeCheck.isChecked) {
                                fragment.subDevice?.copy()?.run {
                                    // Because editingBean is copied, the fragment's own bean keeps
                                    // isFreezeOn. The warningParam of the copy goes into the
                                    // sub-device copy, which is passed as this to updateSubDevice.
                                    val editingBean = fragment.editingBean.copy().apply {
                                        isFreezeOn = false
                                    }
                                    weatherSensorWarningParam = editingBean.warningParam
                                    VibratorUtils.vibrate2(fragment.appContext)
                                    // A null home or main device sends an empty string in place of
                                    // hid or iotId.
                                    fragment.presenter.updateSubDevice(Business.mHome?.hid ?: "", fragment.mainDevice?.iotId ?: "", this)
                                }
                            } else {
                                // The device's MID and addr, with type 2, become the arguments of
                                // the new WarningValueSettingsFragment.
                                val bundle = Bundle().apply {
                                    putString("MID", fragment.deviceMid)
                                    putInt("addr", fragment.deviceAddr)
                                    putInt("type", 2)
                                }
                                VibratorUtils.vibrate2(fragment.appContext)
                                fragment.addFragment(WarningValueSettingsFragment().apply {
                                    arguments = bundle
                                })
                            }
                        } else {
                            UtilityHelper.dispatchResult(StringResources, StringKey.GATEWAY_DISABLE_HINT)
                        }
                    }
                }
            }
        }
        // The pressed-state handlers let the event pass on; the settings handlers consume it
        return kind !in 0..4
    }
}
