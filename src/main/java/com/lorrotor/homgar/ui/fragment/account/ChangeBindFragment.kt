/*
 * Shows a screen where the user re-enters their password before changing the bound phone number or
 * email. initView reads the "account" and "bindType" arguments and fills the texts. initData then
 * wires the clicks and a password watcher, and those handlers depend on the views that initView
 * assigns to the lateinit fields. The next button posts a JSON verify request whose result goes to
 * the presenter. The presenter can then call showBindFragment with a temporary sign, which opens
 * BindFragment carrying the same account and bind type.
 */
package com.lorrotor.homgar.ui.fragment.account

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.configuration
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.ui.fragment.login.BindAccountRetrieveFragment
import contract.ChangeBindView
import app.device.ChangeBindPresenter
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import text.StringKey
import app.text.TextManager
import app.ui.ClickBinder
import app.util.ArrayUtils

class ChangeBindFragment : BaseMvpFragment<ChangeBindPresenter>(), ChangeBindView {
    private lateinit var imgBack: ImageView
    private lateinit var etPassword: EditText
    private lateinit var imgClean: ImageView
    private lateinit var imgPreview: ImageView
    private lateinit var txtForgotPassword: TextView
    private lateinit var txtChangeEmailHint: TextView
    private lateinit var txtTitle: TextView
    private lateinit var btnNextCode: Button

    /**
     * Tracks whether etPassword shows plain text. Only the imgPreview click flips it.
     */
    private var isPasswordVisible = false
    /**
     * A value of 1 selects the phone texts and any other value selects the email texts. It stays 1
     * when the argument is absent.
     */
    private var bindType = 1
    /**
     * If this is null, the next button does nothing and disposable is set to null.
     */
    private var account: String? = null

    override fun initView() {
        // The presenter and its view are attached first, because the next-button handler reads
        // presenter.view with !!.
        presenter = ChangeBindPresenter()
        presenter.view = this
        imgBack = requireView().findViewById(R.id.img_back)
        etPassword = requireView().findViewById(R.id.etPassword)
        imgClean = requireView().findViewById(R.id.img_clean)
        imgPreview = requireView().findViewById(R.id.img_preview)
        txtForgotPassword = requireView().findViewById(R.id.txt_forgot_password)
        txtChangeEmailHint = requireView().findViewById(R.id.txt_change_email_hint)
        txtTitle = requireView().findViewById(R.id.txt_title)
        btnNextCode = requireView().findViewById(R.id.btn_next_code)
        // requireArguments throws if the fragment was started without a Bundle.
        account = requireArguments().getString("account")
        bindType = requireArguments().getInt("bindType", 1)

        // When there is no user or no phone, the placeholder is replaced with an empty string
        // rather than left in the hint.
        if (this.bindType == 1) {
            txtChangeEmailHint.text = TextManager.getText(
                StringKey.CURRENT_PHONE_NUMBER_HINT
            ).replace("[phone_number]", if (Business.mUser?.phone != null) Business.mUser?.phone!! else "")

            txtTitle.text = TextManager.getText(
                StringKey.CHANGE_PHONE_NUMBER
            )
        } else {
            txtChangeEmailHint.text = TextManager.getText(
                StringKey.CURRENT_EMAIL_HINT
            ).replace("[email_address]", if (Business.mUser?.email != null) Business.mUser?.email!! else "")

            txtTitle.text = TextManager.getText(
                StringKey.CHANGE_EMAIL
            )
        }

        etPassword.hint = TextManager.getText(StringKey.LOGIN_PASSWORD)
        txtForgotPassword.text = TextManager.getText(StringKey.LOGIN_FORGET_PWD)
        btnNextCode.text = TextManager.getText(StringKey.BUTTON_NEXT_TEXT)
    }

    override fun getLayoutId2(): Int {
        return R.layout.fragment_bind_change
    }

    override fun initData() {
        ClickBinder.bind(txtForgotPassword) {
            // No account is passed, so the retrieve screen starts from an empty Bundle.
            startFragment(BindAccountRetrieveFragment().apply {
                arguments = Bundle()
            })
        }

        ClickBinder.bind(imgBack) {
            popBackStack()
        }

        ClickBinder.bind(imgClean) {
            etPassword.text.clear()
        }

        ClickBinder.bind(imgPreview) {
            // Each branch swaps the transformation, puts the cursor back at the end of the text
            // and sets the matching icon, so the flag and icon stay in step.
            if (this.isPasswordVisible) {
                this.etPassword.transformationMethod = PasswordTransformationMethod.getInstance()
                this.etPassword.setSelection(this.etPassword.text.length)
                this.isPasswordVisible = false
                this.imgPreview.setImageResource(R.mipmap.btn_show_disable)
            } else {
                this.etPassword.transformationMethod =
                    HideReturnsTransformationMethod.getInstance()
                this.etPassword.setSelection(this.etPassword.text.length)
                this.isPasswordVisible = true
                this.imgPreview.setImageResource(R.mipmap.btn_show_enable)
            }
        }

        etPassword.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i2: Int, i3: Int) {

            }

            override fun onTextChanged(charSequence: CharSequence, i: Int, i2: Int, i3: Int) {

            }

            override fun afterTextChanged(editable: Editable) {
                // Spaces are not allowed in the password
                var indexOf = editable.indexOf(' ')
                // Editing the Editable here triggers this watcher again. Each pass removes spaces
                // until indexOf returns -1, so " a b" ends as "ab".
                while (indexOf >= 0) {
                    editable.delete(indexOf, indexOf + 1)
                    indexOf = editable.indexOf(' ')
                }
                // The button is enabled from 6 characters up. For example, "abc12" leaves it
                // disabled and "abc123" enables it.
                btnNextCode.isEnabled = editable.isNotEmpty() && editable.length > 5
                imgClean.visibility = if (editable.isEmpty()) View.INVISIBLE else View.VISIBLE
            }
        })


        ClickBinder.bind(btnNextCode) {
            // The let result becomes disposable: null for a missing account or a bad length,
            // otherwise the subscription.
            disposable = this.account?.let { account ->
                val password = etPassword.text.toString()
                presenter.view?.showLoading()
                // Valid lengths are 6 to 20. The watcher still enables the button for 21
                // characters, so that case reaches here and shows the length error.
                if (password.isEmpty() || password.length < 6 || password.length > 20) {
                    presenter.view?.hideLoading()
                    presenter.view?.showError(TextManager.getText(StringKey.REGISTER_PASSWORD_ERROR_LENGTH))
                    null
                } else {
                    // The password is sent only after ArrayUtils.encryptPassword. The area code
                    // comes from Business.lastAreaCode.
                    val body = JSONObject().apply {
                        put("areaCode", Business.lastAreaCode)
                        put("phoneOrEmail", account)
                        put("password", ArrayUtils.encryptPassword(password))
                        put("verifyType", "1")
                    }.let { jsonObject ->
                        jsonObject.toString().toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())
                    }

                    // Success and failure are both handed to the presenter, which decides what to
                    // do next, such as calling showBindFragment. The stream is bound through the
                    // view's bindLifecycle().
                    presenter.client.accountVerifyPassword(body).configuration()
                        .`as`(presenter.view!!.bindLifecycle())
                        .subscribe(
                            { response ->
                                presenter.onVerifyPasswordSuccess(response)
                            },
                            { throwable ->
                                presenter.onVerifyPasswordError(throwable)
                            })
                }
            }
        }
    }

    /**
     * Called through ChangeBindView with the sign from a successful password check.
     * isChangeBindAccount marks this as a change of an existing binding, and bindType keeps
     * BindFragment on the same phone or email path.
     */
    override fun showBindFragment(tmpSign: String) {
        val bundle = Bundle().apply {
            putBoolean("isFromTemporary",false)
            putString("account",this@ChangeBindFragment.account)
            putInt("bindType", this@ChangeBindFragment.bindType)
            putString("tmpSign",tmpSign)
            putBoolean("isChangeBindAccount",true)
        }
        startFragment(BindFragment().apply { arguments = bundle  })
    }


    companion object {
        const val defaultCode = 0
    }
}
