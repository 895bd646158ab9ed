/*
 * Applies a realtime status reply for one sub device, identified by mid and addr, to the cached
 * device list and refreshes the owner's view. Nothing is applied when the state is null or empty,
 * or when no matching panel is found.
 */
package app.device

import app.helpers.AppUtils
import app.text.Logger
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.response.RealtimeStateResponse
import com.lorrotor.homgar.api.http.response.base.Optional

import io.reactivex.functions.Consumer
class SubDeviceStatusConsumer(
    val owner: HomgarClientPresenter,
    val mid: String,
    val addr: Int,
) : Consumer<Any> {
    override fun accept(value: Any) {
        val optionalResponse = value as Optional<*>
        Logger.logError(owner.tag, optionalResponse.toString())
        val stateResponse = optionalResponse.get() as RealtimeStateResponse
        val state = stateResponse.state
        if (state != null && state.isNotEmpty() && Business.getSubDevicePanel(Business.getDeviceList(), mid, addr, 1, 0)?.let { originalPanel ->
                val updatedPanel = originalPanel.copy(statusParam = stateResponse.state)
                Logger.logError(owner.tag, AppUtils.newBuilderWith("statusParam ==> tempPanel:").append(updatedPanel.statusParam).append(", panel:").append(originalPanel.statusParam).toString())
                // A state whose water time is older than the cached one is ignored.
                if (updatedPanel.waterStateTime.timeStamp < originalPanel.waterStateTime.timeStamp) return@let
                // The offset of the reply's timestamp from the local clock, divided by 1000: a
                // reply stamped 1,005,000 and read at 1,000,000 gives 5.
                val delta = (stateResponse.timestamp - System.currentTimeMillis()) / 1000
                Business.setSubDeviceStatus(mid, addr, stateResponse.state, delta)
                owner.view?.updateView()
            } == null) {
        }
    }
}
