/*
 * Applies the result of a control request to the cached sub-device status. It casts its
 * constructor values to the presenter, gateway mid and address, and shows loading. When the
 * response carries a non-empty state, it looks up the cached panel and writes the new state
 * through Business. Loading is then hidden.
 */
package app.device

import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.response.ControlResponse
import com.lorrotor.homgar.api.http.response.base.Optional
import app.text.Logger

import io.reactivex.functions.Consumer
/**
 * accept treats subject as a mid and number as an addr.
 */
class ControlResponseHandler(
    val owner: Any,
    val number: Int,
    val subject: Any
) : Consumer<Any> {
    override fun accept(response: Any) {
        val presenter = owner as SubDeviceParamPresenter
        val mid = subject as String
        val addr = number
        val optionalResponse = response as Optional<ControlResponse>
        presenter.view?.showLoading()
        Logger.debug(presenter.tag, optionalResponse.toString())
        val controlResponse = optionalResponse.get()
        if (!controlResponse.state.isNullOrEmpty()) {
            val panel = Business.getSubDevicePanel(Business.deviceList, mid, addr, 1, 0)
            if (panel != null) {
                val tempPanel = panel.copy(statusParam = controlResponse.state)
                Logger.debug(
                    presenter.tag,
                    "statusParam ==> tempPanel:" + tempPanel.statusParam + ", panel:" + panel.statusParam
                )
                // The state is written only if the panel built from the new state has a
                // waterStateTime at least as recent as the cached panel's.
                if (tempPanel.waterStateTime.timeStamp >= panel.waterStateTime.timeStamp) {
                    // This is the server timestamp minus the local clock, in whole seconds. For
                    // example, a response 5,500 ms ahead gives 5, and one 900 ms behind gives 0.
                    val timeStamp = (controlResponse.timestamp - System.currentTimeMillis()) / 1000
                    Business.setSubDeviceStatus(mid, addr, controlResponse.state, timeStamp)
                }
            }
        }
        presenter.view?.hideLoading()
    }
}
