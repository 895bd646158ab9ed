/*
 * Lets a user set a password to finish registering an account that an earlier step already
 * checked, shown by the "temp_token" argument. onCreate reads the account and token from the
 * arguments, and initView binds the views and creates the presenter. initView must run before
 * initData, because initData's listeners use those lateinit views. onResume attaches this fragment
 * to the presenter and sets the localized text. Tapping register checks the length, builds a JSON
 * body, picks the phone or email endpoint by the account's format and hands the result to the
 * presenter, which calls back onRegisterSuccess.
 */
package com.lorrotor.homgar.ui.fragment.login

import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.util.Patterns
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import codec.encodePassword
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.HomgarClient
import com.lorrotor.homgar.api.http.ServiceGenerator
import com.lorrotor.homgar.api.http.configuration
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.ui.widget.NullMenuEditText
import contract.RegisterPasswordView
import util.moveCursorToEnd
import listener.setOnSingleClickListener
import app.device.UserAgreementPresenter
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import org.json.JSONObject
import app.text.PreferenceDelegate
import text.StringKey
import app.text.TextManager
import app.text.ToastUtil
import app.ui.adapter.setTextFromResult

import org.greenrobot.eventbus.EventBus
class RegisterPasswordFragment : BaseMvpFragment<UserAgreementPresenter>(), RegisterPasswordView {
    /**
     * Starts false and only btnShow changes it, so the first tap always switches the field to
     * plain text.
     */
    var passwordVisible = false


    lateinit var etPassword: NullMenuEditText

    lateinit var btnBack: ImageButton

    lateinit var btnShow: ImageButton

    lateinit var btnClearPassword: ImageButton

    lateinit var btnRegister: Button

    lateinit var tvSubTitle: TextView

    lateinit var tvTitle: TextView

    lateinit var tvHint: TextView

    /**
     * Set from the "account" argument. It decides between phone and email registration and is sent
     * as data1 on success. A null value is treated as "".
     */
    var account: String? = ""

    /**
     * Sent as "code" in the register request. If it is null, tapping register only hides the
     * keyboard and sends nothing.
     */
    var tempToken: String? = ""

    override fun getLayoutId2(): Int {
        return R.layout.fragment_register_password
    }

    override fun initData() {
        btnBack.setOnSingleClickListener {
            popBackStack()
        }
        /** visible */
        btnShow.setOnSingleClickListener {
            // Each branch swaps the transformation method, puts the cursor back at the end and
            // updates the icon so it matches passwordVisible.
            if (passwordVisible) {
                //hidePassword
                etPassword.transformationMethod = PasswordTransformationMethod.getInstance()
                etPassword.moveCursorToEnd()
                btnShow.setImageResource(R.mipmap.btn_show_disable)
                passwordVisible = false
            } else {
                //show
                etPassword.transformationMethod = HideReturnsTransformationMethod.getInstance()
                etPassword.moveCursorToEnd()
                btnShow.setImageResource(R.mipmap.btn_show_enable)
                passwordVisible = true
            }
        }

        /** register */
        btnRegister.setOnSingleClickListener {
            hideKeyboard(etPassword)
            val password = etPassword.text.toString()
            tempToken?.let { token ->
                val registerPresenter = presenter
                val accountName = account ?: ""
                // Loading is shown before validation, so the rejecting branch below must hide it
                // again.
                registerPresenter.view?.showLoading()
                // The password must be 6 to 20 characters long
                disposable = if (password.isEmpty() || password.length < 6 || password.length > 20) {
                    registerPresenter.view?.hideLoading()
                    registerPresenter.view?.showMessage(TextManager.getText(StringKey.REGISTER_PASSWORD_ERROR_LENGTH))
                    null
                } else {
                    val client: HomgarClient = ServiceGenerator.createHomgarService()
                    val jsonObject = JSONObject()
                    jsonObject.put("areaCode", Business.lastAreaCode)
                    // The same account string picks the JSON key here and the endpoint below, so
                    // they always agree. An address containing "@" fails the phone pattern and
                    // goes under "email".
                    if (Patterns.PHONE.matcher(accountName).matches()) {
                        jsonObject.put("phone", accountName)
                    } else {
                        jsonObject.put("email", accountName)
                    }
                    // Only the encoded password goes into the request body; the raw text is never
                    // put in the JSON.
                    jsonObject.put("password", encodePassword(password))
                    jsonObject.put("pushId", Business.pushId)
                    jsonObject.put("deviceType", 1)
                    jsonObject.put("deviceModel", Build.MODEL)
                    jsonObject.put("language", Business.language)
                    jsonObject.put("isocode", Business.country.domainAbbreviation)
                    jsonObject.put("deviceId", Business.deviceId)
                    jsonObject.put("type", 0)
                    jsonObject.put("code", token)
                    // Read from preferences under a key built from SHARE_AREA, SHARE_TARGET and
                    // "agree_ver", with "" as the default. The field is sent only when a version
                    // has been stored.
                    val agreementVer: String by PreferenceDelegate(
                        Business.SHARE_AREA + "_" + Business.SHARE_TARGET + "agree_ver",
                        ""
                    )
                    if (agreementVer.isNotEmpty()) {
                        jsonObject.put("agreementVer", agreementVer)
                    }
                    val jsonString = jsonObject.toString()
                    // Sends the JSON text as a UTF-8 application/json body.
                    val body = RequestBody.create(
                        "application/json; charset=utf-8".toMediaTypeOrNull(),
                        jsonString
                    )
                    if (Patterns.PHONE.matcher(accountName).matches()) {
                        client.phoneRegister(body).configuration()
                            .`as`(registerPresenter.view!!.bindToLifecycle())
                            .subscribe(
                                { response -> registerPresenter.handlePhoneRegisterResult(response, accountName) },
                                { throwable -> registerPresenter.handleRegisterError(throwable) }
                            )
                    } else {
                        client.emailRegister(body).configuration()
                            .`as`(registerPresenter.view!!.bindToLifecycle())
                            .subscribe(
                                { response -> registerPresenter.handleEmailRegisterResult(response, accountName) },
                                { throwable -> registerPresenter.handleRegisterError(throwable) }
                            )
                    }
                }
            }
        }

        etPassword.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}
            override fun beforeTextChanged(
                charSequence: CharSequence,
                i: Int,
                i1: Int,
                i2: Int
            ) {
            }

            override fun afterTextChanged(s: Editable) {
                // Spaces are not allowed in the password
                var countSpaceIndex = s.indexOf(' ')
                // Removes spaces one at a time and searches again after each delete, so "ab c d"
                // becomes "abcd". Editing the Editable here triggers afterTextChanged again, and
                // the loop then finds no spaces.
                while (countSpaceIndex >= 0) {
                    s.delete(countSpaceIndex, countSpaceIndex + 1)
                    countSpaceIndex = s.indexOf(' ')
                }
                // The clear button follows the cleaned text, so a field holding only spaces ends
                // up empty and the button is hidden.
                btnClearPassword.visibility =
                    if (s.isEmpty()) View.INVISIBLE else View.VISIBLE
            }
        })
        // On focus loss the clear button is always hidden. It shows again on focus only if text is
        // present.
        etPassword.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            btnClearPassword.visibility =
                if (hasFocus && etPassword.text!!.isNotEmpty()) View.VISIBLE else View.INVISIBLE
        }
        btnClearPassword.setOnSingleClickListener {
            // Clearing fires the text watcher above, which hides the clear button.
            etPassword.text!!.clear()
        }
    }

    override fun initView() {
        // The presenter is created here with no view attached. onResume attaches it, before any
        // register tap can use presenter.view.
        presenter = UserAgreementPresenter()
        etPassword =
            requireView().findViewById(R.id.etPassword)
        btnBack = requireView().findViewById(R.id.btnBack)
        btnShow = requireView().findViewById(R.id.btnShow)
        btnClearPassword =
            requireView().findViewById(R.id.btnClearPassword)
        btnRegister = requireView().findViewById(R.id.btnRegister)
        tvSubTitle = requireView().findViewById(R.id.tvSubTitle)
        tvTitle = requireView().findViewById(R.id.tvTitle)
        tvHint = requireView().findViewById(R.id.tvHint)
        // This hint is replaced in onResume by the LOGIN_SET_PASSWORD text.
        etPassword.hint = TextManager.getText(StringKey.LOGIN_PASSWORD)
        etPassword.typeface = Typeface.SANS_SERIF
        tvHint.text = TextManager.getText(StringKey.PWD_LENGTH_HINT)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requireArguments throws when no bundle was passed. A missing key gives null.
        account = requireArguments().getString("account")
        tempToken = requireArguments().getString("temp_token")
    }

    override fun onResume() {
        super.onResume()
        // Attached again on every resume so that presenter callbacks reach this fragment.
        presenter.view = this
        TextManager.setTextFromResult(StringKey.SET_PASSWORD_TITLE, tvTitle)
        tvSubTitle.text = TextManager.getText(StringKey.REGISTER_SMALL_TITLE)
        etPassword.hint = TextManager.getText(StringKey.LOGIN_SET_PASSWORD)
        btnRegister.text = TextManager.getText(StringKey.REGISTER_TITLE)
    }

    /**
     * Shows a toast, then posts an EventBus message aimed at "LoginFragment" with REGISTER_SUCCESS
     * and the account, so that screen can react before this one closes.
     */
    override fun onRegisterSuccess() {
        ToastUtil.showShortToast(TextManager.getText(StringKey.REGISTER_SUC))
        val msg = EventMsg()
        msg.target = "LoginFragment"
        msg.action = Action.REGISTER_SUCCESS
        msg.data1 = account
        EventBus.getDefault().post(msg)
        // runOnUiThread called from the new thread queues popBackStack on the main thread, so it
        // runs after the current callback has returned, not inside it.
        Thread {
            requireActivity().runOnUiThread { popBackStack() }
        }.start()
    }

    companion object {
        const val DEFAULT_INDEX = 0
    }
}
