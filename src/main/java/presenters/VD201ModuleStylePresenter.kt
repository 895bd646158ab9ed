package presenters

import app.base.BasePresenter
import io.reactivex.android.schedulers.AndroidSchedulers
import app.text.OssUploadHelper
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.HomgarClient
import com.lorrotor.homgar.api.http.ServiceGenerator
import com.lorrotor.homgar.api.http.response.ParamVerResponse
import com.lorrotor.homgar.api.http.response.base.Optional
import contracts.VD201ModuleStyleView
import presenter.applySubDeviceUpdate
import presenter.sendSubDeviceParam
import presenter.showRequestError
import java.io.File

/**
 * A VD201 display module's style: uploads a custom background picture and stores the display's
 * param that holds the module.
 */
class VD201ModuleStylePresenter : BasePresenter<VD201ModuleStyleView>() {
    val client: HomgarClient = ServiceGenerator.createHomgarService(Business.mToken)

    /** The address of the last uploaded background picture ("" while none was uploaded). */
    private var uploadedPath = ""

    fun uploadBackground(path: String) {
        val attached = view ?: return
        attached.showLoading()
        // The upload's callbacks run on the OSS client's thread; the view is reached on the UI thread.
        OssUploadHelper.uploadJpg(attached, File(path).name, path, { url ->
            AndroidSchedulers.mainThread().scheduleDirect {
                uploadedPath = url
                view?.hideLoading()
                view?.onBackgroundUploaded(url, url)
            }
        }, { throwable ->
            AndroidSchedulers.mainThread().scheduleDirect {
                showRequestError(throwable)
                view?.navigateBackAfterError()
            }
        })
    }

    /** Stores param (the display's modules) of the display at addr of gateway mid in home hid. */
    fun saveModule(addr: Int, hid: String, mid: String, iotId: String, param: String) {
        view?.showLoading()
        client.sendSubDeviceParam(mid, addr, param)
            .`as`(view!!.bindAutoDispose<Optional<ParamVerResponse>>())
            .subscribe({ optional ->
                view?.hideLoading()
                applySubDeviceUpdate(mid, addr, optional.get()) { it.param = param }
                view?.onSaveResult(uploadedPath)
            }, { throwable ->
                showRequestError(throwable)
                view?.navigateBackAfterError()
            })
    }
}
