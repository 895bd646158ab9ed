/*
 * Handles the result of a device-config request for one of two presenters, chosen by kind: 0
 * serves a StatisticsPresenter whose view is a SubDeviceDeleteView, and any other value serves a
 * SubDeviceModel whose view is a SensorSettingsView. Both paths first hide the view's loading
 * state. They then read an AddDeviceConfigBean from the Optional, look up its model by groupCode,
 * and pass an enriched copy to the view. The copy also carries value as its otherModelCode.
 */
package app.device

import app.device.mvp.SubDeviceDeleteView
import app.device.mvp.SensorSettingsView
import com.lorrotor.homgar.api.http.response.base.Optional
import com.lorrotor.homgar.bean.AddDeviceConfigBean
import com.lorrotor.homgar.utils.GlobalModelUtils
import io.reactivex.functions.Consumer
import app.base.BasePresenter

class DeviceModelConsumer(
    private val owner: BasePresenter<*>,
    private val value: Int,
    private val kind: Int
) :
    Consumer<Any> {
    override fun accept(it: Any) {
        when (kind) {
            0 -> {
                val owner = owner as StatisticsPresenter
                val value = value
                val it = it as Optional<*>
                (owner.view as? SubDeviceDeleteView)?.hideLoading()
                val dataBean = it.get() as AddDeviceConfigBean
                // If groupCode is null, or findModelByCode finds no model for it, the view gets no
                // config callback, although its loading state was already hidden above.
                dataBean.groupCode?.let { page ->
                    GlobalModelUtils.findModelByCode(page)?.let { model ->
                        val dataBean1 = dataBean.copy(
                            displayModel = model.displayModel,
                            model = model.model,
                            modelCode = model.modelCode,
                            otherModelCode = value.toString()
                        )
                        // A config with no steps is dropped silently. otherModelCode carries value as
                        // text, so 3 becomes "3".
                        if (dataBean1.steps.isNotEmpty()) {
                            (owner.view as? SubDeviceDeleteView)?.onDeleteConfig(dataBean1)
                        }
                    }
                }
            }

            else -> {
                // Same steps as kind 0, but the casts expect a SubDeviceModel and a
                // SensorSettingsView, and the result goes to onConfig instead of onDeleteConfig.
                val owner = owner as SubDeviceModel
                val value = value
                val it = it as Optional<*>
                (owner.view as? SensorSettingsView)?.hideLoading()
                val dataBean = it.get() as AddDeviceConfigBean
                dataBean.groupCode?.let { page ->
                    GlobalModelUtils.findModelByCode(page)?.let { model ->
                        val dataBean1 = dataBean.copy(
                            displayModel = model.displayModel,
                            model = model.model,
                            modelCode = model.modelCode,
                            otherModelCode = value.toString()
                        )
                        if (dataBean1.steps.isNotEmpty()) {
                            (owner.view as? SensorSettingsView)?.onConfig(dataBean1)
                        }
                    }
                }
            }
        }
    }
}
