package presenter

import app.base.BasePresenter
import app.text.Logger
import app.text.OssUploadHelper
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.HomgarClient
import com.lorrotor.homgar.api.http.ServiceGenerator
import com.lorrotor.homgar.api.http.response.ParamVerResponse
import com.lorrotor.homgar.api.http.response.base.Optional
import com.lorrotor.homgar.bean.SubDevice
import contract.StyleView
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.File

/**
 * A sub-device's panel style: uploads a custom background picture, stores the style
 * ("colour,transparency,picture") and removes a picture the style no longer uses.
 */
class SubDevicePanelStylePresenter : BasePresenter<StyleView>() {
    val client: HomgarClient = ServiceGenerator.createHomgarService(Business.mToken)

    /** Uploads the picture at path; the screen gets its address. */
    fun uploadImage(path: String) {
        val attached = view ?: return
        attached.showLoading()
        // The upload's callbacks run on the OSS client's thread; the view is reached on the UI thread.
        OssUploadHelper.uploadJpg(attached, File(path).name, path, { url ->
            AndroidSchedulers.mainThread().scheduleDirect {
                view?.hideLoading()
                view?.onBackgroundChosen(url, url)
            }
        }, { throwable ->
            AndroidSchedulers.mainThread().scheduleDirect {
                showRequestError(throwable)
                view?.onPageBack()
            }
        })
    }

    fun uploadBackground(path: String) = uploadImage(path)

    /**
     * Stores style on subDevice of gateway iotId in home hid; imagePath, the custom picture the style
     * names (empty for a stock one), tells the two save paths apart.
     */
    fun saveStyle(subDevice: SubDevice, hid: String, iotId: String, style: String, imagePath: String) {
        view?.showLoading()
        val edited = subDevice.copy()
        edited.style = style
        client.saveSubDevice(hid, iotId, edited)
            .`as`(view!!.bindAutoDispose<Optional<ParamVerResponse>>())
            .subscribe({ optional ->
                view?.hideLoading()
                applySavedSubDevice(edited, optional.get())
                view?.selectBackgroundFromStyle()
            }, { throwable ->
                showRequestError(throwable)
                view?.onPageBack()
            })
    }

    fun updateStyle(subDevice: SubDevice, hid: String, iotId: String, style: String, imagePath: String) =
        saveStyle(subDevice, hid, iotId, style, imagePath)

    /** Removes the local copy of a background picture the style no longer names. */
    fun deleteImage(path: String) {
        Observable.fromCallable { File(path).delete() }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .`as`(view!!.bindAutoDispose<Boolean>())
            .subscribe({ deleted ->
                if (!deleted) Logger.logError(tag, "deleteImage: $path was not removed")
                view?.onPageExit()
            }, { throwable ->
                Logger.logError(tag, "deleteImage $path: $throwable")
                view?.onPageExit()
            })
    }

    fun deleteBackground(path: String) = deleteImage(path)
}
