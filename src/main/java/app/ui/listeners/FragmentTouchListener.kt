/*
 * One touch listener is shared by several device screens, and the constructor's type picks the
 * fragment class that the BaseFragment is cast to and the behaviour used. Most branches only
 * restyle a control on press and release and return false, so the view still handles the event.
 * Type 1 consumes every event and acts only on release, and type 0 turns a short drag into a click
 * on the weather card. A type that does not match the fragment's real class fails at the cast.
 */
package app.ui.listeners

import com.lorrotor.homgar.ui.fragment.device.HCS008FRF.HCS008FRFWarningFragment

class FragmentTouchListener(
    private val fragment: com.lorrotor.homgar.base.BaseFragment,
    private val type: Int
) : android.view.View.OnTouchListener {
    override fun onTouch(v: android.view.View?, event: android.view.MotionEvent): Boolean {
        // Action values are the MotionEvent constants: 0 down, 1 up, 2 move, 3 cancel.
        when (type) {
            0 -> {
                val spInfoFragment = fragment as com.lorrotor.homgar.smartPlus.ui.fragment.SpInfoFragment
                // A gesture that moved only a short horizontal distance counts as a tap on the weather card
                when (event.action) {
                    0 -> spInfoFragment.touchStartX = event.x
                    2 -> {
                        // touchStartY sums the horizontal travel of each move step; for example,
                        // steps of 12 px and 15 px give 27.
                        spInfoFragment.touchStartY += kotlin.math.abs(event.x - spInfoFragment.touchStartX)
                        spInfoFragment.touchStartX = event.x
                    }
                    1 -> {
                        val tag = app.helpers.AppUtils.newBuilderWith("rvDayForecast: distance->").append(spInfoFragment.touchStartY).toString()
                        app.text.Logger.logError(spInfoFragment.TAG, tag)
                        // A total of 27 px stays within 30, so the gesture counts as a tap and
                        // clicks the weather card.
                        if (spInfoFragment.touchStartY <= 30.0f) {
                            spInfoFragment.clWeather.performClick()
                        }
                        spInfoFragment.touchStartY = 0.0f
                    }
                    // 3 is cancel, for example when a parent takes over the gesture.
                    3 -> spInfoFragment.touchStartY = 0.0f
                }
                return false
            }
            1 -> {
                val hcs008FRFSettingsFragment = fragment as com.lorrotor.homgar.ui.fragment.device.HCS008FRF.HCS008FRFSettingsFragment
                // Only a release acts, and only for a home owner or a member whose rightCode is 1;
                // for everyone else the event is still consumed.
                if (event.action == android.view.MotionEvent.ACTION_UP && (com.lorrotor.homgar.api.Business.mHome?.owner == 1 || com.lorrotor.homgar.api.Business.mHome?.rightCode == 1)) {
                    // With no main device loaded, enabled is null rather than 1, so the disabled
                    // hint is shown too.
                    if (hcs008FRFSettingsFragment.mainDevice?.enabled != 1) {
                        app.ui.adapter.UtilityHelper.dispatchResult(app.text.StringResources.lookup, text.StringKey.GATEWAY_DISABLE_HINT)
                        return true
                    }
                    // When checked, tapping sends a copy whose warning duration and value are
                    // zero, along with the unchanged original; when unchecked, it opens the
                    // warning screen for this MID and address.
                    if (hcs008FRFSettingsFragment.warningCheckBox.isChecked) {
                        hcs008FRFSettingsFragment.subDevice?.let { original ->
                            val p = original.copy()
                            p.setFLowMeterWarningDuration(0)
                            p.setFlowMeterWarningValue(0)
                            app.text.VibratorUtils.vibrate2(hcs008FRFSettingsFragment.appContext)
                            hcs008FRFSettingsFragment.presenter.sendSubDeviceParam(com.lorrotor.homgar.api.Business.mHome?.hid ?: "", hcs008FRFSettingsFragment.mainDevice?.iotId ?: "", p.param, original)
                        }
                    } else {
                        val bundle = android.os.Bundle().apply {
                            putString("MID", hcs008FRFSettingsFragment.mid)
                            putInt("addr", hcs008FRFSettingsFragment.address)
                        }
                        app.text.VibratorUtils.vibrate2(hcs008FRFSettingsFragment.appContext)
                        hcs008FRFSettingsFragment.addFragment(HCS008FRFWarningFragment().apply { arguments = bundle })
                    }
                }
                return true
            }
            2 -> {
                val ticoreControllerPortFragment = fragment as com.lorrotor.homgar.ui.fragment.device.HTV0537FRF.TiCoreControllerPortFragment
                when (event.action) {
                    // The rain delay button is dimmed while pressed and restored on release; types
                    // 3 and 4 do the same for tvHistory.
                    0 -> ticoreControllerPortFragment.btnRainDelay.setAlpha(0.5f)
                    1 -> ticoreControllerPortFragment.btnRainDelay.setAlpha(1.0f)
                }
                return false
            }
            3 -> {
                val hws019WRFV2Fragment = fragment as com.lorrotor.homgar.ui.fragment.device.HWS019WRF_V2.HWS019WRF_V2Fragment
                when (event.action) {
                    0 -> hws019WRFV2Fragment.tvHistory.setAlpha(0.5f)
                    1 -> hws019WRFV2Fragment.tvHistory.setAlpha(1.0f)
                }
                return false
            }
            4 -> {
                val hws388WRFV7Fragment = fragment as com.lorrotor.homgar.ui.fragment.device.HWS388WRF_V7.HWS388WRF_V7Fragment
                when (event.action) {
                    0 -> hws388WRFV7Fragment.tvHistory.setAlpha(0.5f)
                    1 -> hws388WRFV7Fragment.tvHistory.setAlpha(1.0f)
                }
                return false
            }
            else -> {
                val planCalendarFragment = fragment as com.lorrotor.homgar.ui.fragment.device.PlanCalendarFragment
                when (event.action) {
                    0 -> planCalendarFragment.todayButton.setTextColor(planCalendarFragment.appContext.getColor(com.lorrotor.homgar.R.color.color_666666))
                    1 -> {
                        val typedValue = android.util.TypedValue()
                        // On release, the theme attribute is resolved to a resource id, which
                        // getColor then turns into the text color.
                        planCalendarFragment.appContext.theme.resolveAttribute(com.lorrotor.homgar.R.attr.app_background_color, typedValue, true)
                        planCalendarFragment.todayButton.setTextColor(planCalendarFragment.appContext.getColor(typedValue.resourceId))
                    }
                }
                return false
            }
        }
    }
}
