/*
 * Callback that maps an int to a two-character port param, writes it into a copy of the sub device
 * and posts the copy's full param string to the server. It reads the main device and presenter
 * from the settings fragment, shows loading, then sends sid, mid and param as JSON through the
 * presenter's client. The subscription is tied to the view's lifecycle; success goes to
 * ApPairingConsumer with mid, addr and the new param, and failure goes to ErrorCallback.
 */
package com.lorrotor.homgar.ui.fragment.device.HWG004WRF

import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.configuration
import com.lorrotor.homgar.bean.SubDevice
import app.helpers.AppUtils
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import org.json.JSONObject
import app.device.ApPairingConsumer
import app.device.ErrorCallback

class SubDevicePortParamSender(
    device: SubDevice,
    fragment: HWG004WRFSettingsFragment
) : Function1<Int, Unit> {

    val device: SubDevice
    val fragment: HWG004WRFSettingsFragment

    init {
        this.device = device
        this.fragment = fragment
    }

    override fun invoke(param: Int) {
        // Only 0 gives "00"; any other value, such as 2, gives "01".
        val newParam = if (param == 0) "00" else "01"

        // Copy the device and update its port param
        val newDevice = device.copy()
        newDevice.setPortParam(newParam, 1)

        // Get the fragment's presenter
        val presenter = fragment.presenter

        // Get the current home and device info
        val mHome = Business.mHome
        mHome?.hid
        val mainDevice = fragment.mainDevice
        val mid = mainDevice?.mid ?: ""
        fragment.mainDevice?.iotId
        val addr = device.addr
        val newParamString = newDevice.param

        // Show loading indicator and send the request
        presenter.view?.showLoading()

        // The sub device is looked up by mid and address; if none is found the sid is null, and
        // org.json then leaves the sid key out of the body.
        val subDevice = Business.getSubDevice(mid, addr)
        // Build the JSON request body
        val paramsObj = JSONObject()
        paramsObj.put("sid", subDevice?.sid)
        paramsObj.put("mid", mid)
        paramsObj.put("param", newParamString)
        val body = AppUtils.createJsonBody(
            paramsObj,
            "jsonObject.toString()",
            RequestBody.Companion,
            "application/json; charset=utf-8".toMediaTypeOrNull()
        )

        // Call the API to set the new param
        configuration(presenter.client.setSubDevice(body))
            .`as`(presenter.view!!.bindAutoDispose())
            .subscribe(
                ApPairingConsumer(presenter, mid, addr, newParamString),
                ErrorCallback(presenter, 0)
            )
    }

}
