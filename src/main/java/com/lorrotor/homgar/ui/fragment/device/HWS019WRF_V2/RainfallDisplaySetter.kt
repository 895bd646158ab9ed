/*
 * Selection callback for the weather station's rainfall display option. If the chosen value
 * differs from the current one, it applies that value to a copy of the sub device and asks the
 * presenter to save the copy's param, keyed by the home id and the main device iotId.
 */
package com.lorrotor.homgar.ui.fragment.device.HWS019WRF_V2

import app.ui.adapter.ValueSelectAdapter.ValueBean
import com.lorrotor.homgar.api.Business

class RainfallDisplaySetter(
    fragment: HWS019WRF_V2SettingsFragment
) : Function1<ValueBean, Unit> {

    val fragment: HWS019WRF_V2SettingsFragment

    init {
        this.fragment = fragment
    }

    override fun invoke(valueBean: ValueBean) {
        val subDevice = fragment.subDevice
        if (subDevice != null) {
            if (subDevice.v2WeatherStationRainfallDisplayParam == valueBean.value) {
                return
            }
            val newSubDevice = subDevice.copy().apply {
                setWeatherSensorRainfallDisplayParam(valueBean.value)
            }

            val presenter = fragment.getPresenter()
            val hid = Business.mHome?.hid ?: ""
            val mid = fragment.mainDevice?.iotId ?: ""
            val newParam = newSubDevice.param

            presenter.setSubDeviceParam(hid, mid, newParam, subDevice)
        }
    }
}
