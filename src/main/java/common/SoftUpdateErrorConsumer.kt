package common

import app.base.BasePresenter
import app.base.BaseView
import app.dialog.MiscUtils
import app.text.Logger
import io.reactivex.functions.Consumer
import presenter.showRequestError

/**
 * The failure half of a firmware check (step names the caller's request, for the log). A
 * presenter's screen ends its loading and shows the server's message or the unknown error; an
 * owner without a screen (VersionUtils' unasked check) only logs it under its class name.
 */
class SoftUpdateErrorConsumer(private val owner: Any, private val step: Int) : Consumer<Throwable> {
    override fun accept(throwable: Throwable) {
        if (owner is BasePresenter<*>) {
            Logger.logError(owner.tag, "request $step failed: $throwable")
            @Suppress("UNCHECKED_CAST")
            (owner as BasePresenter<BaseView>).showRequestError(throwable)
        } else {
            MiscUtils.logThrowable(throwable, Logger.instance, owner.javaClass.simpleName)
        }
    }
}
