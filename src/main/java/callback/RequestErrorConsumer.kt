package callback

import app.base.BasePresenter
import app.base.BaseView
import app.text.Logger
import io.reactivex.functions.Consumer
import presenter.showRequestError

/**
 * The failure half of a request a screen sends through its presenter: the loading ends and the
 * server's message (or the unknown error) shows on the presenter's screen. step names the caller's
 * request, for the log.
 */
class RequestErrorConsumer(
    private val presenter: BasePresenter<out BaseView>,
    private val step: Int
) : Consumer<Throwable> {
    override fun accept(throwable: Throwable) {
        Logger.logError(presenter.tag, "request $step failed: $throwable")
        @Suppress("UNCHECKED_CAST")
        (presenter as BasePresenter<BaseView>).showRequestError(throwable)
    }
}
