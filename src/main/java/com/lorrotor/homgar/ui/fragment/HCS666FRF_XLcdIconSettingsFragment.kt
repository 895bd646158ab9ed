/*
 * Lets the user choose which LCD icon one weather-station module shows, then sends the change
 * through the presenter. onCreate reads the "MID" and "addr" arguments and finishes the host
 * activity if the main device or sub-device lookup returns null. initViews creates the presenter,
 * binds the views and fills the list, and setupListeners reacts to taps. A tap finds this
 * sub-device's module in the module list of the sub-device at address 1 and picks an icon value
 * from the tapped row. It calls updateSubDeviceParam only when that value differs from the current
 * one; otherwise, and on any error, it pops back.
 */
package com.lorrotor.homgar.ui.fragment

import android.os.Bundle
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.ui.adapter.HCS666FRF_XLcdIconAdapter
import contract.SettingsView2
import text.StringKey
import app.text.TextManager
import app.ui.onClick
import listener.onItemClick
import presenter.SettingsPresenter2
import product.ProductCodes
import common.findActivity

class HCS666FRF_XLcdIconSettingsFragment : BaseMvpFragment<SettingsPresenter2>(), SettingsView2 {

    private lateinit var tvTitle: TextView
    private lateinit var btnBack: ImageButton
    private lateinit var lvModel: ListView

    private var deviceMid: String = ""
    private var deviceAddr: Int = 0
    /**
     * Its addr selects which module in the address-1 device's list this screen edits.
     */
    private var subDevice: SubDevice? = null
    private var mainDevice: MainDevice? = null

    override fun getLayoutId(): Int = R.layout.fragment_hcs666frf_x_model_settings

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        deviceMid = requireArguments().getString("MID", "")
        deviceAddr = requireArguments().getInt("addr")

        // Returning early after finish() leaves the later fields null; the tap handler reads them
        // only through safe calls.
        mainDevice = Business.getMainDevice(deviceMid)
        if (mainDevice == null) {
            findActivity()?.finish()
            return
        }

        subDevice = Business.getSubDevice(deviceMid, deviceAddr)
        if (subDevice == null) {
            findActivity()?.finish()
            return
        }
    }

    override fun initViews() {
        mPresenter = SettingsPresenter2()
        mPresenter.mView = this
        tvTitle = requireView().findViewById(R.id.tvTitle)
        btnBack = requireView().findViewById(R.id.btnBack)
        lvModel = requireView().findViewById(R.id.lvModel)
        tvTitle.text = TextManager.TextLookup.getText(StringKey.SENSOR_MODEL_SELECTION)
        val adapter = HCS666FRF_XLcdIconAdapter(mContext)
        lvModel.adapter = adapter
    }

    override fun setupListeners() {
        btnBack.onClick { popBackStack() }
        // The row position itself is the icon choice; each product code maps it to an icon value
        // in its own way below.
        lvModel.onItemClick { _, _, position, _ ->
            val selectedType = position

            // The module list is read from the sub-device at address 1
            val deviceInfo = Business.getSubDevice(deviceMid, 1)

            val pCode = deviceInfo?.pCode

            // Any other product code falls back to the V7 list, but only V7 and V2 codes have a
            // branch below, so for those a tap does nothing.
            val module =
                (if (pCode == ProductCodes.WEATHER_STATION_V7.code) {
                    deviceInfo?.v7WeatherStationModules
                } else if (pCode == ProductCodes.WEATHER_STATION_V2.code) {
                    deviceInfo?.v2WeatherStationModules
                } else {
                    deviceInfo?.v7WeatherStationModules
                })
                    ?.filter { it.addr == subDevice?.addr }
                    ?.lastOrNull() // process last one

            if (module != null && deviceInfo != null) {
                if (pCode == ProductCodes.WEATHER_STATION_V7.code) {
                    // V7 mapping: row 0 gives icon 2 and any other row gives 1, so tapping row 1
                    // while lcdIcon is 1 just pops back.
                    val lcdIcon = if (selectedType == 0) 2 else 1
                    // A server update is sent only when the icon actually changes. Reselecting the
                    // current icon just calls popBackStack().
                    if (module.lcdIcon != lcdIcon) {
                        // The module from the list is changed in place before the copy is built,
                        // so the copy's param carries the new icon.
                        module.lcdIcon = lcdIcon

                        val newSubDevice = deviceInfo.copy()
                        newSubDevice.setV7WeatherStationLinkedParam(module)

                        // A missing home id or iotId is sent as an empty string, and the
                        // unmodified deviceInfo is passed along with the new param.
                        mPresenter.updateSubDeviceParam(
                            Business.mHome?.hid.orEmpty(),
                            mainDevice?.iotId.orEmpty(),
                            newSubDevice.param.orEmpty(),
                            deviceInfo
                        )
                    } else {
                        popBackStack()
                    }
                } else if (pCode == ProductCodes.WEATHER_STATION_V2.code) {
                    // V2 uses the reverse mapping: row 0 gives icon 1 and any other row gives 2.
                    val lcdIcon = if (selectedType != 0) 2 else 1
                    if (module.lcdIcon != lcdIcon) {
                        module.lcdIcon = lcdIcon

                        val newSubDevice = deviceInfo.copy()
                        newSubDevice.setV2WeatherStationLinkedParam(module)

                        mPresenter.updateSubDeviceParam(
                            Business.mHome?.hid.orEmpty(),
                            mainDevice?.iotId.orEmpty(),
                            newSubDevice.param.orEmpty(),
                            deviceInfo
                        )
                    } else {
                        popBackStack()
                    }
                }
            }
        }
    }

    /**
     * An empty-data callback leaves the screen as it is.
     */
    override fun onDataEmpty() {}
    /**
     * Any error ends in popBackStack(), the same call as an unchanged selection.
     */
    override fun onError(errStr: String) {
        popBackStack()
    }
}
