package contract

import app.base.BaseView

/**
 * The callbacks of CurrencySettingsFragment for its presenter.
 */
interface CurrencySettingsView : BaseView {
    fun onCurrencySaved()
}
