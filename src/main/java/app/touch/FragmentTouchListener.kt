/*
 * A single touch listener serves several device screens, and the constructor's mode picks both the
 * fragment type it casts to and the behaviour. Modes 0, 1, 3 and 4 give press feedback: a button
 * is dimmed or recoloured on down and restored on up or cancel. Mode 2 and every other mode act
 * only on ACTION_UP. They check home permissions, then that the main device is enabled, then send
 * a changed copy of device data through the fragment's presenter. The mode must match the fragment
 * passed in, since each branch casts without checking and a mismatch throws ClassCastException.
 */
package app.touch

import android.os.Bundle
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseFragment
import com.lorrotor.homgar.ui.fragment.device.HCS003FRF.HCS003FRFFragment
import com.lorrotor.homgar.ui.fragment.device.HCS005FRF.SensorFragment
import com.lorrotor.homgar.ui.fragment.device.HIS019WRF_V3.HIS019WRF_V3SettingsFragment
import com.lorrotor.homgar.ui.fragment.device.HTV103FRF.ControllerPortFragment
import com.lorrotor.homgar.ui.fragment.device.Plan801CalendarFragment
import com.lorrotor.homgar.ui.fragment.device.WarningSettingsFragment
import com.lorrotor.homgar.ui.fragment.device.WarningValueSettingsFragment
import text.StringKey
import app.text.StringResources
import app.text.VibratorUtils
import app.ui.adapter.UtilityHelper

class FragmentTouchListener(private val fragment: BaseFragment, private val mode: Int) : View.OnTouchListener {
	override fun onTouch(v: View, event: MotionEvent): Boolean {
		when (mode) {
			0 -> {
				val f = (this.fragment as HCS003FRFFragment)
				when (event.action) {
					MotionEvent.ACTION_DOWN -> {
						f.btnCtrl.alpha = 0.5f
						// Returning false on ACTION_DOWN leaves the press to the view's own
						// handling, so clicks still fire; the dimmed alpha is restored on
						// ACTION_UP or ACTION_CANCEL.
						return false
					}

					MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
						f.btnCtrl.alpha = 1.0f
					}
				}
				// Up and cancel also return false, so the view's own click handling still runs
				// after the alpha is restored.
				return false
			}

			1 -> {
				val f = (this.fragment as SensorFragment)
				val ov = SensorFragment.DEFAULT_FLAG
				when (event.action) {
					MotionEvent.ACTION_DOWN -> {
						f.tvHistory.alpha = 0.5f
						return false
					}

					MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
						f.tvHistory.alpha = 1.0f
					}
				}
				return false
			}

			2 -> {
				val f = (this.fragment as HIS019WRF_V3SettingsFragment)
				// Every event in this branch returns true, so down and move are consumed with no
				// effect and the view never gets its own press handling.
				if (event.action == MotionEvent.ACTION_UP) {
					// Only the home owner or a member with rights may change settings
					if (!(fun(): Boolean {
							val _mHome = Business.mHome
							// The owner check comes first; rightCode == 1 is tried only for
							// non-owners, and a null home denies access.
							return if ((_mHome != null && (_mHome.owner == 1))) true else {
								val _mHome = Business.mHome
								((_mHome != null && (_mHome.rightCode == 1)))
							}
						})()
					)
						// A user without rights gets no feedback: the touch is consumed and
						// dropped.
						return true

					(fun(): Boolean {
						val _f = f
						// A null main device counts the same as a disabled one, and both show the
						// gateway hint.
						return _f.mainDevice != null && (_f.mainDevice?.enabled == 1)
					})()
						.run {
							if (!this) {
								UtilityHelper.dispatchResult(
									StringResources.instance,
									StringKey.GATEWAY_DISABLE_HINT
								)
							} else {
								f.mainDevice?.let { md ->
									val m = md.copy()
									// The new switch value is the inverse of the checkbox's
									// current state, and it is applied to md.copy() rather than to
									// mainDevice itself.
									m.setTimingSwitch(!f.timingSwitchBox.isChecked)
									VibratorUtils.vibrate2(f.appContext)
									// The copy's mid, iotId and param are what the presenter sends
									// as the device update.
									f.presenter.setDeviceParam(m.mid, m.iotId, m.param)
								}
							}
						}
					return true
				}
				return true
			}

			3 -> {
				val f = (this.fragment as ControllerPortFragment)
				val z = ControllerPortFragment.ZERO_VALUE
				when (event.action) {
					MotionEvent.ACTION_DOWN -> {
						f.btnPlan.alpha = 0.5f
						return false
					}

					MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
						f.btnPlan.alpha = 1.0f
					}
				}
				return false
			}

			4 -> {
				val f = (this.fragment as Plan801CalendarFragment)
				val i = Plan801CalendarFragment.DEFAULT_INDEX
				when (event.action) {
					MotionEvent.ACTION_DOWN -> {
						f.btnToday.setTextColor(f.appContext.getColor(R.color.color_666666))
						return false
					}

					MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
						val typedValue = TypedValue()
						// The resting colour is resolved from the theme's app_background_color
						// attribute, while the pressed colour is a fixed resource.
						f.appContext.theme.resolveAttribute(R.attr.app_background_color, typedValue, true)
						f.btnToday.setTextColor(f.appContext.getColor(typedValue.resourceId))
					}
				}
				return false
			}

			else -> {
				// This branch catches every mode other than 0 to 4.
				val f = (this.fragment as WarningSettingsFragment)
				if (event.action == MotionEvent.ACTION_UP) {
					// Only the home owner or a member with rights may change settings
					if (!(fun(): Boolean {
							val _mHome = Business.mHome
							return if ((_mHome != null && (_mHome.owner == 1))) true else {
								val _mHome = Business.mHome
								((_mHome != null && (_mHome.rightCode == 1)))
							}
						})()
					)
						return true

					(fun(): Boolean {
						val _f = f
						return _f.mainDevice != null && (_f.mainDevice?.enabled == 1)
					})()
						.run {
							if (!this) {
								UtilityHelper.dispatchResult(
									StringResources.instance,
									StringKey.GATEWAY_DISABLE_HINT
								)
							} else {

								// An unchecked temperature box opens WarningValueSettingsFragment
								// for this device with type 0. A checked box instead clears both
								// temperature alarms.
								if (!f.temperatureCheck.isChecked) {
									val args = Bundle()
									args.putString("MID", f.deviceMid)
									args.putInt("addr", f.deviceAddr)
									args.putInt("type", 0)

									VibratorUtils.vibrate2(f.appContext)
									f.addFragment(
										WarningValueSettingsFragment().apply {
											arguments = args
										}
									)
								} else {
									f.subDevice?.let { md ->
										val m = md.copy()
										val sp = f.editingBean.copy()
										// Both flags are cleared on a copy of editingBean, and
										// that copy's warningParam becomes the sub-device's
										// weather warning parameter.
										sp.isLowTempOn = false
										sp.isHighTempOn = false

										m.weatherSensorWarningParam = sp.warningParam
										VibratorUtils.vibrate2(f.appContext)

										// A missing home or main device sends empty strings for
										// hid and iotId rather than skipping the update.
										f.presenter.updateSubDevice(
											Business.mHome?.hid ?: "",
											f.mainDevice?.iotId ?: "",
											m
										)
									}
								}
							}
						}
					return true
				}
				return true
			}
		}
	}
}
