package app.device.mvp

import app.base.BaseView

/**
 * The main screens as PushIdPresenter (push id and log upload settings) sees them. The two
 * main screens name the retry callback differently; retryRefresh hands on to refreshData.
 */
interface PushIdView : BaseView {
    /** The log settings could not be read: the screen may ask again. */
    fun retryRefresh() {
        refreshData()
    }

    fun refreshData() {
    }

    /** The log settings were read: the screens are told to look at them. */
    fun sendLogNotice()

    fun onRequestFailed() {
        retryRefresh()
    }

    fun onPushIdSet() {
        sendLogNotice()
    }
}
