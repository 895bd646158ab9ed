/*
 * Shows a single password field that resets the password of the account passed in the fragment's
 * arguments. The account and temporary token are read in onCreate, views and texts are bound in
 * initView, and click and text listeners are wired in initData. Confirm sends the account, the
 * typed password and the token to the presenter. The presenter reaches this fragment only after
 * onResume attaches it, and onResetSuccess returns to ChangeBindFragment.
 */
package com.lorrotor.homgar.ui.fragment.account

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.lorrotor.homgar.R
import com.lorrotor.homgar.base.BaseFragment
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.ui.widget.HGImageButton
import com.lorrotor.homgar.ui.widget.NullMenuEditText
import app.device.ResetPasswordPresenter
import app.device.mvp.ResetPasswordView
import text.StringKey
import app.text.StringResources
import app.ui.adapter.ViewUtilsKt
import app.util.ViewUtils
import ui.addThrottledClick

class BindResetPasswordFragment : BaseMvpFragment<ResetPasswordPresenter>(), ResetPasswordView {
    lateinit var btnConfirm: Button
    lateinit var etPassword: NullMenuEditText
    lateinit var btnBack: HGImageButton
    lateinit var imgPreview: ImageView
    lateinit var imgClean: ImageView
    /**
     * Whether the password is currently shown as plain text; it starts false, matching the masked
     * field.
     */
    var isShowPassword = false
    var account: String? = null
    /**
     * Replaced in onCreate by the "temp_token" argument; if that argument is absent the value
     * becomes null.
     */
    var token: String? = ""
    lateinit var textResetPassword: TextView
    lateinit var txtResetPasswordHint: TextView

    override fun getLayoutId2() = R.layout.fragment_bind_reset_password

    override fun initView() {
        // The presenter is created here, but its view is only assigned in onResume.
        presenter = ResetPasswordPresenter()
        btnConfirm = requireView().findViewById(R.id.btn_Confirm)
        etPassword = requireView().findViewById(R.id.etPassword)
        btnBack = requireView().findViewById(R.id.btnBack)
        imgClean = requireView().findViewById(R.id.img_clean)
        imgPreview = requireView().findViewById(R.id.img_preview)
        textResetPassword = requireView().findViewById(R.id.text_reset_password)
        txtResetPasswordHint = requireView().findViewById(R.id.txt_reset_password_hint)
        ViewUtilsKt.setTextFromResult(StringResources.Companion, StringKey.RETRIEVE_TITLE, textResetPassword)
        txtResetPasswordHint.text = StringResources.getText(StringKey.PWD_LENGTH_HINT)
        etPassword.hint = StringResources.getText(StringKey.LOGIN_PASSWORD)
        btnConfirm.text = StringResources.getText(StringKey.BUTTON_CONFIRM_TEXT)
    }

    override fun initData() {
        btnConfirm.addThrottledClick {
            BaseFragment.hideKeyboard(etPassword)
            // A null token skips the request entirely, while a missing account is sent as an empty
            // string.
            token?.let {
                disposable = presenter.resetPassword(
                    account ?: "", etPassword.text.toString(), it
                )
            }
        }

        imgPreview.addThrottledClick {
            // Each branch swaps the transformation method, moves the cursor to the end and sets
            // the icon to match the new state.
            if (isShowPassword) {
                etPassword.transformationMethod = PasswordTransformationMethod.getInstance()
                ViewUtils.moveCursorToEnd(etPassword)
                isShowPassword = false
                imgPreview.setImageResource(R.mipmap.btn_show_disable)
            } else {
                etPassword.transformationMethod = HideReturnsTransformationMethod.getInstance()
                ViewUtils.moveCursorToEnd(etPassword)
                isShowPassword = true
                imgPreview.setImageResource(R.mipmap.btn_show_enable)
            }
        }
        btnBack.addThrottledClick {
            popBackStack()
        }

        etPassword.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable) {
                // Spaces are not allowed in the password
                var index = s.indexOf(' ')
                // Every space is deleted, for example "ab c d" becomes "abcd". Each deletion fires
                // this watcher again, and that nested call finds no space and falls through.
                while (index >= 0) {
                    s.delete(index, index + 1)
                    index = s.indexOf(' ')
                }
                // Confirm is enabled only from six characters on, since length > 5 already implies
                // not empty: "abcde" keeps it disabled, "abcdef" enables it.
                btnConfirm.isEnabled = s.isNotEmpty() && s.length > 5
                // INVISIBLE keeps the icon's layout space when the field is empty.
                imgClean.visibility = if (s.isEmpty()) View.INVISIBLE else View.VISIBLE
            }

        })
        imgClean.addThrottledClick {
            // Clearing fires afterTextChanged, which disables confirm and hides this icon.
            etPassword.text!!.clear()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        account = requireArguments().getString("account")
        token = requireArguments().getString("temp_token")
    }

    override fun onResume() {
        super.onResume()
        presenter.view = this
    }

    override fun onResetSuccess() {
        // Goes back to ChangeBindFragment once the presenter reports success.
        popBackStack(ChangeBindFragment::class.java)
    }
}
