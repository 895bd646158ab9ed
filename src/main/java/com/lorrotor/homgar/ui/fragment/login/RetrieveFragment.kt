/*
 * Collects the account for password recovery, has the presenter send a verification code to it,
 * and then opens RetrieveVerifyCodeFragment with that same account. initData attaches listeners to
 * the lateinit views that initView assigns, so initView has to run first. onCreate reads a
 * prefilled account from the arguments. Each onResume reattaches the presenter's view, refreshes
 * the country label and uses the last area code to choose between phone-or-e-mail mode and
 * e-mail-only mode. The text watcher then uses accountType, which onResume sets, to decide whether
 * the send button is enabled.
 */
package com.lorrotor.homgar.ui.fragment.login

import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.Patterns
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseFragment
import com.lorrotor.homgar.base.BaseMvpFragment
import app.device.mvp.LoginView
import app.addauto.listeners.AccountFocusListener
import text.StringKey
import app.text.TextManager
import app.ui.adapter.setTextFromResult
import app.device.SendCodePresenter
import app.data.store.LocalDataStore
import app.ui.ClickBinder

class RetrieveFragment : BaseMvpFragment<SendCodePresenter>(), LoginView {

  /**
   * Set only when send is tapped, so openVerifyCodeScreen forwards the value that was actually
   * sent, not whatever the field holds later.
   */
  private var account = ""
  // 0: phone number or e-mail accepted, 1: e-mail only
  private var accountType = 0

  private lateinit var accountInput: EditText
  private lateinit var countryView: TextView
  private lateinit var sendCodeButton: Button
  private lateinit var clearAccountButton: ImageButton
  private lateinit var countryLayout: LinearLayout
  private lateinit var backButton: ImageButton
  private lateinit var appNameView: TextView
  private lateinit var titleView: TextView

  /**
   * Comes from the "account" argument, or "" if that key is missing, and is used only to prefill
   * the field when onResume switches the input type.
   */
  private var initialAccount = ""

  override fun getLayoutId(): Int = R.layout.fragment_retrieve

  override fun initData() {
    // The country picker is opened from here, and onResume rebuilds the country label and input
    // mode from Business each time this screen resumes.
    ClickBinder.bindClick(countryLayout) {
      BaseFragment.hideKeyboard(accountInput)
      val b = Bundle()
      b.putInt("launcher_type", 1)
      startFragment(CountryListFragment().also { it.arguments = b })
    }
    ClickBinder.bindClick(sendCodeButton) {
      BaseFragment.hideKeyboard(accountInput)
      // The account is captured before the request so it matches the value the presenter receives.
      account = accountInput.text.toString()
      disposable = requirePresenter().sendVerificationCode(account)
    }
    ClickBinder.bindClick(backButton) { popBackStack() }
    accountInput.addTextChangedListener(object : TextWatcher {
      override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
      override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

      override fun afterTextChanged(s: Editable) {
        // Spaces are not allowed in the account
        var index = s.indexOf(' ')
        // Each space is deleted one at a time, so "a b c" becomes "abc". Editing s here runs this
        // watcher again, but that pass finds no space and does not loop.
        while (index >= 0) {
          s.delete(index, index + 1)
          index = s.indexOf(' ')
        }
        sendCodeButton.isEnabled = if (s.isEmpty()) false
            else if (accountType == 1) Patterns.EMAIL_ADDRESS.matcher(s).matches()
            else Patterns.PHONE.matcher(s).matches() && s.length == 11 || Patterns.EMAIL_ADDRESS.matcher(s).matches()
        clearAccountButton.visibility = if (s.isNotEmpty()) View.VISIBLE else View.INVISIBLE
      }
    })
    accountInput.onFocusChangeListener = AccountFocusListener(this, 2)
    ClickBinder.bindClick(clearAccountButton) { accountInput.text.clear() }
  }

  override fun initView() {
    presenter = SendCodePresenter()
    appNameView = requireView().findViewById(R.id.textView2)
    backButton = requireView().findViewById(R.id.btnBack)
    sendCodeButton = requireView().findViewById(R.id.btnCode)
    clearAccountButton = requireView().findViewById(R.id.btnClearAccount)
    countryLayout = requireView().findViewById(R.id.llCountry)
    accountInput = requireView().findViewById(R.id.etAccount)
    titleView = requireView().findViewById(R.id.tvTitle)
    countryView = requireView().findViewById(R.id.tvCountry)
    appNameView.text = getAppContext().getString(R.string.app_name)
    sendCodeButton.setTextFromResult(StringKey.REGISTER_SEND_CODE)
  }

  /**
   * This LoginView callback forwards the account under the "account" key to the verification code
   * screen.
   */
  override fun openVerifyCodeScreen() {
    val frag = RetrieveVerifyCodeFragment()
    frag.arguments = Bundle().also { it.putString("account", account) }
    startFragment(frag)
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // requireArguments throws if the fragment was created without an arguments bundle.
    initialAccount = requireArguments().getString("account", "")
  }

  override fun onResume() {
    super.onResume()
    // The view is reattached on every resume so that presenter callbacks reach this instance.
    requirePresenter().view = this
    titleView.setTextFromResult(StringKey.RETRIEVE_TITLE)
    sendCodeButton.text = TextManager.getText(StringKey.REGISTER_SEND_CODE)
    val country = LocalDataStore.getCountryByIsoCode(Business.getIsoCode())
    // If the stored ISO code gives no country, or one with an empty name, the label falls back to
    // Business.getCountry().
    if (country == null || country.areaName.isEmpty()) {
      countryView.text = Business.getCountry().areaName + " +" + Business.getCountry().code
    } else {
      countryView.text = country.areaName + " +" + country.code
    }
    // Area code "86" accepts a phone number or an e-mail. Any other code accepts only an e-mail.
    if (Business.getLastAreaCode() == "86") {
      accountType = 0
      accountInput.hint = TextManager.getText(StringKey.LOGIN_ACCOUNT)
      // The field is cleared and refilled only when the input type actually changes, so text the
      // user typed survives a resume in the same mode.
      if (accountInput.inputType != InputType.TYPE_CLASS_TEXT) {
        accountInput.text.clear()
        accountInput.inputType = InputType.TYPE_CLASS_TEXT
        // In this mode the prefill accepts anything matching PHONE or EMAIL_ADDRESS. setText runs
        // the watcher first, and the next line then enables the button whatever the watcher
        // decided.
        if (initialAccount.isNotEmpty() && accountInput.text.isEmpty()
            && (Patterns.EMAIL_ADDRESS.matcher(initialAccount).matches() || Patterns.PHONE.matcher(initialAccount).matches())) {
          accountInput.setText(initialAccount)
          sendCodeButton.isEnabled = true
        }
      }
    } else {
      accountType = 1
      accountInput.hint = TextManager.getText(StringKey.REGISTER_EMAIL)
      if (accountInput.inputType != (InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)) {
        accountInput.text.clear()
        accountInput.inputType = (InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
        // In e-mail-only mode, only an initial account that is a valid e-mail address is restored.
        if (initialAccount.isNotEmpty() && accountInput.text.isEmpty()
            && Patterns.EMAIL_ADDRESS.matcher(initialAccount).matches()
            && accountInput.text.isEmpty()) {
          accountInput.setText(initialAccount)
          sendCodeButton.isEnabled = true
        }
      }
    }
  }

  companion object {
    const val NO_RESULT_CODE = 0
  }
}
