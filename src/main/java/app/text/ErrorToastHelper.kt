package app.text

import app.device.mvp.AppSettingsView

/**
 * The login screen's view (AppSettingsView under the name it implements), and the short error
 * toast other screens show through it.
 */
interface ErrorToastHelper : AppSettingsView {

    companion object {
        @JvmStatic
        fun show(text: CharSequence) = ToastUtil.showShortToast(text)
    }
}
