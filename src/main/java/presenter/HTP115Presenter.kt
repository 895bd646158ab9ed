package presenter

import app.base.BasePresenter
import app.device.mvp.DeviceView
import app.text.Logger
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.HomgarClient
import com.lorrotor.homgar.api.http.ServiceGenerator
import com.lorrotor.homgar.api.http.configuration
import com.lorrotor.homgar.api.http.response.ControlResponse
import com.lorrotor.homgar.api.http.response.base.Optional
import com.lorrotor.homgar.bean.QueryDeviceStatus
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject

/**
 * The HTP115 pump panel's presenter: reads a device's state again (after a pump was just added)
 * and hands it to the cached status, which the open screens redraw from.
 */
class HTP115Presenter : BasePresenter<DeviceView>() {
    val client: HomgarClient = ServiceGenerator.createHomgarService(Business.mToken)

    /**
     * Fetches the state of the main device mid; the status of mid (and so of its sub-device at addr)
     * takes it and UPDATE_STATUS_CHANGE tells the screens. A failure is only logged: the regular
     * status polling fetches it again.
     */
    fun refreshDeviceStatus(mid: String, addr: Int) {
        client.getDeviceState(mid).configuration()
            .`as`(view!!.bindAutoDispose<Optional<QueryDeviceStatus>>())
            .subscribe({ optional ->
                val state = optional.get() ?: return@subscribe
                val status = Business.getMainStatus(mid) ?: return@subscribe
                status.updateValue(state)
                val msg = EventMsg()
                msg.mode = EventMsg.Multi_MODE
                msg.action = Action.UPDATE_STATUS_CHANGE
                msg.data1 = mid
                msg.data2 = addr
                EventBus.getDefault().post(msg)
            }, { throwable -> Logger.logError(tag, "refreshDeviceStatus $mid/$addr: $throwable") })
    }

    /**
     * Sets the pump (port 1 of the sub-device at addr of main device mid, service id sid) to mode
     * for duration seconds: mode 1 waters, mode 0 with duration 0 stops. The accepted state is
     * cached, the panel notes the operation time and the open screens redraw.
     */
    fun setPumpMode(mid: String, addr: Int, sid: String?, mode: Int, duration: Int) {
        val mainDevice = Business.getMainDevice(mid)
        val json = JSONObject()
        json.put("deviceName", mainDevice?.deviceName)
        json.put("productKey", mainDevice?.productKey)
        json.put("mid", mid)
        json.put("sid", sid)
        json.put("addr", addr)
        json.put("port", 1)
        json.put("mode", mode)
        json.put("duration", duration)
        json.put("param", "")
        view?.showLoading()
        client.setDeviceMode(json.toJsonBody()).configuration()
            .`as`(view!!.bindAutoDispose<Optional<ControlResponse>>())
            .subscribe({ optional ->
                view?.hideLoading()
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
