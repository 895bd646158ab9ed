package app.device

import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.response.ControlResponse
import com.lorrotor.homgar.api.http.response.base.Optional
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import io.reactivex.functions.Consumer
import org.greenrobot.eventbus.EventBus

/**
 * Success of DeviceSettingPresenter.setDeviceMode, the manual start or stop of one port of the
 * sub device at addr of main device mid: the status the device returned goes into the cache, the
 * screen notes the operation (its rate limit reads it) and the device screens redraw. port and
 * duration are the command's; the returned status already carries them.
 */
class PortStatusUpdater(
    private val presenter: DeviceSettingPresenter,
    private val mid: String,
    private val addr: Int,
    port: Int,
    duration: Int
) : Consumer<Optional<ControlResponse>> {
    override fun accept(response: Optional<ControlResponse>) {
        presenter.view?.hideLoading()
        val state = response.getIncludeNull()?.state
        if (!state.isNullOrEmpty()) {
            Business.setSubDeviceStatus(mid, addr, state, Business.apiTimeDiff)
        }
        presenter.view?.onDeviceOperated()
        val msg = EventMsg()
        msg.mode = EventMsg.Multi_MODE
        msg.action = Action.UPDATE_STATUS_CHANGE
        EventBus.getDefault().post(msg)
    }
}
