package presenters

import app.base.BasePresenter
import app.text.Logger
import app.text.OssUploadHelper
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.HomgarClient
import com.lorrotor.homgar.api.http.ServiceGenerator
import com.lorrotor.homgar.api.http.response.ParamVerResponse
import com.lorrotor.homgar.api.http.response.base.Optional
import com.lorrotor.homgar.bean.SubDevice
import contracts.ModuleStyleView
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import presenter.applySavedSubDevice
import presenter.saveSubDevice
import presenter.showRequestError
import java.io.File

/**
 * A weather station's (HWS388WRF) display module: uploads a module's custom background picture,
 * stores the station's style (its modules, "module|module…") with its param and, for the first
 * module, the station's name, and removes a custom picture the module no longer uses.
 */
class ModuleStylePresenter : BasePresenter<ModuleStyleView>() {
    val client: HomgarClient = ServiceGenerator.createHomgarService(Business.mToken)

    /** Uploads the picture at path; the screen gets its address and goes on saving. */
    fun uploadFile(path: String) {
        val attached = view ?: return
        attached.showLoading()
        // The upload's callbacks run on the OSS client's thread; the view is reached on the UI thread.
        OssUploadHelper.uploadJpg(attached, File(path).name, path, { url ->
            AndroidSchedulers.mainThread().scheduleDirect {
                view?.hideLoading()
                view?.onUploadFinished(url, url)
            }
        }, { throwable -> AndroidSchedulers.mainThread().scheduleDirect { showRequestError(throwable) } })
    }

    /**
     * Stores style, and param when it is not empty, on subDevice of gateway iotId in home hid. The
     * screen gets the param sent and the new style.
     */
    fun updateSubDevice(subDevice: SubDevice, hid: String, iotId: String, param: String, style: String) {
        val edited = subDevice.copy()
        if (param.isNotEmpty()) edited.param = param
        edited.style = style
        save(hid, iotId, edited) { view?.onUploadDone(param, style) }
    }

    /** As [updateSubDevice], renaming the station to name as well. */
    fun updateSubDeviceAndName(hid: String, iotId: String, name: String, param: String, style: String, subDevice: SubDevice) {
        val edited = subDevice.copy()
        if (param.isNotEmpty()) edited.param = param
        edited.style = style
        edited.name = name
        save(hid, iotId, edited) { view?.onNameUpdated(param, name, style) }
    }

    private fun save(hid: String, iotId: String, edited: SubDevice, done: () -> Unit) {
        view?.showLoading()
        client.saveSubDevice(hid, iotId, edited)
            .`as`(view!!.bindAutoDispose<Optional<ParamVerResponse>>())
            .subscribe({ optional ->
                view?.hideLoading()
                applySavedSubDevice(edited, optional.get())
                done()
            }, { throwable -> showRequestError(throwable) })
    }

    /**
     * Removes the module's previous custom picture (path), which the saved style no longer names;
     * the screen then closes either way.
     */
    fun uploadBackground(path: String) {
        Observable.fromCallable { File(path).exists() && File(path).delete() }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .`as`(view!!.bindAutoDispose<Boolean>())
            .subscribe({ deleted ->
                if (!deleted) Logger.logError(tag, "previous background $path was not removed")
                view?.onStyleSaved()
            }, { throwable ->
                Logger.logError(tag, "removing $path: $throwable")
                view?.onStyleUpdated()
            })
    }
}
