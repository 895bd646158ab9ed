/*
 * Turns a device-config response into a config the screen can use. The bean's groupCode looks up a
 * model through GlobalModelUtils, and a copy of the bean takes that model's displayModel, model
 * and modelCode. Both branches hide loading first, then pass the copy to onDeleteConfig or
 * onConfig.
 */
package app.device

import app.device.mvp.SettingsView
import com.lorrotor.homgar.api.http.response.base.Optional
import com.lorrotor.homgar.bean.AddDeviceConfigBean
import com.lorrotor.homgar.utils.GlobalModelUtils
import io.reactivex.functions.Consumer
import app.base.BasePresenter

/**
 * Rx consumer for a device-config response. kind 0 expects a SubDeviceUpdatePresenter with a
 * DeviceDeleteView, and any other value a SubDeviceParamPresenter (its SubDeviceParamView). A mismatched
 * owner throws ClassCastException.
 */
class SubDeviceConfigConsumer(
    private val owner: BasePresenter<*>,
    private val value: Int,
    private val kind: Int
) :
    Consumer<Any> {
    override fun accept(it: Any) {
        when (kind) {
            0 -> {
                val owner = owner as SubDeviceUpdatePresenter
                val it = it as Optional<*>
                owner.view?.hideLoading()
                // The Optional must hold an AddDeviceConfigBean, and a null or other object makes
                // this cast throw after loading is already hidden.
                val dataBean = it.get() as AddDeviceConfigBean
                // If there is no groupCode, or no model matches it, nothing reaches the view, and
                // the screen gets no callback beyond the hidden loading.
                dataBean.groupCode?.let { page ->
                    GlobalModelUtils.findModelByCode(page)?.let { model ->
                        val dataBean1 = dataBean.copy(
                            displayModel = model.displayModel,
                            model = model.model,
                            modelCode = model.modelCode,
                            otherModelCode = value.toString()
                        )
                        // A config without steps is dropped. otherModelCode is value as text, e.g. 2
                        // becomes "2".
                        if (dataBean1.steps.isNotEmpty()) {
                            owner.view?.onDeleteConfig(dataBean1)
                        }
                    }
                }
            }

            else -> {
                // Same steps as kind 0. Only the presenter type and the view callback, onConfig,
                // differ.
                val owner = owner as SubDeviceParamPresenter
                val it = it as Optional<*>
                owner.view?.hideLoading()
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
                            owner.view?.onConfig(dataBean1)
                        }
                    }
                }
            }
        }
    }
}
