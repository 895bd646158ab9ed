/*
 * Hides the loading indicator, then resolves the result's group code to a product model and gives
 * the view a copy of the configuration carrying that model's codes and this callback's index.
 */
package app.device

import com.lorrotor.homgar.api.http.response.base.Optional
import com.lorrotor.homgar.bean.AddDeviceConfigBean
import com.lorrotor.homgar.constant.ProductModel
import com.lorrotor.homgar.utils.GlobalModelUtils
import io.reactivex.functions.Consumer

class DeviceConfigCallback(
    val presenter: DeviceActionPresenter,
    val index: Int
) : Consumer<Any?> {
    override fun accept(o: Any?) {
        presenter.view?.hideLoading()
        val optional = o as Optional<AddDeviceConfigBean>
        val bean  = optional.get()
        var model: ProductModel.DeviceModel?
        val groupCode = bean.groupCode
        // Nothing reaches the view if the group code is null, has no matching model, or the copied
        // config has no steps.
        if (groupCode != null) {
            model = GlobalModelUtils.findModelByCode(groupCode)
            if (model != null) {
                val config = bean.copy(
                    modelCode = model.modelCode,
                    model = model.model,
                    displayModel = model.displayModel,
                    otherModelCode = index.toString(),
                )

                if (config.steps.isNotEmpty()) {
                    presenter.view?.onConfig(config)
                }
            }
        }
    }
}
