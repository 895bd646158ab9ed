/*
 * Final step of account registration, where the user sets a password for an account already
 * identified by the arguments bundle. onCreate reads the account and temporary token, initViews
 * binds the widgets and creates the presenter, and onResume attaches this fragment as the
 * presenter's view. The register click checks the password length, builds a JSON body that files
 * the account as phone or email, and sends it through a service built with the temporary token.
 * The register click relies on onResume having run first, because the request path dereferences
 * presenter.view with !!. onRegisterSuccess shows a toast and posts a REGISTER_SUCCESS message
 * addressed to LoginFragment.
 */
package com.lorrotor.homgar.ui.fragment

import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.util.Patterns
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.lorrotor.homgar.HomgarApp
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.configuration
import com.lorrotor.homgar.api.http.ServiceGenerator
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.ui.widget.NullMenuEditText
import presenter.RegisterPresenter
import presenter.RegisterSubscriber
import presenter.PresenterCallback
import contract.RegisterView
import listener.RegisterFocusListener
import filter.NameInputFilter
import app.text.TextManager
import text.StringKey
import util.Preference
import app.ui.ClickBinder
import app.util.ViewUtils
import helper.MessageUtils
import common.ToastHolder
import security.PasswordEncoder

import okhttp3.MediaType
import okhttp3.RequestBody

import org.json.JSONObject

import org.greenrobot.eventbus.EventBus
class RegisterPasswordFragment : BaseMvpFragment<RegisterPresenter>(),
    RegisterView {

    /**
     * Both are filled from the arguments in onCreate, where getString can return null; a null
     * tempToken makes the register button do nothing.
     */
    var account: String? = ""
    var tempToken: String? = ""

    lateinit var etPassword: NullMenuEditText
    lateinit var btnBack: ImageButton
    lateinit var btnShow: ImageButton
    lateinit var btnClearPassword: ImageButton
    lateinit var btnRegister: Button
    lateinit var tvSubTitle: TextView
    lateinit var tvTitle: TextView
    lateinit var ivIcon:ImageView
    lateinit var line:View

    /**
     * Starts false, matching the masked field, so the first press of btnShow reveals the text.
     */
    var passwordVisible = false

    override fun initViews() {
        presenter = RegisterPresenter()
        etPassword = requireView().findViewById(R.id.etPassword)
        btnBack = requireView().findViewById(R.id.btnBack)
        btnShow = requireView().findViewById(R.id.btnShow)
        btnClearPassword = requireView().findViewById(R.id.btnClearPassword)
        btnRegister = requireView().findViewById(R.id.btnRegister)
        tvSubTitle = requireView().findViewById(R.id.tvSubTitle)
        tvTitle = requireView().findViewById(R.id.tvTitle)
        ivIcon=requireView().findViewById(R.id.ivIcon1)
        line=requireView().findViewById(R.id.line2)
        // The filter's chars is set to a set holding only the space character before it becomes
        // the field's only filter.
        var filter:NameInputFilter = NameInputFilter()
        filter.chars = charArrayOf(' ').toSet()
        etPassword.filters= arrayOf(filter)
        // This hint is replaced by the PWD_LENGTH_HINT text in every onResume.
        etPassword.hint=TextManager.TextLookup.getText(StringKey.LOGIN_PASSWORD)
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_register_password
    }

    override fun setListeners() {
        ClickBinder.bind(btnBack){ popBackStack() }

        ClickBinder.bind(btnShow){
            // Both branches move the cursor back to the end of the text after swapping the
            // transformation method, so typing continues after the last character.
            if (passwordVisible) {
                etPassword.transformationMethod = PasswordTransformationMethod.getInstance()
                etPassword.setSelection(etPassword.text.length)
                btnShow.setImageResource(R.mipmap.btn_show_disable)
                passwordVisible = false
            } else {
                etPassword.transformationMethod = HideReturnsTransformationMethod.getInstance()
                etPassword.setSelection(etPassword.text.length)
                btnShow.setImageResource(R.mipmap.btn_show_enable)
                passwordVisible = true
            }
        }
        ClickBinder.bind(btnRegister) {
            hideKeyboard(etPassword)
            val password = etPassword.text.toString()

            // With a null tempToken the whole block is skipped, with no loading indicator and no
            // message.
            tempToken?.let { token ->
                val registerPresenter = presenter
                val userAccount = account ?: ""
                // Loading is shown before validation, so the rejecting branch below has to hide it
                // again.
                registerPresenter.view?.showLoading()
                // Accepted lengths run from 6 to 20 inclusive, so 5 characters are rejected and 20
                // are accepted; a rejected password leaves subscription null and sends nothing.
                subscription = if (password.isEmpty() || password.length < 6 || password.length > 20) {
                    registerPresenter.view?.hideLoading()
                    registerPresenter.view?.showMessage(TextManager.TextLookup.getText(StringKey.REGISTER_PASSWORD_ERROR_LENGTH))
                    null
                } else {
                    val client = ServiceGenerator.createHomgarService(token)
                    val jsonObject = JSONObject()
                    // An account that Patterns.PHONE accepts goes out as phone, and anything else,
                    // such as an address containing letters and @, goes out as email; areaCode is
                    // sent in both cases.
                    if (Patterns.PHONE.matcher(userAccount).matches()) {
                        jsonObject.put("areaCode", Business.lastAreaCode)
                        jsonObject.put("phone", userAccount)
                    } else {
                        jsonObject.put("areaCode", Business.lastAreaCode)
                        jsonObject.put("email", userAccount)
                    }
                    // The password is passed through PasswordEncoder.encode before being put in
                    // the body, so the plain text is never placed in the JSON.
                    jsonObject.put("password", PasswordEncoder.encode(password))
                    jsonObject.put("pushId", Business.pushId)
                    jsonObject.put("deviceType", 1)
                    jsonObject.put("deviceModel", Build.MODEL)
                    jsonObject.put("language", Business.language)
                    jsonObject.put("isoCode", Business.country.domainAbbreviation)
                    jsonObject.put("deviceId", Business.deviceId)
                    jsonObject.put("appCode", "1")
                    // Send the stored agreement version only when one exists
                    val agreeVer: String by Preference(Business.SHARE_AREA + "_" + Business.SHARE_TARGET + "agree_ver", "")
                    if (agreeVer.isNotEmpty()) {
                        jsonObject.put("agreever", agreeVer)
                    }
                    val body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString())
                    // The as(bindLifecycle()) call ties the request to the view's lifecycle, and
                    // the !! throws if presenter.view is still null.
                    client.register(body).configuration()
                        .`as`(registerPresenter.view!!.bindLifecycle())
                        .subscribe(RegisterSubscriber(1, registerPresenter, userAccount), PresenterCallback(registerPresenter, 14))
                }
            }
        }
        etPassword.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // The clear button is hidden whenever the field is empty; INVISIBLE keeps its layout
            // space, so the field does not shift.
            override fun afterTextChanged(s: Editable) {
                btnClearPassword.visibility = if (s.isEmpty()) View.INVISIBLE else View.VISIBLE
            }
        })

        etPassword.setOnFocusChangeListener(RegisterFocusListener(this,1))

        ClickBinder.bind(btnClearPassword) {
            etPassword.text.clear()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requireArguments throws if the fragment was created without an arguments bundle.
        account = requireArguments().getString("account")
        tempToken = requireArguments().getString("temp_token")
    }

    override fun onResume() {
        super.onResume()
        // The view is reattached on every resume, which is what lets the register click reach
        // showLoading and bindLifecycle.
        presenter.view = this
        ViewUtils.setStringText(TextManager.TextLookup,StringKey.REGISTER_TITLE,tvTitle)
        tvSubTitle.text=TextManager.TextLookup.getText(StringKey.REGISTER_SMALL_TITLE)
        etPassword.hint=TextManager.TextLookup.getText(StringKey.PWD_LENGTH_HINT)
        btnRegister.text=TextManager.TextLookup.getText(StringKey.REGISTER_TITLE)

    }

    /**
     * The toast appears only when the stored user id is above 0 and the success text is non-empty;
     * the previous shared toast is cancelled first, so two do not queue.
     */
    override fun onRegisterSuccess() {
        val state = TextManager.TextLookup.getText(StringKey.REGISTER_SUC)

        if (HomgarApp.getUserInfo().userId>0&&state.isNotEmpty()) {
            ToastHolder.toast?.cancel()
            ToastHolder.toast = Toast.makeText(
                HomgarApp.getContext(),
                state,
                Toast.LENGTH_SHORT
            )
            ToastHolder.toast?.setGravity(Gravity.CENTER, 0, 0)
            ToastHolder.toast?.show()
        }

        // The message is created for the name "LoginFragment", carries the REGISTER_SUCCESS action
        // with the account in data1, and goes out on the default EventBus.
        var msg = MessageUtils.create("LoginFragment")
        msg.action=Action.REGISTER_SUCCESS
        msg.data1=account
        EventBus.getDefault().post(msg)
        Thread(androidx.emoji2.text.m(this, 16)).start()
    }

    companion object {
        const val defaultIndex=0

    }
}
