package consumer

import app.base.BasePresenter
import app.dialog.MiscUtils
import app.dispatch2.TextSource
import app.text.Logger
import app.text.TextManager
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.exception.ApiException
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.functions.Consumer
import org.json.JSONObject
import text.StringKey

/**
 * The error half of a presenter's request, and, as a source of kind 2, TextManager's load of the
 * app language's global text from its file.
 */
class ErrorConsumer(@JvmField val owner: Any?, @JvmField val kind: Int) :
    Consumer<Throwable>, ObservableOnSubscribe<JSONObject> {

    constructor(kind: Int) : this(null, kind)

    constructor() : this(null, 0)

    override fun subscribe(emitter: ObservableEmitter<JSONObject>) {
        val name = "text_" + Business.language + ".json"
        // Before the first download there is no text file: the load ends with an error, so its caller goes on.
        if (!java.io.File(app.text.FileUtils.getLanguageDir() + name).exists()) {
            emitter.onError(java.io.FileNotFoundException(name))
        } else {
            TextSource.emitFile(emitter, name)
        }
    }

    /** Without a presenter the error is only logged. */
    override fun accept(error: Throwable) {
        val presenter = owner as? BasePresenter<*>
        if (presenter == null) {
            MiscUtils.logThrowable(error, Logger.instance, "ErrorConsumer")
            return
        }
        showError(presenter, error)
    }

    companion object {
        /**
         * Ends the loading, then shows the server's text of an ApiException, or logs any other
         * error and shows the unknown-error text.
         */
        @JvmStatic
        fun showError(presenter: BasePresenter<*>, error: Throwable) {
            presenter.view?.hideLoading()
            if (error is ApiException) {
                presenter.view?.showError(error.displayMessage)
            } else {
                MiscUtils.logThrowable(error, Logger.instance, presenter.tag)
                presenter.view?.showError(TextManager.getText(StringKey.UNKNOWN_ERROR))
            }
        }
    }
}
