package app.device

import app.base.BasePresenter
import app.base.BaseView
import app.device.mvp.DeviceSettingsView
import com.google.gson.Gson
import app.device.mvp.SettingsView
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.HomgarClient
import com.lorrotor.homgar.api.http.ServiceGenerator
import com.lorrotor.homgar.api.http.configuration
import com.lorrotor.homgar.api.http.response.ParamVerResponse
import com.lorrotor.homgar.api.http.response.base.Optional
import com.lorrotor.homgar.bean.SubDevice
import com.qmuiteam.qmui.arch.QMUIFragment
import io.reactivex.disposables.Disposable
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import presenter.applyDeletedMainDevice
import presenter.applyMainDeviceUpdate
import presenter.applySavedSubDevice
import presenter.saveSubDevice
import presenter.showRequestError

/**
 * The device settings screens' presenter. It serves screens of several view kinds, so it holds
 * the screen as a BaseView; saveDevice stores an edited sub-device and leaves the screen.
 */
class SettingsPresenter : BasePresenter<BaseView>() {
    val client: HomgarClient = ServiceGenerator.createHomgarService(Business.mToken)

    /**
     * Saves the edited sub-device of gateway iotId in home hid (original is the device as the screen
     * opened it, sent only when changed); the screen closes once the device is stored.
     */
    fun saveDevice(hid: String, iotId: String, edited: SubDevice, original: SubDevice): Disposable? {
        if (edited.name == original.name && edited.param == original.param) {
            (view as? QMUIFragment)?.popBackStack()
            return null
        }
        view?.showLoading()
        return client.saveSubDevice(hid, iotId, edited)
            .`as`(view!!.bindAutoDispose<Optional<ParamVerResponse>>())
            .subscribe({ optional ->
                view?.hideLoading()
                applySavedSubDevice(edited, optional.get())
                (view as? QMUIFragment)?.popBackStack()
            }, { throwable -> showRequestError(throwable) })
    }

    /**
     * Stores param and style on subDevice of gateway iotId in home hid (a station's module order or
     * a removed module); a module list screen then leaves sort mode and reloads (onSortCancel).
     */
    fun updateSubDevice(subDevice: SubDevice, hid: String, iotId: String, param: String, style: String): Disposable {
        val edited = subDevice.copy()
        edited.param = param
        edited.style = style
        view?.showLoading()
        return client.saveSubDevice(hid, iotId, edited)
            .`as`(view!!.bindAutoDispose<Optional<ParamVerResponse>>())
            .subscribe({ optional ->
                view?.hideLoading()
                applySavedSubDevice(edited, optional.get())
                (view as? SettingsView)?.onSortCancel()
            }, { throwable -> showRequestError(throwable) })
    }

    /**
     * Deletes the sub-device at addr of gateway mid: the cached gateway drops it and takes the
     * sub-devices the server changed with it, and a DeviceSettingsView screen closes. Nothing is
     * sent when the sub-device is not in the cached home.
     */
    fun deleteSubDevice(mid: String, addr: Int): Disposable? {
        val info = Business.getSubDeviceDeleteSubRequest(Business.getHomeId(), mid, Business.getSubDevice(mid, addr)?.sid, addr, 0)
            ?: return null
        view?.showLoading()
        return client.deleteSubDevice(Gson().toJson(info.request).toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull()))
            .configuration()
            .`as`(view!!.bindAutoDispose<Optional<ParamVerResponse>>())
            .subscribe({ optional ->
                view?.hideLoading()
                applyMainDeviceUpdate(mid, optional.get()) { main ->
                    info.resultSubDevices.forEach { main.setSubDevice(it) }
                    main.removeSubDevice(mid, addr)
                }
                (view as? DeviceSettingsView)?.finishActivity()
            }, { throwable -> showRequestError(throwable) })
    }

    /** Renames gateway mid; the cached gateway takes the name and the screen shows it (onRenamed). */
    fun renameMainDevice(mid: String, name: String): Disposable {
        val json = JSONObject()
        json.put("mid", mid)
        json.put("name", name)
        view?.showLoading()
        return client.setDevice(json.toString().toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull()))
            .configuration()
            .`as`(view!!.bindAutoDispose<Optional<ParamVerResponse>>())
            .subscribe({ optional ->
                view?.hideLoading()
                applyMainDeviceUpdate(mid, optional.get()) { it.name = name }
                (view as? SettingsView)?.onRenamed(name)
            }, { throwable -> showRequestError(throwable) })
    }

    /** Sets gateway mid's receive channel (recich); the screen shows it (onReceiveChannelChanged). */
    fun setReceiveChannel(mid: String, channel: Int): Disposable {
        val json = JSONObject()
        json.put("mid", mid)
        json.put("recich", channel)
        view?.showLoading()
        return client.setDevice(json.toString().toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull()))
            .configuration()
            .`as`(view!!.bindAutoDispose<Optional<ParamVerResponse>>())
            .subscribe({ optional ->
                view?.hideLoading()
                applyMainDeviceUpdate(mid, optional.get()) { it.recich = channel }
                (view as? SettingsView)?.onReceiveChannelChanged(channel)
            }, { throwable -> showRequestError(throwable) })
    }

    /** Deletes gateway mid; it leaves the cached home and the screen closes (onSubDeviceDeleted). */
    fun deleteMainDevice(mid: String): Disposable {
        val json = JSONObject()
        json.put("mid", mid)
        view?.showLoading()
        return client.deleteDevice(json.toString().toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull()))
            .configuration()
            .`as`(view!!.bindAutoDispose<Optional<ParamVerResponse>>())
            .subscribe({ optional ->
                view?.hideLoading()
                applyDeletedMainDevice(mid, optional.get())
                (view as? SettingsView)?.onSubDeviceDeleted()
            }, { throwable -> showRequestError(throwable) })
    }
}
