/*
 * Sends sub-device changes to the HomGar service for a settings view: rename, parameter update,
 * deletion, and a product group lookup. Each call shows the view's loading indicator and
 * subscribes with the view's lifecycle binding, handing the result to a separate success consumer
 * and error callback that both carry this model; three of the calls send a JSON request body. The
 * view must be attached whenever a request is sent, because each call dereferences it with !!.
 */
package app.device

import app.device.mvp.SensorSettingsView
import app.dispatch2.RequestCallback
import app.ui2.DeviceUpdateHandler
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.ServiceGenerator
import com.lorrotor.homgar.api.http.configuration
import com.lorrotor.homgar.bean.SubDevice
import com.google.gson.Gson
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import app.base.BasePresenter

import app.capture.EventQuery
import io.reactivex.disposables.Disposable
class SubDeviceModel : BasePresenter<SensorSettingsView>() {

    /**
     * Built once with the token Business holds when the model is created; fetchProductGroups
     * builds its own service with the current token instead.
     */
    val client = ServiceGenerator.createHomgarService(Business.mToken)

    val disposables = EventQuery(3)

    /**
     * Sends the new name with the device's sid and mid and returns the subscription;
     * DeviceUpdateHandler receives device and name for the success case.
     */
    fun renameSubDevice(
        mid: String?,
        sid: String?,
        name: String,
        device: SubDevice,
    ): Disposable {
        return try {
            view?.showLoading()
            val json = org.json.JSONObject().apply {
                put("sid", device.sid)
                put("mid",  device.mid)
                put("name", name)
                // Some device models need their parameters completed before saving.
                val rainSensorMode = device.copy()
                if (rainSensorMode.needComplete021Param()) {
                    rainSensorMode.complete021Param()
                    put("param", rainSensorMode.param)
                }
            }
            val body = RequestBody.create("application/json; charset=utf-8".toMediaTypeOrNull(), json.toString())

            client.setSubDevice(body)
                .configuration()
                .`as`(view!!.bindLifecycle())
                .subscribe(
                    DeviceUpdateHandler(this, device, name, 9),
                    SharedCallback(this, 1),
                )
        } catch (e: Throwable) {
            throw e
        }
    }

    /**
     * Asks for the product groups of groupId in the current Business.language; the result goes to
     * DeviceModelConsumer together with addr.
     */
    fun fetchProductGroups(
        addr: Int,
        groupId: String?,
    ): Disposable {
        view?.showLoading()
        return ServiceGenerator.createHomgarService(Business.mToken)
            .productGroupDistribution(Business.language, groupId)
            .configuration()
            .`as`(view!!.bindLifecycle())
            .subscribe(
                DeviceModelConsumer(this, addr, 1),
                TaggedCallbackAdapter(this, 4),
            )
    }

    /**
     * Like renameSubDevice, but param is sent as given, with no completion step, and the
     * subscription is not returned.
     */
    fun updateSubDeviceParam(
        mid: String?,
        sid: String?,
        param: String,
        device: SubDevice,
    ) {
        try {
            view?.showLoading()
            val json = org.json.JSONObject().apply {
                put("sid", device.sid)
                put("mid",  device.mid)
                put("param", param)
            }
            val body = RequestBody.create("application/json; charset=utf-8".toMediaTypeOrNull(), json.toString())

            client.setSubDevice(body)
                .configuration()
                .`as`(view!!.bindLifecycle())
                .subscribe(
                    ParamUpdateHandler(this, device, param),
                    RequestCallback(this, 27),
                )
        } catch (th: Throwable) {
            throw th
        }
    }

    fun deleteSubDevice(
        addr: Int,
        sid: String?,
        mid: String,
        name: String?,
    ) {
        // When the main device for mid is unknown, or Business builds no delete request, the
        // loading indicator is hidden again without sending anything.
        view?.showLoading()

        if (Business.getMainDevice(mid) != null) {
            val subDeviceDeleteSubRequest = Business.getSubDeviceDeleteSubRequest(sid, mid, name, addr, 0)
            if (subDeviceDeleteSubRequest != null) {
                // Only the request field of the built delete request is serialized; the whole
                // object goes to DeviceUpdateConsumer along with mid and addr.
                val body = RequestBody.create(
                    "application/json; charset=utf-8".toMediaTypeOrNull(),
                    Gson().toJson(subDeviceDeleteSubRequest.request),
                )

                client.deleteSubDevice(body)
                    .configuration()
                    .`as`(view!!.bindLifecycle())
                    .subscribe(
                        DeviceUpdateConsumer(this, mid, subDeviceDeleteSubRequest, addr, 2),
                        CallbackAdapter(this, 5),
                    )
            } else {
                view?.hideLoading()
            }
        } else {
            view?.hideLoading()
        }
    }
}
