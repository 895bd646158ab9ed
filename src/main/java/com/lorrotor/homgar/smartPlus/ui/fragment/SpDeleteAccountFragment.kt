/*
 * Asks for the account password and hands it to DeleteAccountPresenter to delete the account.
 * initView finds the views, creates the presenter and stops the loading dialog from being
 * cancelled. initData then binds the buttons and the password watcher, so it depends on initView
 * having run first. onResume attaches the presenter view and fills the localized texts, and
 * refresh sends the user to LoginActivity and finishes the host activity.
 */
package com.lorrotor.homgar.smartPlus.ui.fragment

import app.activity.ReactViewUtils
import app.ui.adapter.ViewUtilsKt.setTextFromResult
import android.content.Intent
import android.graphics.Typeface
import android.text.Editable
import android.text.TextWatcher
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import com.lorrotor.homgar.R
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.ui.activity.LoginActivity
import com.lorrotor.homgar.ui.fragment.account.AccountSettingsFragment
import com.lorrotor.homgar.ui.widget.NullMenuEditText
import app.device.DeleteAccountPresenter
import app.ui.listeners.PasswordFocusListener
import app.device.mvp.RefreshView
import text.StringKey
import app.text.TextManager
import app.ui.ClickBinder
import app.util.ViewUtils

class SpDeleteAccountFragment : BaseMvpFragment<DeleteAccountPresenter>(),
    RefreshView {

    lateinit var backButton: ImageButton
    lateinit var confirmButton: Button
    lateinit var passwordEditText: NullMenuEditText
    lateinit var iconImageView: ImageView
    lateinit var lineView: View
    lateinit var showPasswordButton: ImageButton
    lateinit var clearPasswordButton: ImageButton
    lateinit var titleTextView: TextView
    lateinit var hintTextView: TextView

    /**
     * Tracks whether the password is shown in clear; the show button flips it together with the
     * transformation method and the icon.
     */
    var passwordVisible = false
    override fun initData() {
        ClickBinder.bind(
            view = backButton,
            action = { popBackStack() }
        )
        // Sends whatever the field holds. Spaces were already removed by the watcher, and an empty
        // field is sent as an empty string.
        ClickBinder.bind(
            view = confirmButton,
            action = {
                presenter.deleteAccount(passwordEditText.text.toString())
            }
        )
        passwordEditText.onFocusChangeListener = PasswordFocusListener(this, 0)
        passwordEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {

            }

            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {

            }

            override fun afterTextChanged(s: Editable) {
                // Strip every space from the password input
                var index = s.indexOf(' ')
                // Example: "a b c" has a space at index 1 and becomes "ab c", then a space at
                // index 2 and becomes "abc", after which indexOf returns -1 and the loop stops.
                // Each delete edits the Editable in place, so Android runs this watcher again from
                // within; the nested calls find fewer spaces and return.
                while (index >= 0) {
                    s.delete(index, index + 1)
                    index = s.indexOf(' ')
                }
                // INVISIBLE keeps the clear button's space in the layout, so the field does not
                // shift when the button appears.
                clearPasswordButton.visibility = if (s.isEmpty()) View.INVISIBLE else View.VISIBLE
            }
        })
        ClickBinder.bind(
            view = showPasswordButton,
            action = {
                if (passwordVisible) {
                    // Switching back to masked text: the cursor is put at the end after each
                    // switch in either direction, and the icon shows the disabled state.
                    passwordEditText.transformationMethod = PasswordTransformationMethod.getInstance()
                    ViewUtils.moveCursorToEnd(passwordEditText)
                    showPasswordButton.setImageResource(R.mipmap.btn_show_disable)
                    passwordVisible = false
                } else {
                    passwordEditText.transformationMethod = HideReturnsTransformationMethod.getInstance()
                    ViewUtils.moveCursorToEnd(passwordEditText)
                    showPasswordButton.setImageResource(R.mipmap.btn_show_enable)
                    passwordVisible = true
                }
            }
        )

        // Clearing empties the Editable, which runs the watcher and hides this button again.
        ClickBinder.bind(
            view = clearPasswordButton,
            action = {
                passwordEditText.text?.clear()
            }
        )
    }

    override fun initView() {
        presenter = DeleteAccountPresenter()
        backButton = requireView().findViewById(R.id.btnBack)
        confirmButton = requireView().findViewById(R.id.btnConfirm)
        passwordEditText = requireView().findViewById(R.id.etPassword)
        iconImageView = requireView().findViewById(R.id.ivIcon)
        lineView = requireView().findViewById(R.id.line)
        showPasswordButton = requireView().findViewById(R.id.btnShow)
        clearPasswordButton = requireView().findViewById(R.id.btnClearPassword)
        titleTextView = requireView().findViewById(R.id.tvTitle)
        hintTextView = requireView().findViewById(R.id.tvHint)
        // loadingDialog may be null here. When it exists, it ignores outside taps and back, so it
        // stays up until code dismisses it.
        loadingDialog?.setCanceledOnTouchOutside(false)
        loadingDialog?.setCancelable(false)
        passwordEditText.typeface = Typeface.SANS_SERIF
    }

    override fun onResume() {
        super.onResume()
        presenter.view = this
        setTextFromResult(
            TextManager.lookup,
            StringKey.ACCOUNT_DELETE_ACCOUNT,
            titleTextView
        )
        hintTextView.text = TextManager.textLookup.getText(StringKey.DELETE_ACCOUNT_PWD_HINT)
        passwordEditText.hint =
            TextManager.textLookup.getText(StringKey.LOGIN_PASSWORD)
        confirmButton.text =
            TextManager.textLookup.getText(StringKey.BUTTON_CONFIRM_TEXT)
    }

    override fun onBackPressed() {
        // Back returns straight to AccountSettingsFragment instead of going back one step.
        popBackStack(AccountSettingsFragment::class.java)
    }

    /**
     * RefreshView callback: it starts LoginActivity from appContext, then finishes the HomGar
     * activity found for this fragment. If none is found, the current activity stays open.
     */
    override fun refresh() {
        val intent = Intent(appContext, LoginActivity::class.java)
        startActivity(intent)
        ReactViewUtils.getHomGarActivity(this)?.finish()
    }

    override fun getLayoutId2(): Int = R.layout.fragment_sp_delete_account
}
