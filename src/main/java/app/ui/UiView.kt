package app.ui

import app.device.mvp.LanguageUpdateView
import com.uber.autodispose.AutoDisposeConverter

/**
 * The start screen as LanguageUpdatePresenter drives it: its requests end with the screen, and
 * the end of the language checks moves the start on to the upgrade check, which first reloads the
 * texts.
 */
interface UiView : LanguageUpdateView {
    fun <T> autoUnsubscribe(): AutoDisposeConverter<T> = bindAutoDispose()

    /** The app texts are up to date. */
    fun onLanguageReady() {
        upgradeCheck()
    }
}
