/*
 * Takes the new password as the last step of recovery and passes it, together with the account and
 * temporary token received as arguments, to the presenter's resetPassword. onResetSuccess then
 * finishes the whole host activity instead of popping back. A button toggles between masked and
 * plain display, and spaces are stripped from the field as the user types. The presenter's view is
 * reattached on each resume, after the views from initView are in place.
 */
package com.lorrotor.homgar.ui.fragment.login

import android.graphics.Typeface
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import com.lorrotor.homgar.R
import com.lorrotor.homgar.base.BaseFragment
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.ui.widget.NullMenuEditText
import app.device.mvp.ResetPasswordView
import text.StringKey
import app.text.TextManager
import app.ui.adapter.setTextFromResult
import listeners.FocusListener
import app.device.ResetPasswordPresenter
import app.ui.ClickBinder
import app.util.ViewUtils

class RetrievePasswordFragment : BaseMvpFragment<ResetPasswordPresenter>(), ResetPasswordView {

  /**
   * This may be null if the "account" argument is missing, in which case an empty string is sent
   * instead.
   */
  private var account: String? = null
  /**
   * The "" initial value is replaced in onCreate by the argument, which can be null. A null token
   * blocks the reset entirely.
   */
  private var tempToken: String? = ""
  /**
   * When false, the next tap on the show button reveals the password. When true, the next tap
   * masks it.
   */
  private var passwordVisible = false

  private lateinit var passwordInput: NullMenuEditText
  private lateinit var appNameView: TextView
  private lateinit var backButton: ImageButton
  private lateinit var showPasswordButton: ImageButton
  private lateinit var okButton: Button
  private lateinit var titleView: TextView
  private lateinit var clearPasswordButton: ImageButton
  private lateinit var hintView: TextView

  override fun getLayoutId(): Int = R.layout.fragment_retrieve_password

  override fun initData() {
    ClickBinder.bindClick(okButton) {
      BaseFragment.hideKeyboard(passwordInput)
      // Without a temporary token, tapping OK only hides the keyboard and sends nothing.
      val token = tempToken ?: return@bindClick
      disposable = requirePresenter().resetPassword(account ?: "", passwordInput.text.toString(), token)
    }
    ClickBinder.bindClick(showPasswordButton) {
      // After each swap of the transformation method, the cursor is put back at the end of the
      // password.
      if (passwordVisible) {
        passwordInput.transformationMethod = PasswordTransformationMethod.getInstance()
        ViewUtils.moveCursorToEnd(passwordInput)
        showPasswordButton.setImageResource(R.mipmap.btn_show_disable)
        passwordVisible = false
      } else {
        passwordInput.transformationMethod = HideReturnsTransformationMethod.getInstance()
        ViewUtils.moveCursorToEnd(passwordInput)
        showPasswordButton.setImageResource(R.mipmap.btn_show_enable)
        passwordVisible = true
      }
    }
    ClickBinder.bindClick(backButton) { popBackStack() }
    passwordInput.addTextChangedListener(object : TextWatcher {
      override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
      override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

      override fun afterTextChanged(s: Editable) {
        // Spaces are not allowed in the password
        var index = s.indexOf(' ')
        // Spaces are deleted one by one until none remain, so "ab cd" becomes "abcd". The
        // re-entrant watcher call that follows finds nothing to delete.
        while (index >= 0) {
          s.delete(index, index + 1)
          index = s.indexOf(' ')
        }
        clearPasswordButton.visibility = if (s.isEmpty()) View.INVISIBLE else View.VISIBLE
      }
    })
    passwordInput.onFocusChangeListener = FocusListener(this, 1)
    ClickBinder.bindClick(clearPasswordButton) { passwordInput.text!!.clear() }
  }

  override fun initView() {
    presenter = ResetPasswordPresenter()
    passwordInput = requireView().findViewById(R.id.etPassword)
    appNameView = requireView().findViewById(R.id.textView2)
    backButton = requireView().findViewById(R.id.btnBack)
    showPasswordButton = requireView().findViewById(R.id.btnShow)
    okButton = requireView().findViewById(R.id.btnOk)
    titleView = requireView().findViewById(R.id.tvTitle)
    clearPasswordButton = requireView().findViewById(R.id.btnClearPassword)
    hintView = requireView().findViewById(R.id.tvHint)
    appNameView.text = getAppContext().getString(R.string.app_name)
    okButton.setTextFromResult(StringKey.BUTTON_OK_TEXT)
    passwordInput.hint = TextManager.getText(StringKey.LOGIN_PASSWORD)
    passwordInput.setTypeface(Typeface.SANS_SERIF)
    hintView.text = TextManager.getText(StringKey.PWD_LENGTH_HINT)
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    account = requireArguments().getString("account")
    // A missing "temp_token" key makes this null, which the OK handler then treats as "do
    // nothing".
    tempToken = requireArguments().getString("temp_token")
  }

  override fun onResume() {
    super.onResume()
    // The view is reattached on every resume so that onResetSuccess reaches this instance.
    requirePresenter().view = this
    titleView.setTextFromResult(StringKey.RETRIEVE_TITLE)
    // On every resume this replaces the LOGIN_PASSWORD hint that initView set.
    passwordInput.hint = TextManager.getText(StringKey.LOGIN_SET_PASSWORD)
    okButton.text = TextManager.getText(StringKey.BUTTON_OK_TEXT)
  }

  override fun onResetSuccess() {
    // finish is skipped if the fragment is no longer attached to an activity.
    activity?.finish()
  }

  companion object {
    const val NO_RESULT_CODE = 0
  }
}
