package app.device.mvp

import app.base.BasePresenter
import app.text.Logger
import app.text.OssUploadHelper
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.HomgarClient
import com.lorrotor.homgar.api.http.ServiceGenerator
import com.lorrotor.homgar.api.http.configuration
import com.lorrotor.homgar.api.http.response.ParamVerResponse
import com.lorrotor.homgar.api.http.response.base.Optional
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import contract.MainDeviceStyleView
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject
import presenter.showRequestError
import presenter.toJsonBody
import java.io.File

/**
 * A gateway's panel style (",transparency,picture"): uploads a custom background picture, stores
 * the style on the gateway (/app/device/main/update, {mid, style}) and removes the previous custom
 * picture once the style no longer names it.
 */
class StylePresenter : BasePresenter<MainDeviceStyleView>() {
    val client: HomgarClient = ServiceGenerator.createHomgarService(Business.mToken)

    /** Uploads the picture at path; the screen gets its address and saves the style with it. */
    fun uploadImage(path: String) {
        val attached = view ?: return
        attached.showLoading()
        // The upload's callbacks run on the OSS client's thread; the view is reached on the UI thread.
        OssUploadHelper.uploadJpg(attached, File(path).name, path, { url ->
            AndroidSchedulers.mainThread().scheduleDirect {
                view?.hideLoading()
                view?.onBackgroundFileChosen(url, url)
            }
        }, { throwable -> AndroidSchedulers.mainThread().scheduleDirect { showRequestError(throwable) } })
    }

    /**
     * Stores style on mainDevice. customPath is the uploaded custom picture the style names (empty
     * for a stock picture). Once stored, the screen checks whether the old picture is still used.
     */
    fun setStyle(style: String, mainDevice: MainDevice, customPath: String) {
        view?.showLoading()
        val body = JSONObject().put("mid", mainDevice.mid).put("style", style).toJsonBody()
        client.setDevice(body).configuration()
            .`as`(view!!.bindAutoDispose<Optional<ParamVerResponse>>())
            .subscribe({ optional ->
                view?.hideLoading()
                Business.getMainDevice(mainDevice.mid)?.let { it.style = style }
                mainDevice.style = style
                optional.get()?.let { Business.updateCurrentHomeParamVer(it.homeVersion) }
                if (customPath.isNotEmpty()) Logger.logError(tag, "style names custom picture $customPath")
                val msg = EventMsg()
                msg.mode = EventMsg.Multi_MODE
                msg.action = Action.UPDATE_HOME_FRAGMENT
                EventBus.getDefault().post(msg)
                view?.checkExitRequested()
            }, { throwable -> showRequestError(throwable) })
    }

    /** Removes the previous custom picture (path) the stored style no longer names; the screen closes. */
    fun checkBackground(path: String) {
        Observable.fromCallable { File(path).exists() && File(path).delete() }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .`as`(view!!.bindAutoDispose<Boolean>())
            .subscribe({ deleted ->
                if (!deleted) Logger.logError(tag, "previous background $path was not removed")
                view?.onComplete()
            }, { throwable ->
                Logger.logError(tag, "removing $path: $throwable")
                view?.onComplete()
            })
    }
}
