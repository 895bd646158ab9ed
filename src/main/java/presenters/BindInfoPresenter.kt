/*
 * Posts the unbind request with the bind type as a JSON body. On success it clears the matching
 * contact field of the cached user, stores that user locally and goes back. A failed request goes
 * to the shared error display and leaves the cached user as it was.
 */
package presenters

import app.base.BasePresenter
import app.data.store.LocalDataStore
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.HomgarClient
import com.lorrotor.homgar.api.http.ServiceGenerator
import com.lorrotor.homgar.api.http.configuration
import com.lorrotor.homgar.api.http.response.base.Optional
import org.json.JSONObject
import presenter.showRequestError
import presenter.toJsonBody
import views.BindInfoView

/**
 * The account's bound phone number or email: unbinding one (bindType 1 the phone, otherwise the
 * email). The cached user loses it and the screen closes.
 */
class BindInfoPresenter : BasePresenter<BindInfoView>() {
    val client: HomgarClient = ServiceGenerator.createHomgarService(Business.mToken)

    fun unbind(bindType: Int) {
        view?.showLoading()
        client.userthirdUnbind(JSONObject().put("bindType", bindType).toJsonBody()).configuration()
            .`as`(view!!.bindAutoDispose<Optional<Any>>())
            .subscribe({ onUnbound(bindType) }, { throwable -> showRequestError(throwable) })
    }

    fun onUnbound(bindType: Int) {
        view?.hideLoading()
        // With no cached user nothing is cleared or stored, but the screen still goes back.
        Business.mUser?.let { user ->
            if (bindType == PHONE) user.phone = "" else user.email = ""
            LocalDataStore.saveUser(user)
        }
        view?.OnBackPressed()
    }

    companion object {
        const val PHONE = 1
    }
}
