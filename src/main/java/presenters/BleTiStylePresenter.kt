package presenters

import app.base.BasePresenter
import app.text.Logger
import com.lorrotor.homgar.HomgarApp
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.HomgarClient
import com.lorrotor.homgar.api.http.ServiceGenerator
import com.lorrotor.homgar.api.http.response.ParamVerResponse
import com.lorrotor.homgar.api.http.response.base.Optional
import com.lorrotor.homgar.bean.SubDevice
import contract.BleTiStyleView
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import presenter.applySavedSubDevice
import presenter.saveSubDevice
import presenter.showRequestError
import java.io.File

/**
 * The BLE controller's panel style: keeps a picked background picture in the app's files and
 * stores the style ("colour,transparency,picture") of the sub-device.
 */
class BleTiStylePresenter : BasePresenter<BleTiStyleView>() {
    val client: HomgarClient = ServiceGenerator.createHomgarService(Business.mToken)

    /**
     * Copies the picked picture into the app's style folder (off the main thread) and hands its
     * new path to the screen; a picture that cannot be read is logged and dropped.
     */
    fun saveLocalImage(localImagePath: String) {
        view?.showLoading()
        Observable.fromCallable {
            val source = File(localImagePath)
            val folder = File(HomgarApp.context.filesDir, STYLE_FOLDER)
            folder.mkdirs()
            val target = File(folder, "${System.currentTimeMillis()}_${source.name}")
            source.copyTo(target, overwrite = true)
            target.absolutePath
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .`as`(view!!.bindAutoDispose<String>())
            .subscribe({ path ->
                view?.hideLoading()
                view?.onImageSelected(path)
            }, { throwable ->
                view?.hideLoading()
                Logger.logError(tag, "saveLocalImage $localImagePath: $throwable")
            })
    }

    /**
     * Stores the style of subDevice (of gateway iotId in home hid). The style already names its
     * picture; imageUrl, the same picture, only tells the screen's two save paths apart.
     */
    fun updateStyle(hid: String, iotId: String, style: String, subDevice: SubDevice, imageUrl: String) {
        view?.showLoading()
        val edited = subDevice.copy()
        edited.style = style
        client.saveSubDevice(hid, iotId, edited)
            .`as`(view!!.bindAutoDispose<Optional<ParamVerResponse>>())
            .subscribe({ optional ->
                view?.hideLoading()
                applySavedSubDevice(edited, optional.get())
                view?.onBleStateChanged()
            }, { throwable -> showRequestError(throwable) })
    }

    companion object {
        const val STYLE_FOLDER = "style"
    }
}
