package app.device

import com.lorrotor.homgar.api.http.response.base.Optional
import com.lorrotor.homgar.bean.AddDeviceConfigBean
import com.lorrotor.homgar.utils.GlobalModelUtils
import io.reactivex.functions.Consumer

/**
 * Single-owner form of the device-config consumer for ControllerSettingsPresenter and its
 * ControllerSettingsView.
 */
class ControllerConfigConsumer(
    private val owner: ControllerSettingsPresenter,
    private val value: Int
) :
    Consumer<Any> {
    override fun accept(it: Any) {
        val it = it as Optional<*>
        owner.view?.hideLoading()
        // Loading is hidden before this cast, so a throwing cast leaves no spinner.
        val dataBean = it.get() as AddDeviceConfigBean
        dataBean.groupCode?.let { page ->
            GlobalModelUtils.findModelByCode(page)?.let { model ->
                val dataBean1 = dataBean.copy(
                    displayModel = model.displayModel,
                    model = model.model,
                    modelCode = model.modelCode,
                    otherModelCode = value.toString()
                )
                // Nothing is shown for a null groupCode, an unknown model or an empty steps list.
                // otherModelCode is value as text.
                if (dataBean1.steps.isNotEmpty()) {
                    owner.view?.onConfig(dataBean1)
                }
            }
        }
    }
}
