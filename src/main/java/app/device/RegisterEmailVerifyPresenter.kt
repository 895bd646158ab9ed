package app.device

import app.base.BasePresenter
import com.lorrotor.homgar.api.http.HomgarClient
import com.lorrotor.homgar.api.http.ServiceGenerator
import com.lorrotor.homgar.api.http.response.base.Optional
import contract.RegisterEmailVerifyView
import presenter.showRequestError

/**
 * Checks a new account's email with the server (the screen sends the request through model) and
 * hands the shown verification code on as the password step's token once the check passes.
 */
class RegisterEmailVerifyPresenter : BasePresenter<RegisterEmailVerifyView>() {
    /** No token yet: the account is being registered. */
    val model: HomgarClient = ServiceGenerator.createHomgarService()

    fun onCheckRegisterEmail(result: Optional<Any>, code: String) {
        view?.hideLoading()
        view?.onVerifySuccess(code)
    }

    fun onError(throwable: Throwable) = showRequestError(throwable)
}
