package mvp

import app.base.BasePresenter
import com.google.gson.Gson
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.HomgarClient
import com.lorrotor.homgar.api.http.ServiceGenerator
import com.lorrotor.homgar.api.http.configuration
import com.lorrotor.homgar.api.http.response.ControlResponse
import com.lorrotor.homgar.api.http.response.base.Optional
import com.lorrotor.homgar.bean.BleIrrigationModeBean
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import contract.FragmentContract
import io.reactivex.Observable
import net.Request
import org.greenrobot.eventbus.EventBus
import org.json.JSONArray
import org.json.JSONObject
import presenter.showRequestError
import presenter.toJsonBody

/**
 * Starts and stops watering on a controller port. workingFlag is the mode of the last accepted
 * command (0: stopped); the panel sets refreshFlag when the device's reported mode agrees with it.
 */
class IrrigationPresenter : BasePresenter<FragmentContract>() {
    val client: HomgarClient = ServiceGenerator.createHomgarService(Business.mToken)

    @JvmField
    var workingFlag: Int = 0

    @JvmField
    var refreshFlag: Boolean = false

    /**
     * Sets port of the sub-device at addr of main device mid to mode (0 stops it) for duration
     * seconds; sid is the sub-device's service id.
     */
    fun startIrrigation(addr: Int, mode: Int, port: Int, duration: Int, mid: String, sid: String): Request {
        val mainDevice = Business.getMainDevice(mid)
        val json = JSONObject()
        json.put("deviceName", mainDevice?.deviceName)
        json.put("productKey", mainDevice?.productKey)
        json.put("mid", mid)
        json.put("sid", sid)
        json.put("addr", addr)
        json.put("port", port)
        json.put("mode", mode)
        json.put("duration", duration)
        json.put("param", "")
        return send(client.setDeviceMode(json.toJsonBody()).configuration(), mid, addr, mode)
    }

    /**
     * Sends a list of port modes (port, duration, water) to the BLE sub-device at addr of main
     * device mid through the DP control path. first is the first port the list starts.
     */
    fun startBleIrrigation(mid: String, addr: Int, first: Int, modes: List<BleIrrigationModeBean>): Request {
        val json = JSONObject()
        json.put("mid", mid)
        json.put("addr", addr)
        json.put("port", first)
        json.put("modes", JSONArray(Gson().toJson(modes)))
        val mode = if (modes.any { it.duration > 0 }) 1 else 0
        return send(client.setDeviceModeDP(json.toJsonBody()).configuration(), mid, addr, mode)
    }

    private fun send(request: Observable<Optional<ControlResponse>>, mid: String, addr: Int, mode: Int): Request {
        view?.showLoading()
        return request.`as`(view!!.bindAutoDispose<Optional<ControlResponse>>())
            .subscribe({ optional ->
                view?.hideLoading()
                workingFlag = mode
                refreshFlag = false
                optional.get()?.let { response ->
                    Business.setSubDeviceStatus(mid, addr, response.state, Business.apiTimeDiff)
                }
                view?.saveOperateTime()
                val msg = EventMsg()
                msg.mode = EventMsg.Multi_MODE
                msg.action = Action.UPDATE_STATUS_CHANGE
                EventBus.getDefault().post(msg)
            }, { throwable -> showRequestError(throwable) })
    }
}
