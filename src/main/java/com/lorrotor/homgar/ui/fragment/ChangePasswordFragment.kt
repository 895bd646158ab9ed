/*
 * Lets a signed-in user change their password by typing the old and new ones. initViews binds the
 * widgets, creates the presenter and limits input, and initListeners wires every button and field.
 * On confirm, both strings are checked through the presenter and must differ. They are then sent
 * through the presenter's client as a JSON body, with the result routed to ResponseConsumer or
 * ErrorConsumer. onResume attaches this fragment as the presenter's view and refreshes the
 * localized texts, and navigateToLogin leaves the screen for the login activity.
 */
package com.lorrotor.homgar.ui.fragment

import android.content.Intent
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import app.ui.ClickBinder
import com.lorrotor.homgar.HomgarApp
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.configuration
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.ui.activity.LoginActivity
import com.lorrotor.homgar.ui.widget.NullMenuEditText
import app.device.mvp.ChangePasswordView
import security.PasswordEncoder
import app.ui.adapter.ViewUtilsKt
import text.StringKey
import app.text.TextManager
import filter.NameInputFilter
import listener.FocusChangeListener
import listener.PasswordFocusChangeListener
import mvp.ChangePasswordPresenter
import consumer.ErrorConsumer
import mvp.ResponseConsumer
import okhttp3.MediaType
import okhttp3.RequestBody
import org.json.JSONObject
import common.ActivityUtils
import common.ToastHolder

class ChangePasswordFragment : BaseMvpFragment<ChangePasswordPresenter>(), ChangePasswordView {
    /**
     * Each flag records whether its field currently shows plain text; while false, the next tap on
     * the matching eye button unmasks the field.
     */
    private var isOldPasswordVisible = false
    private var isNewPasswordVisible = false

    private lateinit var etNewPassword: NullMenuEditText
    private lateinit var etOldPassword: NullMenuEditText
    private lateinit var btnConfirm: Button
    private lateinit var btnBack: ImageButton
    private lateinit var ivIcon1: ImageView
    private lateinit var ivIcon2: ImageView
    private lateinit var line1: View
    private lateinit var line2: View
    private lateinit var btnShow1: ImageButton
    private lateinit var btnShow2: ImageButton
    private lateinit var btnClearPassword1: ImageButton
    private lateinit var btnClearPassword2: ImageButton
    private lateinit var tvTitle: TextView

    override fun getLayoutId(): Int = R.layout.fragment_change_password

    /**
     * Shows the hint as a centred short toast only when loginStatus is above zero and the
     * looked-up text is not empty. Any toast already held in ToastHolder is cancelled first, so
     * only the newest one stays on screen. The login activity is then started, the hosting
     * activity is finished if ActivityUtils finds one, and Business.exit(false) runs in every
     * case.
     */
    override fun navigateToLogin() {
        val msg: String = TextManager.TextLookup.getText(StringKey.ACCOUNT_SETTING_CHANGE_PASSWORD_HINT)
        if (HomgarApp.session().loginStatus > 0 && msg.isNotEmpty()) {
            ToastHolder.toast?.cancel()
            val toast: Toast? = Toast.makeText(HomgarApp.get(), msg, Toast.LENGTH_SHORT)
            ToastHolder.toast = toast
            toast?.setGravity(Gravity.CENTER, 0, 0)
            ToastHolder.toast?.show()
        }
        startActivity(Intent(requireContext(), LoginActivity::class.java))
        ActivityUtils.findActivity(this)?.finish()
        Business.exit(false)
    }

    override fun initViews(){
        // The presenter is created here, but its view is only assigned in onResume, which the
        // confirm handler relies on through presenter.view.
        this.presenter = ChangePasswordPresenter()
        etNewPassword = requireView().findViewById(R.id.etNewPassword)
        etOldPassword = requireView().findViewById(R.id.etOldPassword)
        btnConfirm = requireView().findViewById(R.id.btnConfirm)
        btnBack = requireView().findViewById(R.id.btnBack)
        ivIcon1 = requireView().findViewById(R.id.ivIcon1)
        ivIcon2 = requireView().findViewById(R.id.ivIcon2)
        line1 = requireView().findViewById(R.id.line1)
        line2 = requireView().findViewById(R.id.line2)
        btnShow1 = requireView().findViewById(R.id.btnShow1)
        btnShow2 = requireView().findViewById(R.id.btnShow2)
        btnClearPassword1 = requireView().findViewById(R.id.btnClearPassword1)
        btnClearPassword2 = requireView().findViewById(R.id.btnClearPassword2)
        tvTitle = requireView().findViewById(R.id.tvTitle)
        // One filter instance is shared by both fields and blocks the space character, while
        // LengthFilter(20) caps each field at 20 characters and cuts longer pasted text.
        val filter = NameInputFilter().apply {
            forbiddenChars = charArrayOf(' ').toSet()
        }
        etOldPassword.setFilters(arrayOf<InputFilter>(filter, InputFilter.LengthFilter(20)))
        etNewPassword.setFilters(arrayOf<InputFilter>(filter, InputFilter.LengthFilter(20)))
        // The hints and button text are set here and set again in onResume, so the texts are
        // refreshed each time the fragment returns to the foreground.
        etOldPassword.setHint(TextManager.TextLookup.getText(StringKey.CHANGE_PWD_OLD_PWD_HINT))
        etNewPassword.setHint(TextManager.TextLookup.getText(StringKey.CHANGE_PWD_NEW_PWD_HINT))
        btnConfirm.setText(TextManager.TextLookup.getText(StringKey.BUTTON_CONFIRM_TEXT))
    }

    override fun initListeners() {
        ClickBinder.bind(btnBack) {
            popBackStack()
        }
       // Loading is shown before any check, so each rejecting branch must hide it again before
       // showing its message.
       ClickBinder.bind(btnConfirm) {
            val currentPresenter = this.presenter
            val oldPassword = etOldPassword.text.toString()
            val newPassword = etNewPassword.text.toString()
            currentPresenter.view?.showLoading()
            // The if-expression yields null for every rejected input and the subscription
            // otherwise. Checks run in order: old password valid, new password valid, then the two
            // must differ. For example, "abc123" typed in both fields passes both validity checks
            // and stops at the third with the no-same-password message.
            disposable = if (!currentPresenter.isPasswordValid(oldPassword)) {
                currentPresenter.view?.hideLoading()
                currentPresenter.view?.showMessage(TextManager.TextLookup.getText(StringKey.CHANGE_PWD_OLD_PWD_ERR))
                null
            } else if (!currentPresenter.isPasswordValid(newPassword)) {
                currentPresenter.view?.hideLoading()
                currentPresenter.view?.showMessage(TextManager.TextLookup.getText(StringKey.CHANGE_PWD_NEW_PWD_ERR_LENGTH))
                null
            } else if (oldPassword == newPassword) {
                currentPresenter.view?.hideLoading()
                currentPresenter.view?.showMessage(TextManager.TextLookup.getText(StringKey.CHANGE_PWD_NO_SAME_PWD))
                null
            } else {
                // Both passwords are hashed before being sent
                val json = JSONObject()
                json.put("password", PasswordEncoder.encode(oldPassword))
                json.put("newPassword", PasswordEncoder.encode(newPassword))
                // The body holds the encoded old password under "password" and the encoded new one
                // under "newPassword", sent as UTF-8 JSON.
                val body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json.toString())
                // configuration() is applied to the request, and the as(bindAutoDispose()) call
                // ties the subscription to the view's lifecycle. Success goes to ResponseConsumer
                // and failure to ErrorConsumer, each given the presenter and its own code.
                currentPresenter.client.setPassword(body).configuration()
                    .`as`(currentPresenter.view!!.bindAutoDispose())
                    .subscribe(ResponseConsumer(currentPresenter, 3), ErrorConsumer(currentPresenter, 2))
            }
        }
        // The old field gets a plain FocusChangeListener and the new field a
        // PasswordFocusChangeListener, both built with this fragment and 0.
        etOldPassword.setOnFocusChangeListener(FocusChangeListener(this, 0))
        etNewPassword.setOnFocusChangeListener(PasswordFocusChangeListener(this, 0))
        // Swapping the transformation method changes how the text is drawn, so the selection is
        // set back to the end of the text, and the icon and flag are updated to match.
        ClickBinder.bind(btnShow1) {
            if (isOldPasswordVisible) {
                etOldPassword.setTransformationMethod(PasswordTransformationMethod.getInstance())
                etOldPassword.setSelection(etOldPassword.text.length)
                btnShow1.setImageResource(R.mipmap.btn_show_disable)
                isOldPasswordVisible = false
            } else {
                etOldPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance())
                etOldPassword.setSelection(etOldPassword.text.length)
                btnShow1.setImageResource(R.mipmap.btn_show_enable)
                isOldPasswordVisible = true
            }
        }
        // Same toggle as for the old password, applied to the new-password field with its own flag
        // and icon.
        ClickBinder.bind(btnShow2) {
            if (isNewPasswordVisible) {
                etNewPassword.setTransformationMethod(PasswordTransformationMethod.getInstance())
                etNewPassword.setSelection(etNewPassword.text.length)
                btnShow2.setImageResource(R.mipmap.btn_show_disable)
                isNewPasswordVisible = false
            } else {
                etNewPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance())
                etNewPassword.setSelection(etNewPassword.text.length)
                btnShow2.setImageResource(R.mipmap.btn_show_enable)
                isNewPasswordVisible = true
            }
        }
        // The clear button is made INVISIBLE rather than GONE, so it keeps its layout space.
        // Because afterTextChanged also fires when the field is cleared, the button hides itself
        // after use.
        etOldPassword.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable) {
                btnClearPassword1.visibility = if (s.isEmpty()) View.INVISIBLE else View.VISIBLE
            }
        })
        etNewPassword.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable) {
                btnClearPassword2.visibility = if (s.isEmpty()) View.INVISIBLE else View.VISIBLE
            }
        })
        // Clearing the Editable triggers the field's TextWatcher, which hides this button once the
        // text is empty.
        ClickBinder.bind(btnClearPassword1) {
            etOldPassword.getText().clear()
        }
        ClickBinder.bind(btnClearPassword2) {
            etNewPassword.getText().clear()
        }
    }

    /**
     * The presenter's view is attached here, not in initViews, so presenter callbacks reach this
     * fragment only after it has resumed. The title is filled through
     * ViewUtilsKt.setTextFromResult, and the other texts are looked up again on each resume.
     */
    override fun onResume() {
        super.onResume()
        this.presenter.view = this
        ViewUtilsKt.setTextFromResult(TextManager.TextLookup, StringKey.ACCOUNT_CHANGE_PASSWORD, tvTitle)
        etOldPassword.setHint(TextManager.TextLookup.getText(StringKey.CHANGE_PWD_OLD_PWD_HINT))
        etNewPassword.setHint(TextManager.TextLookup.getText(StringKey.CHANGE_PWD_NEW_PWD_HINT))
        btnConfirm.setText(TextManager.TextLookup.getText(StringKey.BUTTON_CONFIRM_TEXT))
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
