/*
 * Handles a weather display choice from the settings fragment by sending the sub-device's
 * parameters, with that choice applied, to the presenter.
 */
package com.lorrotor.homgar.ui.fragment.device.HIS019WRF_V3

import app.ui.adapter.ValueSelectAdapter
import com.lorrotor.homgar.api.Business

class WeatherDisplayUpdater(
    val fragment: HIS019WRF_V3SettingsFragment
) : (ValueSelectAdapter.ValueBean) -> Unit {
    override fun invoke(valueBean: ValueSelectAdapter.ValueBean) {
        val subDevice = fragment.subDevice ?: return

        // Picking the value already stored sends nothing.
        if (subDevice.v2WeatherStationWeatherDisplayParam == valueBean.value) {
            return
        }

        fragment.presenter.setSubDeviceParam(
            Business.mHome?.hid ?: "",
            fragment.mainDevice?.iotId ?: "",
            subDevice.copy().also {
                // The new value is set only on the copy, whose param is sent; the unchanged
                // sub-device goes in as the last argument.
                it.setWeatherSensorWeatherDisplayParam(valueBean.value)
            }.param,
            subDevice,
        )
    }
}
