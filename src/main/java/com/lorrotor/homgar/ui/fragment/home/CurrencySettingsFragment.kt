/*
 * Lets the user pick a currency for the home and saves it to the server only if it differs from
 * the value loaded at start. onCreate copies Business.mHome's currency into both originalCurrency
 * and currentCurrency. initView then marks the matching CurrencyBean for the list adapter, and
 * list item clicks go to CurrencyItemClickListener. Leaving by the back button or the back key
 * asks whether to save or discard whenever the two values differ. saveCurrency posts the change
 * through presenter.limiter.setHome, and onCurrencySaved closes the screen.
 */
package com.lorrotor.homgar.ui.fragment.home

import app.ui.adapter.CurrencyAdapter
import app.ui.adapter.ViewUtilsKt.setTextFromResult
import android.os.Bundle
import android.view.KeyEvent
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.configuration
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.CurrencyBean
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import com.lorrotor.homgar.utils.GlobalCurrencyUtils
import contract.CurrencySettingsView
import app.dialog.MiscUtils
import app.dispatch2.DispatchingCallback
import app.helpers.AppUtils
import listener.CurrencyItemClickListener
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import org.json.JSONObject
import app.device.HomeUpdateHandler
import app.device.ModelPresenter
import text.StringKey
import app.text.StringResources
import app.ui.ClickBinder

class CurrencySettingsFragment : BaseMvpFragment<ModelPresenter>(),
    CurrencySettingsView {
    companion object {
        /**
         * Shared by the save button and by the save choice in both back dialogs. With no change it
         * just pops back. Otherwise it shows loading, builds a JSON body with
         * Business.mSettingHome's hid and the chosen code, and sends it. The subscription is bound
         * to the view's lifecycle. Success goes to HomeUpdateHandler with the new code, and errors
         * go to DispatchingCallback with 19.
         */
        fun saveCurrency(fragment: CurrencySettingsFragment) {
            if (fragment.originalCurrency != fragment.currentCurrency) {
                val presenter = fragment.presenter
                Business.mHome?.hid
                val currency = fragment.currentCurrency
                presenter.view?.showLoading()
                val jsonObject = JSONObject()
                jsonObject.put("hid", Business.mSettingHome?.hid)
                jsonObject.put("currency", currency)
                val body = AppUtils.createJsonBody(
                    jsonObject,
                    "jsonObject.toString()",
                    RequestBody.Companion,
                    "application/json; charset=utf-8".toMediaTypeOrNull()
                )
                // The non-null assertion on presenter.view relies on initView and onResume having
                // set it to this fragment.
                configuration(presenter.limiter.setHome(body))
                    .`as`(presenter.view!!.bindToLifecycle())
                    .subscribe(
                        HomeUpdateHandler(presenter, currency, 0),
                        DispatchingCallback(presenter, 19)
                    )
            } else {
                fragment.popBackStack()
            }
        }
        const val DEFAULT_FLAG = 0
    }

    lateinit var btnBack: ImageButton
    lateinit var tvTitle: TextView
    lateinit var btnSave: ImageButton
    lateinit var lvCurrency: ListView

    var adapter: CurrencyAdapter? = null
    var originalCurrency = 0 // 原始值
    var currentCurrency: Int = originalCurrency // 当前选中值
    /**
     * Fetched once when the fragment is constructed. initView clears every isSelected flag before
     * marking the match, so flags left by an earlier initView do not show through.
     */
    val currencyList: ArrayList<CurrencyBean> = GlobalCurrencyUtils.getCurrencyList()

    /**
     * Returns true for the back key whether or not the dialog appears, and false for any other
     * key. Example: original 0 and current 2 show the save-or-discard dialog; equal values pop
     * immediately.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (originalCurrency != currentCurrency) {
                val builder: HintDialog.DialogBuilder = HintDialog.DialogBuilder(appContext)
                // Show confirmation dialog for unsaved changes
                MiscUtils.showHintDialog(StringResources, StringKey.SAVE_HINT, builder)
                // Discard dismisses the dialog before leaving. Save calls saveCurrency, which
                // leaves the screen directly only when nothing changed.
                builder.setCancelListener(StringResources.getText(StringKey.BUTTON_DISCARD_TEXT)) {
                    it.dismiss()
                    popBackStack()
                }
                builder.setConfirmListener(StringResources.getText(StringKey.BUTTON_SAVE_TEXT)) {
                    saveCurrency(this)
                }
                builder.fitHintGravity(false).show()
            } else {
                popBackStack()
            }
            return true
        }
        return false
    }

    override fun initView() {
        presenter = ModelPresenter()
        presenter.view = this
        btnBack = requireView().findViewById(R.id.btnBack)
        tvTitle = requireView().findViewById(R.id.tvTitle)
        btnSave = requireView().findViewById(R.id.btnSave)
        lvCurrency = requireView().findViewById(R.id.lvCurrency)
        setTextFromResult(StringResources, StringKey.DEVICE_CURRENCY, tvTitle)
        // If no bean's code equals currentCurrency, nothing is highlighted. Otherwise every bean
        // with that code is marked.
        currencyList.forEach { it.isSelected = false }
        currencyList.filter { it.code == currentCurrency }.forEach { it.isSelected = true }
        adapter = CurrencyAdapter(appContext, currencyList)
        lvCurrency.adapter = adapter
    }

    override fun onResume() {
        super.onResume()
        presenter.view = this
    }

    override fun initData() {
        ClickBinder.bindClick(btnBack) {
            // Same save-or-discard flow as onKeyDown, but it uses CurrencyDismissHandler and
            // CurrencyHintConfirmHandler in place of inline lambdas.
            if (originalCurrency != currentCurrency) {
                val builder: HintDialog.DialogBuilder = HintDialog.DialogBuilder(appContext)
                // Show confirmation dialog for unsaved changes
                MiscUtils.showHintDialog(StringResources, StringKey.SAVE_HINT, builder)
                builder.setCancelListener(
                    StringResources.getText(StringKey.BUTTON_DISCARD_TEXT),
                    CurrencyDismissHandler(this)
                )
                builder.setConfirmListener(
                    StringResources.getText(StringKey.BUTTON_SAVE_TEXT),
                    CurrencyHintConfirmHandler(this)
                )
                builder.fitHintGravity(false).show()
            } else {
                popBackStack()
            }
        }
        ClickBinder.bindClick(btnSave) {
            saveCurrency(this)
        }
        lvCurrency.setOnItemClickListener(CurrencyItemClickListener(this))
    }

    override fun onCreate(savedInstance: Bundle?) {
        super.onCreate(savedInstance)
        // Both values start equal, so the unsaved-change check fires only after currentCurrency is
        // changed. With no home, or a null currency, both start at 0. initView reads
        // currentCurrency, so this must run before it.
        val currency = Business.mHome?.currency ?: 0
        originalCurrency = currency
        currentCurrency = currency
    }

    override fun getLayoutId2(): Int {
        return R.layout.fragment_currency_settings
    }

    override fun onCurrencySaved() {
        popBackStack()
    }
}
