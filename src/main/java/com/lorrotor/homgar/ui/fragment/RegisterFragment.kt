/*
 * Runs the sign-up screen where the user enters a phone number or e-mail address, accepts the
 * agreement and asks the server to send a verification code. initViews binds the views and builds
 * the agreement text with its links. onResume refreshes the localized labels and the country line,
 * and sets accountType and the input type from Business.lastAreaCode. bindListeners wires the
 * clicks and a text watcher that enables the send button according to accountType. The click
 * handlers read the views assigned in initViews and use the presenter view set in onResume, so
 * both must run before any click. The typed account is saved at send time and passed on by
 * showVerifyCodeFragment.
 */
package com.lorrotor.homgar.ui.fragment

import android.annotation.SuppressLint
import android.graphics.drawable.StateListDrawable
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.Patterns
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import app.ui.ClickBinder
import com.lorrotor.homgar.HomgarApp
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.ServiceGenerator
import com.lorrotor.homgar.api.http.configuration
import com.lorrotor.homgar.base.BaseFragment
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.Country
import com.lorrotor.homgar.ui.activity.WebActivity
import com.qmuiteam.qmui.arch.QMUIFragmentActivity
import contract.RegisterView2
import repository.CountryRepository
import app.ui.adapter.ViewUtilsKt
import text.StringKey
import app.text.TextManager
import listener.FocusChangeListener
import okhttp3.MediaType
import okhttp3.RequestBody
import org.json.JSONObject
import callback.ChangeDeviceErrorCallback
import presenter.ErrorHandler
import presenter.RegisterPresenter2
import theme.ThemeColors
import common.ToastHolder

@Suppress("DEPRECATION", "SameParameterValue")
class RegisterFragment : BaseMvpFragment<RegisterPresenter2>(), RegisterView2 {

    private lateinit var tvTitle: TextView
    private lateinit var line1: View
    private lateinit var line2: View
    private lateinit var etAccount: EditText
    private lateinit var ivIcon1: ImageView
    private lateinit var tvCountry: TextView
    private lateinit var llCountry: LinearLayout
    private lateinit var btnCode: Button
    private lateinit var tvSubTitle: TextView
    private lateinit var btnBack: ImageButton
    private lateinit var btnClearAccount: ImageButton
    private lateinit var tvAgreement: TextView
    private lateinit var cbPolicy: CheckBox

    // 0: phone or e-mail, 1: e-mail only
    private var accountType = 0

    /**
     * Holds the field text as it was when the send button was pressed. It stays empty until the
     * first send.
     */
    private var account = ""

    /**
     * Passes the saved account, not the current field text, so edits made after pressing send do
     * not change what the verification screen receives.
     */
    override fun showVerifyCodeFragment() {
        val arguments = Bundle()
        arguments.putString("account", account)
        val verifyCodeFragment = RegisterVerifyCodeFragment()
        verifyCodeFragment.arguments = arguments
        startFragment(verifyCodeFragment)
    }

    @SuppressLint("CheckResult")
    override fun bindListeners() {
        // Hides the keyboard before opening the country list, which gets launcher_type 1 as its
        // argument.
        ClickBinder.bind(llCountry) {
            BaseFragment.hideKeyboard(etAccount)

            val arguments = Bundle()
            arguments.putInt("launcher_type", 1)
            val countryListFragment = CountryListFragment()
            countryListFragment.arguments = arguments
            startFragment(countryListFragment)
        }
        ClickBinder.bind(btnCode) {
            BaseFragment.hideKeyboard(etAccount)

            // While the policy box is unchecked, no request is sent; the user only gets a centered
            // toast.
            if (!cbPolicy.isChecked) {
                val hint = TextManager.TextLookup.getText(StringKey.LOGIN_AGREE_AGREEMENT)
                // The toast is shown only when the app count is above zero and the hint is not
                // empty. Any earlier shared toast is cancelled first so they do not queue up.
                if (HomgarApp.instance().count > 0 && hint.isNotEmpty()) {
                    ToastHolder.toast?.cancel()
                    ToastHolder.toast = Toast.makeText(HomgarApp.appContext(), hint, Toast.LENGTH_LONG)
                    ToastHolder.toast?.setGravity(Gravity.CENTER, 0, 0)
                    ToastHolder.toast?.show()
                }
            } else {
                account = etAccount.text.toString()
                // The login region is "CN" only when the chosen country's domain abbreviation is
                // "CN". Every other country gets "US".
                if (Business.country.domainAbbreviation == "CN") {
                    Business.loginIso = "CN"
                } else {
                    Business.loginIso = "US"
                }
                val homgarService = ServiceGenerator.createHomgarService()
                mPresenter.v?.showLoading()
                val params = JSONObject()
                if (Patterns.PHONE.matcher(account).matches()) {
                    params.put("areaCode", Business.lastAreaCode)
                    params.put("phone", account)
                } else {
                    params.put("email", account)
                }
                params.put("type", 0)
                params.put("language", Business.language)
                params.put("appCode", "1")
                val requestBody =
                        RequestBody.create(MediaType.parse("application/json; charset=utf-8"), params.toString())
                // The request goes through the shared configuration() and is tied to the view's
                // auto-dispose scope. Success goes to ChangeDeviceErrorCallback, and errors go to
                // ErrorHandler, which also gets the account. The view must already be set by
                // onResume, or the non-null assertion throws.
                subscription = homgarService.sendVerificationCode(requestBody)
                        .configuration()
                        .`as`(mPresenter.v!!.bindAutoDispose())
                        .subscribe(
                                ChangeDeviceErrorCallback(mPresenter, 18),
                                ErrorHandler(5, mPresenter, account)
                        )
            }
        }
        ClickBinder.bind(btnBack) { popBackStack() }
        etAccount.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {}

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}

            override fun onTextChanged(s: CharSequence, p1: Int, p2: Int, p3: Int) {
                // Empty text always disables the button. With accountType 1, only a valid e-mail
                // enables it. With accountType 0, a phone number of exactly 11 characters or a
                // valid e-mail enables it. For example, "12345" stays disabled and "13812345678"
                // is enabled.
                btnCode.isEnabled = s.isNotEmpty() && if (accountType == 1) {
                    Patterns.EMAIL_ADDRESS.matcher(s).matches()
                } else {
                    (Patterns.PHONE.matcher(s)
                            .matches() && s.length == 11) || Patterns.EMAIL_ADDRESS.matcher(s).matches()
                }
                // INVISIBLE rather than GONE keeps the clear button's space in the layout, so the
                // field does not shift as text appears.
                btnClearAccount.visibility = if (s.isEmpty()) View.INVISIBLE else View.VISIBLE
            }
        })
        etAccount.onFocusChangeListener = FocusChangeListener(this, 1)
        ClickBinder.bind(btnClearAccount) { etAccount.text.clear() }
    }

    override fun onResume() {
        super.onResume()
        // Reattaches this view to the presenter on every resume, since the send handler reads it
        // through mPresenter.v.
        mPresenter.v = this
        ViewUtilsKt.setTextFromResult(TextManager.TextLookup, StringKey.REGISTER_TITLE, tvTitle)
        tvSubTitle.text = TextManager.TextLookup.getText(StringKey.REGISTER_SMALL_TITLE)
        btnCode.text = TextManager.TextLookup.getText(StringKey.REGISTER_SEND_CODE)
        etAccount.hint = TextManager.TextLookup.getText(StringKey.LOGIN_ACCOUNT)

        // The language picks the lookup variant: 1 for "zh-CN", 2 for "de" and 0 for any other. If
        // no country is found or its name is empty, the label falls back to Business.country,
        // shown as "<name> +<code>".
        val country: Country? = if (Business.language == "zh-CN") {
            CountryRepository.findCountry(1, Business.isoCode)
        } else if (Business.language == "de") {
            CountryRepository.findCountry(2, Business.isoCode)
        } else {
            CountryRepository.findCountry(0, Business.isoCode)
        }
        if (country != null && country.areaName.isNotEmpty()) {
            tvCountry.text = "${country.areaName} +${country.code}"
        } else {
            tvCountry.text = "${Business.country.areaName} +${Business.country.code}"
        }

        // Area code "86" allows a phone number or an e-mail; any other code allows e-mail only.
        // The field is cleared only when the input type actually changes, so returning from the
        // country list with the same region keeps what was typed. Clearing non-empty text fires
        // the watcher, which then disables the button.
        if (Business.lastAreaCode == "86") {
            accountType = 0
            etAccount.hint = TextManager.TextLookup.getText(StringKey.LOGIN_ACCOUNT)
            if (etAccount.inputType != InputType.TYPE_CLASS_TEXT) {
                etAccount.text.clear()
                etAccount.inputType = InputType.TYPE_CLASS_TEXT
            }
        } else {
            accountType = 1
            etAccount.hint = TextManager.TextLookup.getText(StringKey.REGISTER_EMAIL)
            if (etAccount.inputType != (InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)) {
                etAccount.text.clear()
                etAccount.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            }
        }
    }

    override fun initViews() {
        // The presenter is created here, before any listener can use it.
        mPresenter = RegisterPresenter2()

        line1 = requireView().findViewById(R.id.line1)
        line2 = requireView().findViewById(R.id.line2)
        btnBack = requireView().findViewById(R.id.btnBack)
        btnCode = requireView().findViewById(R.id.btnCode)
        btnClearAccount = requireView().findViewById(R.id.btnClearAccount)
        llCountry = requireView().findViewById(R.id.llCountry)
        etAccount = requireView().findViewById(R.id.etAccount)
        ivIcon1 = requireView().findViewById(R.id.ivIcon1)
        tvTitle = requireView().findViewById(R.id.tvTitle)
        tvCountry = requireView().findViewById(R.id.tvCountry)
        tvSubTitle = requireView().findViewById(R.id.tvSubTitle)
        tvAgreement = requireView().findViewById(R.id.tvAgreement)
        cbPolicy = requireView().findViewById(R.id.cbPolicy)

        // The unchecked state uses the plain drawable and the checked state uses the themed one,
        // so the box follows the theme color only when checked.
        val drawable = StateListDrawable()
        drawable.addState(intArrayOf(-android.R.attr.state_checked), getHostContext().getDrawable(R.mipmap.bg_policy_uncheck))
        drawable.addState(intArrayOf(android.R.attr.state_checked), ThemeColors.getDrawable(getHostContext(), R.mipmap.bg_policy_checked))
        cbPolicy.background = drawable

        line1.isSelected = true
        btnCode.text = TextManager.TextLookup.getText(StringKey.REGISTER_SEND_CODE)

        val builder = SpannableStringBuilder()
        val userAgreementTitle = TextManager.TextLookup.getText(StringKey.USER_AGREEMENT_TITLE)
        val privacyPolicyTitle = TextManager.TextLookup.getText(StringKey.PRIVACY_POLICY_TITLE)
        val loginPolicyHint = TextManager.TextLookup.getText(StringKey.LOGIN_POLICY_HINT)
        // The policy hint is a format string filled with both titles. indexOf then finds the first
        // place each title appears in the result, and a title that is not found gets no link.
        val format = String.format(loginPolicyHint, userAgreementTitle, privacyPolicyTitle)
        builder.append(format)
        val indexUserAgreement = format.indexOf(userAgreementTitle)
        val indexPrivacyPolicy = format.indexOf(privacyPolicyTitle)
        if (indexUserAgreement > -1) {
            // Opens the agreement page in WebActivity with type 1; the privacy link below does the
            // same with type 0.
            builder.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    val arguments = Bundle()
                    arguments.putInt("type", 1)
                    startActivity(QMUIFragmentActivity.intentOf(getHostContext(), WebActivity::class.java, PrivacyAndAgreementFragment::class.java, arguments))
                }

                // Keeps the default link styling but overrides the color with theme color 1 and
                // forces an underline.
                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.color = ThemeColors.getColor(getHostContext(), 1)
                    ds.isUnderlineText = true
                }
            }, indexUserAgreement, indexUserAgreement + userAgreementTitle.length, 0)
        }
        if (indexPrivacyPolicy > -1) {
            builder.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    val arguments = Bundle()
                    arguments.putInt("type", 0)
                    startActivity(QMUIFragmentActivity.intentOf(getHostContext(), WebActivity::class.java, PrivacyAndAgreementFragment::class.java, arguments))
                }

                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.color = ThemeColors.getColor(getHostContext(), 1)
                    ds.isUnderlineText = true
                }
            }, indexPrivacyPolicy, indexPrivacyPolicy + privacyPolicyTitle.length, 0)
        }
        // Without LinkMovementMethod, taps on the ClickableSpans would not reach onClick.
        tvAgreement.movementMethod = LinkMovementMethod.getInstance()
        tvAgreement.setText(builder, TextView.BufferType.SPANNABLE)
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_register
    }
}
