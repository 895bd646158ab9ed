/*
 * Collects a phone number or email address, asks the server to send a verification code to it, and
 * then opens RetrieveVerifyCodeFragment with that account. findViews binds the views and creates
 * the presenter, and setupListeners wires the buttons and the input watcher; onResume uses both
 * the views and the presenter, so it relies on findViews having run first. Each onResume rebuilds
 * the country label and switches the input between phone-or-email mode and email-only mode, based
 * on Business.lastAreaCode. The send click stores the typed text in account, and goToVerifyCode
 * later forwards that value. accountType, set in onResume, decides which input the text watcher
 * accepts.
 */
package com.lorrotor.homgar.ui.fragment

import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.Patterns
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.configuration
import com.lorrotor.homgar.api.http.HomgarClient
import com.lorrotor.homgar.api.http.ServiceGenerator
import com.lorrotor.homgar.base.BaseFragment
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.Country
import contract.RetrieveView
import repository.CountryRepository
import app.ui.onClick
import text.StringKey
import app.text.TextManager
import listener.AccountFocusListener
import okhttp3.MediaType
import okhttp3.RequestBody
import org.json.JSONObject
import presenters.RetrievePresenter
import app.util.ViewUtils

class RetrieveFragment : BaseMvpFragment<RetrievePresenter>(), RetrieveView {

    companion object {
        const val DEFAULT_MODE = 0
    }

    private lateinit var topLine: View
    private lateinit var bottomLine: View
    private lateinit var headerText: TextView
    private lateinit var backButton: ImageButton
    private lateinit var clearAccountButton: ImageButton
    private lateinit var sendCodeButton: Button
    private lateinit var countryLayout: LinearLayout
    private lateinit var accountInput: EditText
    private lateinit var accountIcon: ImageView
    private lateinit var titleView: TextView
    private lateinit var countryText: TextView

    /**
     * 0 accepts a phone number or an email, 1 accepts only an email; set in onResume and read by
     * the text watcher.
     */
    private var accountType = 0
    private val requests = LinkedHashMap<Int, View>()
    /**
     * Captured when send is tapped, so goToVerifyCode forwards the submitted text even if the
     * input is edited while the request is running.
     */
    private var account = ""
    private var initialAccount = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Throws if the fragment has no arguments bundle; a missing "account" key gives an empty
        // string, which turns off prefilling.
        initialAccount = requireArguments().getString("account", "")
    }

    override fun onResume() {
        super.onResume()
        // Reattached on every resume because the send handler dereferences presenter.view with !!.
        presenter.view = this
        ViewUtils.setResolvedText(TextManager.TextLookup, StringKey.RETRIEVE_TITLE,  titleView)
        sendCodeButton.text = TextManager.TextLookup.getText(StringKey.REGISTER_SEND_CODE)

        // The language picks the first value passed to findCountry together with the ISO code; any
        // language other than zh-CN and de passes 0.
        val country: Country? = when (Business.language) {
            "zh-CN" -> {
                CountryRepository.findCountry(
                    1,
                    Business.isoCode
                )
            }
            "de" -> {
                CountryRepository.findCountry(
                    2,
                    Business.isoCode
                )
            }
            else -> {
                CountryRepository.findCountry(
                    0,
                    Business.isoCode
                )
            }
        }

        // Falls back to Business.country when the lookup finds nothing or a blank name, giving a
        // label such as "Name +49".
        if (country == null || country.areaName.isEmpty()) {
            countryText.text = Business.country.areaName + " +" + Business.country.code
        } else {
            countryText.text = country.areaName + " +" + country.code
        }

        // Area code 86 allows a phone number or an email in plain text mode; every other area code
        // switches to email-only input.
        if (Business.lastAreaCode == "86") {
            accountType = 0
            accountInput.hint = TextManager.TextLookup.getText(StringKey.LOGIN_ACCOUNT)
            // The input is cleared and prefilled only when the mode differs from the current input
            // type, so text typed in the same mode survives returning from the country list.
            if (accountInput.inputType != InputType.TYPE_CLASS_TEXT) {
                accountInput.text.clear()
                accountInput.inputType = InputType.TYPE_CLASS_TEXT
                // The initial account is reused only if it matches an email or phone pattern; the
                // button and highlight states are set together with the text.
                if (initialAccount.isNotEmpty() && accountInput.text.isEmpty()
                    && (Patterns.EMAIL_ADDRESS.matcher(initialAccount).matches()
                            || Patterns.PHONE.matcher(initialAccount).matches())
                ) {
                    accountInput.setText(initialAccount)
                    accountIcon.isSelected = true
                    bottomLine.isSelected = true
                    sendCodeButton.isEnabled = true
                }
            }
        } else {
            accountType = 1
            accountInput.hint = TextManager.TextLookup.getText(StringKey.REGISTER_EMAIL)
            if (accountInput.inputType != (InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)) {
                accountInput.text.clear()
                accountInput.inputType = (InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
                // Email-only mode prefills only an email argument, so a phone number passed in is
                // dropped here.
                if (initialAccount.isNotEmpty() && accountInput.text.isEmpty() && Patterns.EMAIL_ADDRESS.matcher(
                        initialAccount
                    ).matches()
                ) {
                    if (accountInput.text.isEmpty()) {
                        accountInput.setText(initialAccount)
                        accountIcon.isSelected = true
                        bottomLine.isSelected = true
                        sendCodeButton.isEnabled = true
                    }
                }
            }
        }
    }

    override fun findViews() {
        presenter = RetrievePresenter()

        topLine = requireView().findViewById(R.id.line1)
        bottomLine = requireView().findViewById(R.id.line2)
        headerText = requireView().findViewById(R.id.textView2)
        backButton = requireView().findViewById(R.id.btnBack)
        sendCodeButton = requireView().findViewById(R.id.btnCode)
        clearAccountButton = requireView().findViewById(R.id.btnClearAccount)
        countryLayout = requireView().findViewById(R.id.llCountry)
        accountInput = requireView().findViewById(R.id.etAccount)
        accountIcon = requireView().findViewById(R.id.ivIcon1)
        titleView = requireView().findViewById(R.id.tvTitle)
        countryText = requireView().findViewById(R.id.tvCountry)

        headerText.text = "Sproutly"
        // The top line is always highlighted; the bottom line is highlighted only when an account
        // is prefilled.
        topLine.isSelected = true
        sendCodeButton.text = TextManager.TextLookup.getText(StringKey.REGISTER_SEND_CODE)
    }

    override fun setupListeners() {
        countryLayout.onClick {
            BaseFragment.hideKeyboard(accountInput)

            val bundle = Bundle()
            // The country list is opened with launcher type 1; when it returns, onResume refreshes
            // the label and the input mode.
            bundle.putInt("launcher_type", 1)
            startFragment(CountryListFragment().also { it.arguments = bundle })
        }

        sendCodeButton.onClick {
            BaseFragment.hideKeyboard(accountInput)
            // Stored in the field so goToVerifyCode can read it after the asynchronous reply.
            account = accountInput.text.toString()

            val presenter = this.presenter
            val currentAccount = account

            // Chinese accounts log in against the CN region, all others against US
            if (Business.country.domainAbbreviation == "CN") {
                Business.loginIso = "CN"
            } else {
                Business.loginIso = "US"
            }
            val client: HomgarClient = ServiceGenerator.createHomgarService()
            // Only the error callback hides loading; on success the handler navigates on to the
            // next screen.
            presenter.view?.showLoading()

            val jsonObject = JSONObject()
            if (Patterns.PHONE.matcher(currentAccount).matches()) {
                jsonObject.put("areaCode", Business.lastAreaCode)
                jsonObject.put("phone", currentAccount)
            } else {
                jsonObject.put("email", currentAccount)
            }
            jsonObject.put("type", 1)
            jsonObject.put("language", Business.language)
            jsonObject.put("appCode", "1")
            // This is the OkHttp 3 form of create, which takes the media type first and the JSON
            // string second.
            val body = RequestBody.create(
                MediaType.parse("application/json; charset=utf-8"),
                jsonObject.toString()
            )
            // The subscription is bound to the view lifecycle, and it needs presenter.view to be
            // non-null, which onResume ensures.
            disposable = client.sendVerificationCode(body).configuration()
                .`as`(presenter.view!!.bindLifecycle())
                .subscribe({
                    presenter.view?.goToVerifyCode()
                }, {
                    presenter.view?.hideLoading()
                })
        }

        backButton.onClick {
            popBackStack()
        }

        accountInput.addTextChangedListener(object : TextWatcher {

            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // In email-only mode only a valid email enables the button; otherwise a phone
                // match of exactly 11 characters also works, so a 10-digit number leaves the
                // button disabled.
                sendCodeButton.isEnabled = s.isNotEmpty() &&
                        (if (accountType == 1) Patterns.EMAIL_ADDRESS.matcher(s).matches()
                        else ((Patterns.PHONE.matcher(s).matches() && s.length == 11)
                                || Patterns.EMAIL_ADDRESS.matcher(s).matches()))
                // INVISIBLE rather than GONE keeps the button's layout space, so the input does
                // not shift while typing.
                clearAccountButton.visibility =
                    if (s.isEmpty()) View.INVISIBLE else View.VISIBLE
            }
        })
        accountInput.onFocusChangeListener = AccountFocusListener(this)

        clearAccountButton.onClick {
            // Clearing fires onTextChanged, which disables the send button and hides this button
            // again.
            accountInput.text.clear()
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_retrieve
    }

    override fun goToVerifyCode() {
        val bundle = Bundle()
        // Uses the value captured at the send click, not the current contents of the input.
        bundle.putString("account", account)

        startFragment(RetrieveVerifyCodeFragment().also {
            it.arguments = bundle
        })
    }

    override fun clearRequests() {
        requests.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Pending request entries are dropped whenever the view hierarchy is destroyed.
        clearRequests()
    }
}
