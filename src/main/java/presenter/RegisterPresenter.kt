package presenter

import app.base.BasePresenter
import com.lorrotor.homgar.api.http.response.base.Optional
import contract.RegisterView

/**
 * The register screen sends the code request itself (phone or email endpoint); the answer comes
 * back here: a sent code moves the screen on to code entry, a failure shows its message.
 */
class RegisterPresenter : BasePresenter<RegisterView>() {

    fun onCodeSent(result: Optional<Any>) {
        view?.hideLoading()
        view?.onResendRequested()
    }

    fun onError(throwable: Throwable) = showRequestError(throwable)
}
