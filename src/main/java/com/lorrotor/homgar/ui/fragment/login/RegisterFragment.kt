/*
 * Shows a registration screen that collects a phone number or email, checks it while it is typed,
 * and asks the server to send a verification code. initView binds the views, creates the presenter
 * and builds the tappable agreement text. initData wires the clicks and the input watcher.
 * onResume reattaches the presenter's view, refreshes the localized text and picks phone or email
 * mode from the last area code. Pressing send posts a JSON body to the phone or email code
 * endpoint and hands the result to the presenter. The entered account is kept in a field so
 * onResendRequested can pass it to the verification screen.
 */
package com.lorrotor.homgar.ui.fragment.login

import app.ui.adapter.ViewUtilsKt.setTextFromResult
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.Patterns
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.ServiceGenerator
import com.lorrotor.homgar.api.http.configuration
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.ui.activity.WebActivity
import com.lorrotor.homgar.ui.fragment.PrivacyAndAgreementFragment
import com.qmuiteam.qmui.arch.QMUIFragmentActivity
import contract.RegisterView
import app.dialog.CommonUtils
import app.dialog.MiscUtils
import app.ui.listeners.FocusHighlightListener
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import org.json.JSONObject
import presenter.RegisterPresenter
import app.data.store.LocalDataStore
import text.StringKey
import app.text.TextManager
import app.text.ValidEmailDomains
import app.ui.bind
import theme.ThemeColors

class RegisterFragment : BaseMvpFragment<RegisterPresenter>(), RegisterView {

    /**
     * 0 phone，1 email
     */
    private var accountType = 0
    private var tvHint: TextView? = null
    private lateinit var btnBack: ImageButton
    private lateinit var btnCode: Button
    private lateinit var btnClearAccount: ImageButton
    private lateinit var llCountry: LinearLayout
    lateinit var etAccount: EditText
    private lateinit var tvTitle: TextView
    private lateinit var tvCountry: TextView
    private lateinit var tvSubTitle: TextView
    private lateinit var tvAgreement: TextView
    private lateinit var cbPolicy: CheckBox
    override fun getLayoutId2(): Int {
        return R.layout.fragment_register
    }

    /**
     * Holds the account captured at the last send tap; it stays empty until then, so
     * onResendRequested forwards an empty string if it is called before any send.
     */
    private var account: String = ""
    /**
     * Uses the views bound in initView; touching any lateinit view before that binding throws
     * UninitializedPropertyAccessException.
     */
    override fun initData() {
        llCountry.bind {
            hideKeyboard(etAccount)
            val bundle = Bundle()
            // The country picker opens with launcher_type 1 in its arguments; when it returns,
            // onResume reads the area code again and may switch the input mode.
            bundle.putInt("launcher_type", 1)
            startFragment(CountryListFragment().apply {
                arguments = bundle
            })
        }
        btnCode.bind {
            hideKeyboard(etAccount)
            // The policy checkbox gates the request: an unchecked box only shows a toast and sends
            // nothing.
            if (!cbPolicy.isChecked) {
                MiscUtils.showToast(TextManager.getLookup(), StringKey.LOGIN_AGREE_AGREEMENT)
            } else {
                account = etAccount.text.toString()
                val presenter = getPresenter()
                // Only a CN domain abbreviation sets loginIso to CN; every other country falls
                // back to US.
                if (Business.country.domainAbbreviation == "CN") {
                    Business.loginIso = "CN"
                } else {
                    Business.loginIso = "US"
                }
                val client = ServiceGenerator.createHomgarService()
                // The loading indicator is shown before the request; presenter.mView was set in
                // onResume, and the !! below depends on that too.
                presenter.mView?.showLoading()
                val jsonObject = JSONObject()
                jsonObject.put("areaCode", Business.lastAreaCode)
                if (Patterns.PHONE.matcher(account).matches()) {
                    jsonObject.put("phone", account)
                } else {
                    jsonObject.put("email", account)
                }
                jsonObject.put("type", 0)
                val body = RequestBody.create(
                    "application/json; charset=utf-8".toMediaTypeOrNull(),
                    jsonObject.toString()
                )
                // The subscription is bound to the view lifecycle and stored in mDisposable;
                // success goes to presenter.onCodeSent and failure to presenter.onError.
                mDisposable = if (Patterns.PHONE.matcher(account).matches()) {
                    client.sendPhoneCode(body).configuration()
                        .`as`(presenter.mView!!.bindToLifecycle())
                        .subscribe({ presenter.onCodeSent(it) }, { presenter.onError(it) })
                } else {
                    client.sendEmailCode(body).configuration()
                        .`as`(presenter.mView!!.bindToLifecycle())
                        .subscribe({ presenter.onCodeSent(it) }, { presenter.onError(it) })
                }
            }
        }
        btnBack.bind { popBackStack() }
        etAccount.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?, start: Int, count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(
                s: CharSequence, start: Int, before: Int,
                count: Int
            ) {
            }

            override fun afterTextChanged(s: Editable) {
                // Spaces are removed one at a time; each delete calls this watcher again, so the
                // nested calls strip the rest and the outer loop then finds none.
                var index = s.indexOf(' ')
                while (index >= 0) {
                    s.delete(index, index + 1)
                    index = s.indexOf(' ')
                }
                tvHint?.visibility = View.INVISIBLE
                // Send is enabled only for non-empty text. In email mode (accountType 1) the text
                // must match EMAIL_ADDRESS; otherwise an 11-character phone match such as
                // 13800138000, or any email, passes.
                val isValid = if (s.isNotEmpty()) {
                    if (Patterns.EMAIL_ADDRESS.matcher(s)
                            .matches() && ValidEmailDomains.isAllowedEmailDomain(
                            s.toString()
                        )
                    ) {
                        tvHint?.visibility = View.VISIBLE
                    }
                    if (accountType == 1) {
                        Patterns.EMAIL_ADDRESS.matcher(s).matches()
                    } else (Patterns.PHONE.matcher(s).matches() && s.length == 11)
                            || Patterns.EMAIL_ADDRESS.matcher(s).matches()
                } else {
                    false
                }
                btnCode.isEnabled = isValid
                // The clear button is shown only while there is text, and tapping it empties the
                // field, which runs this watcher again and disables send.
                btnClearAccount.visibility = if (s.isNotEmpty()) View.VISIBLE else View.INVISIBLE
            }
        })
        etAccount.onFocusChangeListener = FocusHighlightListener(this, 2)
        btnClearAccount.bind { etAccount.text.clear() }
    }

    override fun initView() {
        // The presenter is created here, before initData's click handler calls getPresenter.
        mPresenter = RegisterPresenter()
        tvHint = requireView().findViewById(R.id.tvHint)
        btnBack = requireView().findViewById(R.id.btnBack)
        btnCode = requireView().findViewById(R.id.btnCode)
        btnClearAccount = requireView().findViewById(R.id.btnClearAccount)
        llCountry = requireView().findViewById(R.id.llCountry)
        etAccount = requireView().findViewById(R.id.etAccount)
        tvTitle = requireView().findViewById(R.id.tvTitle)
        tvCountry = requireView().findViewById(R.id.tvCountry)
        tvSubTitle = requireView().findViewById(R.id.tvSubTitle)
        tvAgreement = requireView().findViewById(R.id.tvAgreement)
        cbPolicy = requireView().findViewById(R.id.cbPolicy)
        CommonUtils.bindButtonText(TextManager.getLookup(), StringKey.REGISTER_SEND_CODE, btnCode)
        tvHint?.text = TextManager.getTextLookup().getText(StringKey.EMAIL_FORMAT_ERR_HINT)
        val spannableStringBuilder = SpannableStringBuilder()
        val userAgreementTitle = TextManager.getTextLookup().getText(StringKey.USER_AGREEMENT_TITLE)
        val privacyPolicyTitle = TextManager.getTextLookup().getText(StringKey.PRIVACY_POLICY_TITLE)
        // The localized hint is a format string that takes the agreement title first and the
        // privacy title second.
        val policyText = String.format(TextManager.getTextLookup().getText(StringKey.LOGIN_POLICY_HINT), userAgreementTitle, privacyPolicyTitle)
        spannableStringBuilder.append(policyText)
        // indexOf returns -1 when a title is absent from the formatted text, and then no span is
        // set; if "Terms" starts at index 9, its span covers 9 to 14.
        val spanIndexAgree = policyText.indexOf(userAgreementTitle)
        val spanIndexPolicy = policyText.indexOf(privacyPolicyTitle)
        if (spanIndexAgree > -1) {
            spannableStringBuilder.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    val type: Int = 1
                    val bundle = Bundle()
                    // Type 1 opens the user agreement in PrivacyAndAgreementFragment hosted by
                    // WebActivity; the privacy span below passes 0.
                    bundle.putInt("type", type)
                    startActivity(QMUIFragmentActivity.intentOf(appContext, WebActivity::class.java, PrivacyAndAgreementFragment::class.java, bundle))
                }

                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.color = ThemeColors.getColor(appContext, 1)
                    // underline depends on the app brand
                    ds.isUnderlineText = "AppOne" == "AppTwo"
                }
            }, spanIndexAgree, spanIndexAgree + userAgreementTitle.length, 0)
        }
        if (spanIndexPolicy > -1) {
            spannableStringBuilder.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    val type: Int = 0
                    val bundle = Bundle()
                    bundle.putInt("type", type)
                    startActivity(QMUIFragmentActivity.intentOf(appContext, WebActivity::class.java, PrivacyAndAgreementFragment::class.java, bundle))
                }

                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.color = ThemeColors.getColor(appContext, 1)
                    // underline depends on the app brand
                    ds.isUnderlineText = "AppOne" == "AppTwo"
                }
            }, spanIndexPolicy, spanIndexPolicy + privacyPolicyTitle.length, 0)
        }
        // LinkMovementMethod is required for the ClickableSpans to receive taps.
        tvAgreement.movementMethod = LinkMovementMethod.getInstance()
        tvAgreement.setText(spannableStringBuilder, TextView.BufferType.SPANNABLE)
    }

    override fun onResendRequested() {
        val bundle = Bundle()
        bundle.putString("account", account)
        startFragment(RegisterVerifyCodeFragment().apply {
            arguments = bundle
        })
    }

    override fun onResume() {
        super.onResume()
        // Reattaching the view on every resume keeps the presenter callbacks, and the mView!! in
        // the send handler, pointing at this fragment.
        getPresenter().mView = this
        setTextFromResult(TextManager.getLookup(), StringKey.REGISTER_TITLE, tvTitle)
        tvSubTitle.text = TextManager.getTextLookup().getText(StringKey.REGISTER_SMALL_TITLE)
        btnCode.text = TextManager.getTextLookup().getText(StringKey.REGISTER_SEND_CODE)
        etAccount.hint = TextManager.getTextLookup().getText(StringKey.LOGIN_ACCOUNT)
        // The country label prefers the local record for Business.isoCode and falls back to
        // Business.country when that record is missing or has an empty name; it reads as name, "
        // +", code, for example "France +33".
        val isoCode = Business.isoCode
        val country = LocalDataStore.getCountryByIsoCode(isoCode)
        if (country != null && country.areaName.isNotEmpty()) {
            tvCountry.text = country.areaName + " +" + country.code
        } else {
            tvCountry.text = Business.country.areaName + " +" + Business.country.code
        }
        // Area code 86 selects accountType 0, which accepts a phone number or an email, with plain
        // text input; any other code selects email mode.
        if (Business.lastAreaCode == "86") {
            accountType = 0
            etAccount.hint = TextManager.getTextLookup().getText(StringKey.LOGIN_ACCOUNT)
            // The text is cleared only when the input type really changes, so coming back with the
            // same area keeps what was typed; clearing runs the watcher, which disables send.
            if (etAccount.inputType != InputType.TYPE_CLASS_TEXT) {
                etAccount.text.clear()
                etAccount.inputType = InputType.TYPE_CLASS_TEXT
            }
        } else {
            accountType = 1
            etAccount.hint = TextManager.getTextLookup().getText(StringKey.REGISTER_EMAIL)
            if (etAccount.inputType != (InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)) {
                etAccount.text.clear()
                etAccount.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            }
        }
    }
}
