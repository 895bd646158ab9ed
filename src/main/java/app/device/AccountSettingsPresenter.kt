package app.device

import app.base.BasePresenter
import app.data.store.LocalDataStore
import app.text.OssUploadHelper
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.HomgarClient
import com.lorrotor.homgar.api.http.ServiceGenerator
import com.lorrotor.homgar.api.http.configuration
import com.lorrotor.homgar.api.http.response.LogResponse
import com.lorrotor.homgar.api.http.response.base.Optional
import contract.AccountSettingsView
import io.reactivex.Observable
import org.json.JSONObject
import presenter.showRequestError
import presenter.toJsonBody

/**
 * The account screen's requests: logging out, setting the nickname and the profile picture. A
 * stored change goes into the cached user (Business.mUser, kept by LocalDataStore) before the
 * screen redraws.
 */
class AccountSettingsPresenter : BasePresenter<AccountSettingsView>() {
    val client: HomgarClient = ServiceGenerator.createHomgarService(Business.mToken)
    val mModel = AccountModel(client)

    /** The same client, under the name the photo step of DeferredUiRunnable uses. */
    val api: HomgarClient get() = client

    /** Logs out on the server; the screen then leaves for the login screen either way. */
    fun logout() {
        view?.showLoading()
        mModel.logout()
            .`as`(view!!.bindAutoDispose<Optional<Any>>())
            .subscribe({ onLoggedOut() }, { throwable ->
                // An expired session cannot log out on the server; the app still leaves it.
                showRequestError(throwable)
                view?.logout()
            })
    }

    fun onLoggedOut() {
        view?.hideLoading()
        view?.logout()
    }

    /** Stores nickname (as typed) as the user's nickname. */
    fun setNickname(nickname: String) {
        view?.showLoading()
        mModel.setUser(JSONObject().put("nickname", nickname))
            .`as`(view!!.bindAutoDispose<Optional<LogResponse>>())
            .subscribe({
                view?.hideLoading()
                updateUser { it.nickname = nickname }
                view?.onSetNicknameSuccess()
            }, { throwable -> showRequestError(throwable) })
    }

    /**
     * Uploads the cropped picture at path, then stores its address as the user's photo: the upload
     * answers on the OSS client's thread, and the view's openUrl posts the photo step to the UI thread.
     */
    fun uploadPhoto(path: String) {
        val attached = view ?: return
        attached.showLoading()
        OssUploadHelper.uploadJpg(attached, PHOTO_FILE_TYPE, path, { url -> view?.openUrl(url) }, { throwable ->
            showRequestError(throwable)
        })
    }

    /** The server stored url as the user's photo (DeferredUiRunnable's photo step). */
    fun onPhotoSet(url: String) {
        view?.hideLoading()
        updateUser { it.photo = url }
        view?.refreshProfilePhoto()
    }

    fun onError(throwable: Throwable) = showRequestError(throwable)

    private fun updateUser(change: (com.lorrotor.homgar.bean.User) -> Unit) {
        val user = Business.mUser ?: return
        change(user)
        LocalDataStore.saveUser(user)
    }

    companion object {
        /** The upload's file type for a profile picture. */
        const val PHOTO_FILE_TYPE = "010"
    }
}

/** The account requests, answering through [configuration] (errors as ApiException). */
class AccountModel(private val client: HomgarClient) {
    fun logout(): Observable<Optional<Any>> = client.logout().configuration()

    fun setUser(fields: JSONObject): Observable<Optional<LogResponse>> =
        client.setUser(fields.toJsonBody()).configuration()
}
