package presenter

import app.base.BasePresenter
import app.device.mvp.DeviceView
import app.text.Logger
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.HomgarClient
import com.lorrotor.homgar.api.http.ServiceGenerator
import com.lorrotor.homgar.api.http.configuration
import com.lorrotor.homgar.api.http.response.base.Optional
import com.lorrotor.homgar.bean.QueryDeviceStatus
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import org.greenrobot.eventbus.EventBus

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
}
