/*
 * Reacts to a response in one of two ways, chosen by kind. For kind 0 it ends a list presenter's
 * loading state and saves the operate time. For any other kind it ends the connector activity's
 * loading state, then may start the add-device flow with the returned config, adjusted from a
 * matching model.
 */
package app.device

import com.lorrotor.homgar.api.http.response.base.Optional
import com.lorrotor.homgar.bean.AddDeviceConfigBean
import com.lorrotor.homgar.utils.GlobalModelUtils
import io.reactivex.functions.Consumer
import app.text.BleDeviceConnector

class DeviceConfigHandler(
    val code: Int,
    val kind: Int,
    val target: Any
) : Consumer<Any> {
    override fun accept(o: Any) {
        // The target is cast to the type that kind expects, so a mismatched pairing throws
        // ClassCastException.
        when (kind) {
            0 -> {
                val c = target as HomgarListPresenter
                o as Optional<*>
                c.view?.hideLoading()
                c.view?.saveOperateTime()
                return
            }

            else -> {
                val c1 = target as BleDeviceConnector
                o as Optional<AddDeviceConfigBean>
                c1.activity.hideLoading()
                val bean = o.get()
                // With a null groupCode, or with no model found for it, only the loading indicator
                // is hidden.
                bean.groupCode?.let {
                    val model = GlobalModelUtils.Companion.findModelByCode(it)
                    // The copy takes codes from the matched model and sets otherModelCode to
                    // code. Steps are shown only when the list is non-empty.
                    model?.let { model ->
                        bean.copy(
                            model.modelCode,
                            model.model,
                            model.displayModel,
                            otherModelCode = code.toString()
                        ).apply {
                            if (steps.isNotEmpty())
                                c1.startAddDeviceFlow(this)
                        }
                    }
                }
            }
        }
    }
}
