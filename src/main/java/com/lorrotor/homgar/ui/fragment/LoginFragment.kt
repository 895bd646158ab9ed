/*
 * Runs the sign-in screen: it sets up the account, password, country and agreement views, keeps
 * the login button enabled only while the inputs pass format checks, and sends the login request
 * with the encrypted password. The fields must be assigned in initViews before setupListeners and
 * onResume touch them, and onResume sets presenter.view, which every later request dereferences.
 * Shared state sits in the Business object (country, last area code, token, current home). After
 * login, the LoginContract.View overrides each issue one request and pass its result or error to a
 * presenter callback, ending in navigateToMain, which finishes the host activity.
 */
package com.lorrotor.homgar.ui.fragment

import android.content.Context
import android.content.Intent
import android.graphics.drawable.StateListDrawable
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.TextWatcher
import android.text.method.HideReturnsTransformationMethod
import android.text.method.LinkMovementMethod
import android.text.method.PasswordTransformationMethod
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
import com.lorrotor.homgar.HomgarApp
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.ServiceGenerator
import com.lorrotor.homgar.api.http.configuration
import com.lorrotor.homgar.api.http.request.MIDsRequest
import com.lorrotor.homgar.base.BaseFragment
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.Country
import com.lorrotor.homgar.bean.Home
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.AreaCodeEffect
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.ui.activity.MainActivity
import com.lorrotor.homgar.ui.activity.RegisterActivity
import com.lorrotor.homgar.ui.activity.RetrieveActivity
import com.lorrotor.homgar.ui.activity.WebActivity
import com.lorrotor.homgar.ui.widget.NullMenuEditText
import com.google.gson.Gson
import com.qmuiteam.qmui.arch.QMUIFragmentActivity
import com.qmuiteam.qmui.arch.effect.QMUIFragmentEffectHandler
import common.ToastHolder
import common.findActivity
import contract.LoginContract
import app.ui.onClick
import filter.NameInputFilter
import okhttp3.MediaType
import okhttp3.RequestBody
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONException
import org.json.JSONObject
import app.device.LoginPresenter
import repository.CountryRepository
import tools.colorOf
import tools.drawableOf
import tools.encryptPassword
import utils.LoggerHolder
import util.LongPreference
import app.text.TextManager
import text.StringKey
import java.util.ArrayList

class LoginFragment : BaseMvpFragment<LoginPresenter>(), LoginContract.View {
    /**
     * Read and written through the LongPreference delegate under key agree_agreement, default
     * false; initViews copies it into the checkbox and the checkbox listener writes it back, so
     * the choice survives a restart of the screen.
     */
    private var hasCheck: Boolean by LongPreference("agree_agreement", false)
    override fun getLayoutId(): Int {
        return R.layout.fragment_login
    }

    /**
     * The three line views are the underline bars whose selected state setIconSelected and
     * initViews toggle to highlight fields.
     */
    lateinit var accountLine: View
    lateinit var passwordLine: View
    lateinit var policyLine: View
    lateinit var titleView: TextView
    lateinit var appNameView: TextView

    lateinit var accountInput: EditText
    lateinit var passwordInput: NullMenuEditText

    lateinit var registerView: TextView
    lateinit var retrieveView: TextView
    lateinit var loginButton: Button

    lateinit var showPasswordButton: ImageButton
    lateinit var clearAccountButton: ImageButton
    lateinit var clearPasswordButton: ImageButton

    lateinit var countryView: TextView
    lateinit var agreementView: TextView
    lateinit var countryLayout: LinearLayout
    lateinit var policyCheckBox: CheckBox

    lateinit var accountIcon: ImageView
    lateinit var passwordIcon: ImageView
    lateinit var quickGuideView: TextView

    /**
     * 0 when Business.lastAreaCode is "86", which allows a phone number or an email; any other
     * area code gives 1, which allows only an email. Set in onResume and read by both text
     * watchers and computeLoginEnabled.
     */
    var accountType = 0
    /**
     * Tracks which transformation the password field shows, so the eye button can flip between
     * masked and plain text.
     */
    var passwordVisible = false


    override fun initViews() {
        // The presenter is created here, so any code that uses presenter depends on initViews
        // having run first.
        presenter = LoginPresenter()
        accountLine = requireView().findViewById(R.id.line1)
        passwordLine = requireView().findViewById(R.id.line2)
        policyLine = requireView().findViewById(R.id.line3)
        titleView = requireView().findViewById(R.id.tvTitle)
        appNameView = requireView().findViewById(R.id.textView2)
        accountInput = requireView().findViewById(R.id.etAccount)
        passwordInput = requireView().findViewById(R.id.etPassword)
        registerView = requireView().findViewById(R.id.tvRegister)
        retrieveView = requireView().findViewById(R.id.tvRetrieve)
        loginButton = requireView().findViewById(R.id.btnLogin)
        showPasswordButton = requireView().findViewById(R.id.btnShow)
        clearAccountButton = requireView().findViewById(R.id.btnClearAccount)
        clearPasswordButton = requireView().findViewById(R.id.btnClearPassword)
        countryView = requireView().findViewById(R.id.tvCountry)
        agreementView = requireView().findViewById(R.id.tvAgreement)
        countryLayout = requireView().findViewById(R.id.llCountry)
        policyCheckBox = requireView().findViewById(R.id.cbPolicy)
        accountIcon = requireView().findViewById(R.id.ivIcon1)
        passwordIcon = requireView().findViewById(R.id.ivIcon2)
        quickGuideView = requireView().findViewById(R.id.tvQuickGuide)

        // StateListDrawable returns the first entry whose state set matches, and the negative
        // attribute means the state must be absent, so the unchecked image is used when the box is
        // not checked and the checked image when it is.
        policyCheckBox.background = StateListDrawable().apply {
            addState(IntArray(1) { -android.R.attr.state_checked }, mContext.getDrawable(R.mipmap.bg_policy_uncheck))
            addState(IntArray(1) { android.R.attr.state_checked }, mContext.drawableOf(R.mipmap.bg_policy_checked))
        }
        appNameView.text = "Gardenly"
        // Restores the saved agreement choice before the change listener is attached in
        // setupListeners, so this assignment does not write the preference back.
        policyCheckBox.isChecked = hasCheck
        // The account bar starts highlighted because the account field is the first input.
        accountLine.isSelected = true
        // Assigning the array replaces the field's existing input filters; the only filter left is
        // one configured with a space as its blocked character.
        passwordInput.filters = arrayOf(NameInputFilter().apply {
            blockedChars = listOf(' ')
        })

        titleView.text = TextManager.TextLookup.getText(StringKey.LOGIN_TITLE)
        accountInput.hint = TextManager.TextLookup.getText(StringKey.LOGIN_ACCOUNT)
        passwordInput.hint = TextManager.TextLookup.getText(StringKey.LOGIN_PASSWORD)
        registerView.text = TextManager.TextLookup.getText(StringKey.LOGIN_REGISTER)
        retrieveView.text = TextManager.TextLookup.getText(StringKey.LOGIN_FORGET_PWD)
        loginButton.text = TextManager.TextLookup.getText(StringKey.LOGIN_LOGIN)

        //用户协议和隐私政策
        val sb = SpannableStringBuilder()
        val user = TextManager.TextLookup.getText(StringKey.USER_AGREEMENT_TITLE)
        val policy = TextManager.TextLookup.getText(StringKey.PRIVACY_POLICY_TITLE)
        // The localized hint is a format string that takes the agreement and policy titles in that
        // order; their positions in the result are found next so each title can become a link.
        val text = String.format(TextManager.TextLookup.getText(StringKey.LOGIN_POLICY_HINT),
                user,
                policy
        )
        sb.append(text)
        val userIndex = text.indexOf(user)
        val policyIndex = text.indexOf(policy)
        // indexOf returns -1 when a title does not appear in the formatted text, and then no span
        // is added. Example: a title starting at index 10 with length 14 gets a span covering
        // characters 10 to 24, end exclusive.
        if (userIndex > -1) {
            sb.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    val bundle = Bundle().apply {
                        // Type 1 opens the page in agreement mode; the policy link below passes 0
                        // to the same host fragment.
                        putInt("type", 1)
                    }
                    startActivity(
                            QMUIFragmentActivity.intentOf(
                                    mContext,
                                    WebActivity::class.java,
                                    PrivacyAndAgreementFragment::class.java,
                                    bundle
                            )
                    )
                }

                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.color = mContext.colorOf(1)
                    ds.isUnderlineText = true
                }
            }, userIndex, userIndex + user.length , 0)
        }
        if (policyIndex > -1) {
            sb.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    val bundle = Bundle().apply {
                        putInt("type", 0)
                    }
                    startActivity(
                            QMUIFragmentActivity.intentOf(
                                    mContext,
                                    WebActivity::class.java,
                                    PrivacyAndAgreementFragment::class.java,
                                    bundle
                            )
                    )
                }

                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.color = mContext.colorOf(1)
                    ds.isUnderlineText = true
                }
            }, policyIndex, policyIndex + policy.length , 0)
        }
        // LinkMovementMethod is what delivers taps to ClickableSpan objects; without it the links
        // render but onClick never fires.
        agreementView.movementMethod = LinkMovementMethod.getInstance()
        agreementView.setText(sb, TextView.BufferType.SPANNABLE)

        // The quick guide text is a single link whose span covers the whole string, from 0 to its
        // length.
        SpannableStringBuilder().apply {
            append(TextManager.TextLookup.getText(StringKey.LOGIN_QUICK_GUIDE))
            setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    startFragment( QuickGuideFragment() )
                }

                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.color = mContext.colorOf(1)
                    ds.isUnderlineText = true
                }
            }, 0, length , 0)
        }.let {
            quickGuideView.movementMethod = LinkMovementMethod.getInstance()
            quickGuideView.setText(it, TextView.BufferType.SPANNABLE)
        }

    }

    override fun setupListeners() {
        // Registration happens in a separate activity; a successful registration comes back as an
        // EventMsg handled in dealEventMsg.
        registerView onClick {
            startActivity(Intent(mContext, RegisterActivity::class.java))
        }
        retrieveView onClick {
            // Whatever is in the account field, even if empty, goes to the retrieve screen under
            // the key "account".
            val account = accountInput.text.toString()
            val bundle = Bundle().also {
                it.putString("account", account)
            }
            startActivity(
                    QMUIFragmentActivity.intentOf(
                            mContext,
                            RetrieveActivity::class.java,
                            RetrieveFragment::class.java,
                            bundle
                    )
            )
        }
        countryLayout onClick {
            // The keyboard is hidden before the country list opens. The chosen area code comes
            // back as an AreaCodeEffect, which onAttach turns into an onResume refresh.
            BaseFragment.hideKeyboard(accountInput)
            val bundle = Bundle().apply {
                putInt("launcher_type", 1)
            }
            val fragment = CountryListFragment()
            fragment.arguments = bundle
            startFragment( fragment )
        }
        loginButton onClick {
            val account = accountInput.text.toString()
            val password = passwordInput.text.toString()
            val check = policyCheckBox.isChecked
            // Without agreement the login is refused. The toast shows only while the app has at
            // least one activity and the message is not empty, and any earlier toast is cancelled
            // first so repeated taps do not queue up.
            if (!check) {
                val message = TextManager.TextLookup.getText(StringKey.LOGIN_AGREE_AGREEMENT)
                if (HomgarApp.getInstance().activityCount > 0 && message.isNotEmpty()) {
                    ToastHolder.toast?.cancel()
                    ToastHolder.toast = Toast.makeText(HomgarApp.getContext(), message, Toast.LENGTH_LONG)
                    ToastHolder.toast?.setGravity(Gravity.CENTER, 0, 0)
                    ToastHolder.toast?.show()
                }
            } else if (account == "adminconfig@gardenly.example" && password == "<ADMIN_CONFIG_PASSWORD>"
                    && Business.country.domainAbbreviation == "CN") {
                // hidden entry to the app configuration page
                startFragment( AppConfigFragment() )
            } else {
                val loginAccount = accountInput.text.toString()
                val loginPassword = passwordInput.text.toString()
                // Only a CN country sets loginIso to "CN"; every other country is sent as "US".
                if (Business.country.domainAbbreviation == "CN") {
                    Business.loginIso = "CN"
                } else {
                    Business.loginIso = "US"
                }
                val client = ServiceGenerator.createHomgarService()
                // Loading is shown before the password check, so the failure branch has to hide it
                // again.
                presenter.view?.showLoading()
                // The password must be 6 to 20 characters. Example: 5 characters is rejected with
                // the length message, 6 and 20 are sent, and 21 is rejected. On rejection
                // disposable is set to null, otherwise to the login subscription.
                disposable = if (loginPassword.isEmpty() || loginPassword.length < 6 || loginPassword.length > 20) {
                    presenter.view?.hideLoading()
                    presenter.view?.showMessage(TextManager.TextLookup.getText(StringKey.REGISTER_PASSWORD_ERROR_LENGTH))
                    null
                } else {
                    val obj = JSONObject()
                    // An account that Patterns.PHONE matches is sent as phone plus the last area
                    // code; any other text goes under the email key.
                    if (Patterns.PHONE.matcher(loginAccount).matches()) {
                        obj.put("areaCode", Business.lastAreaCode)
                        obj.put("phone", loginAccount)
                    } else {
                        obj.put("email", loginAccount)
                    }
                    obj.put("password", encryptPassword(loginPassword))
                    obj.put("pushId", Business.pushId)
                    obj.put("deviceType", 1)
                    obj.put("deviceModel", Build.MODEL)
                    obj.put("language", Business.language)
                    obj.put("isoCode", Business.country.domainAbbreviation)
                    obj.put("deviceId", Business.deviceId)
                    obj.put("appCode", "1")
                    obj.put("appVersion", "1.21.1072")
                    // This key joins Business.SHARE_AREA and Business.SHARE_TARGET; when the
                    // stored value is empty the agreever field is left out of the request.
                    val agreeVer: String by LongPreference("${Business.SHARE_AREA}_${Business.SHARE_TARGET}agree_ver", "")
                    if (agreeVer.isNotEmpty()) {
                        obj.put("agreever", agreeVer)
                    }
                    val body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), obj.toString())
                    // the password stays out of the log
                    val logObject = JSONObject(obj.toString())
                    logObject.remove("password")
                    LoggerHolder.log(presenter.TAG, logObject.toString())
                    // The subscription is bound through the view's bindAutoDispose, and
                    // presenter.view!! throws if onResume has not yet set the view. Success goes
                    // to presenter.onLoginResult together with the account text, errors go to
                    // onLoginFailed.
                    client.login(body).configuration()
                            .`as`(presenter.view!!.bindAutoDispose())
                            .subscribe({ presenter.onLoginResult(it, loginAccount) }, { presenter.onLoginFailed(it) })
                }
            }
        }
        // Every toggle is written to the preference at once, not only when login is pressed.
        policyCheckBox.setOnCheckedChangeListener { _, isChecked ->
            hasCheck = isChecked
        }
        showPasswordButton?.onClick {
            // PasswordTransformationMethod masks the text, while HideReturnsTransformationMethod
            // shows it plainly. The selection is moved to the end each time so the cursor stays
            // after the last character once the transformation changes.
            if (passwordVisible) {
                passwordInput.transformationMethod = PasswordTransformationMethod.getInstance()
                passwordInput.setSelection(passwordInput.text.length)
                showPasswordButton.setImageResource(R.mipmap.btn_show_disable)
                passwordVisible = false
            } else {
                passwordInput.transformationMethod = HideReturnsTransformationMethod.getInstance()
                passwordInput.setSelection(passwordInput.text.length)
                showPasswordButton.setImageResource(R.mipmap.btn_show_enable)
                passwordVisible = true
            }
        }
        accountInput.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            // Applies the same rule as computeLoginEnabled from the account side, with the
            // password read from its field. With accountType 0, a Patterns.PHONE match also needs
            // exactly 11 characters, and an email match is accepted at any length. In both types
            // the password needs more than 5 characters.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                val enable = if (s.isEmpty()) {
                    false
                } else {
                    if (accountType == 0) {
                        if (Patterns.PHONE.matcher(s).matches() && s.length == 11) {
                            passwordInput.text.length > 5
                        } else if (Patterns.EMAIL_ADDRESS.matcher(s).matches()) {
                            passwordInput.text.length > 5
                        } else {
                            false
                        }
                    } else {
                        if (Patterns.EMAIL_ADDRESS.matcher(s).matches()) {
                            passwordInput.text.length > 5
                        } else {
                            false
                        }
                    }
                }
                loginButton.isEnabled = enable
                // INVISIBLE instead of GONE keeps the button's space, so the field does not shift
                // when the clear button appears.
                clearAccountButton.visibility = if (s.isEmpty()) View.INVISIBLE else View.VISIBLE
            }
        })

        passwordInput.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            // Mirror of the account watcher: s is the password and the account is read from its
            // field, so an edit in either field re-checks both.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                val enable = if (s.isEmpty()) {
                   false
                } else {
                    if (accountType == 0) {
                        if (Patterns.PHONE.matcher(accountInput.text).matches() && accountInput.text.length == 11) {
                            s.length > 5
                        } else if (Patterns.EMAIL_ADDRESS.matcher(accountInput.text).matches()) {
                            s.length > 5
                        } else {
                            false
                        }
                    } else {
                        if (Patterns.EMAIL_ADDRESS.matcher(accountInput.text).matches()) {
                            s.length > 5
                        } else {
                            false
                        }
                    }
                }
                loginButton.isEnabled = enable
                clearPasswordButton.visibility = if (s.isEmpty()) View.INVISIBLE else View.VISIBLE
            }
        })
        // Focus state drives the highlight: account focus passes 1 and password focus passes 2 to
        // setIconSelected.
        accountInput.setOnFocusChangeListener { _, hasFocus -> setIconSelected(1, hasFocus) }
        passwordInput.setOnFocusChangeListener { _, hasFocus -> setIconSelected(2, hasFocus) }

        // Clearing sets off the text watcher, which then hides this button and disables login.
        clearAccountButton onClick {
            accountInput.text.clear()
        }
        clearPasswordButton onClick {
            passwordInput.text.clear()
        }
    }

    /**
     * The effect handler is registered when the fragment attaches, so an area code picked on the
     * country list reaches this screen.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        registerEffect(this, object : QMUIFragmentEffectHandler<AreaCodeEffect>() {
            override fun handleEffect(effect: AreaCodeEffect) {
                // findActivity returns null once the fragment has no host, and then the effect is
                // dropped. Otherwise onResume is run again on the UI thread to refresh the country
                // label, account type and hint.
                val activity = findActivity(this@LoginFragment)
                if (activity != null) {
                    activity.runOnUiThread {
                        onResume()
                    }
                }
            }

            override fun shouldHandleEffect(effect: AreaCodeEffect): Boolean {
                // Effects whose area code is null or empty are ignored.
                return !effect.areaCode.isNullOrEmpty()
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // Setting the view here re-links the presenter each time the screen resumes; login
        // callbacks and the presenter.view!! calls depend on it.
        presenter.view = this
        var currentCountry: Country?
        if (Business.language == "zh-CN") {
            // The first argument to findCountry is 1 for zh-CN, 2 for de and 0 for any other
            // language, combined with Business.isoCode.
            currentCountry = CountryRepository.findCountry(1, Business.isoCode)
        } else if (Business.language == "de") {
            currentCountry = CountryRepository.findCountry(2, Business.isoCode)
        } else {
            currentCountry = CountryRepository.findCountry(0, Business.isoCode)
        }

        // When no country is found, or its area name is empty, the label falls back to
        // Business.country. Either way it reads as the area name, a space, then + and the code.
        if (currentCountry != null && currentCountry.areaName.isNotEmpty()) {
            countryView.text = "${currentCountry.areaName} +${currentCountry.code}"
        } else{
            countryView.text = "${Business.country.areaName} +${Business.country.code}"
        }
        accountType = if (Business.lastAreaCode == "86") 0 else 1
        if (accountType == 0) {
            accountInput.hint = TextManager.TextLookup.getText(StringKey.LOGIN_ACCOUNT)
            if (Business.lastAccount.isNotEmpty()) {
                // The saved account is filled in only while the field is empty, so text the user
                // typed survives a resume. Filling it also clears the password and highlights the
                // account icon.
                if (accountInput.text.isEmpty()) {
                    if (accountInput.text.toString() != Business.lastAccount) {
                        accountInput.setText(Business.lastAccount)
                        accountInput.setSelection(accountInput.text.length)
                        passwordInput.text.clear()
                        setIconSelected(1, true)
                    }
                }
            }
        } else {
            //IMPORTANT: OTHER COUNTRIES ONLY MAIL
            accountInput.hint = TextManager.TextLookup.getText(StringKey.REGISTER_EMAIL)
            if (Business.lastAccount.isNotEmpty()) {
                // For accountType 1 the saved account is filled in only if it is an email, so a
                // saved phone number is not offered where only email is allowed.
                if (Patterns.EMAIL_ADDRESS.matcher(Business.lastAccount).matches()) {
                    if (accountInput.text.isEmpty()) {
                        if (accountInput.text.toString() != Business.lastAccount) {
                            accountInput.setText(Business.lastAccount)
                            accountInput.setSelection(accountInput.text.length)
                            passwordInput.text.clear()
                            setIconSelected(1, true)
                        }
                    }
                }
            }
        }
        // Recomputed here because setText and a change of accountType can change the answer
        // without the user typing.
        loginButton.isEnabled = computeLoginEnabled()
        // Each resume starts the quick guide while Business.firstTimeOpen is true.
        if (Business.firstTimeOpen) {
            startFragment( QuickGuideFragment() )
        }
    }

    /**
     * Returns true only when both fields are non-empty, the account matches what the current
     * accountType allows, and the password has at least 6 characters. Example: accountType 1 with
     * a valid email and a 5-character password gives false, and a sixth character makes it true.
     */
    private fun computeLoginEnabled(): Boolean {
        return if (accountInput.text.isEmpty() || passwordInput.text.isEmpty()) {
            false
        } else {
            if (accountType == 0) {
                if (Patterns.PHONE.matcher(accountInput.text).matches() && accountInput.text.length == 11) {
                    passwordInput.text.length > 5
                } else if (Patterns.EMAIL_ADDRESS.matcher(accountInput.text).matches()) {
                    passwordInput.text.length > 5
                } else {
                    false
                }
            } else {
                Patterns.EMAIL_ADDRESS.matcher(accountInput.text).matches() && passwordInput.text.length > 5
            }
        }
    }


    /**
     * Type 1 sets accountIcon and passwordLine, type 2 sets passwordIcon and policyLine, and any
     * other value changes nothing.
     */
    fun setIconSelected(type: Int , selected: Boolean) {
        if (type == 1) {
            accountIcon.isSelected = selected
            passwordLine.isSelected = selected
        } else if (type == 2) {
            passwordIcon.isSelected = selected
            policyLine.isSelected = selected
        }
    }


    override fun onLoginSuccess() {
        navigateToMain(true)
    }

    override fun onLoginDone() {
        navigateToMain(true)
    }

    /**
     * True opens MainActivity directly; false opens it hosting CreateHomeFragment. In both cases
     * the host activity is then finished, so Back does not return to this screen.
     */
    fun navigateToMain(withHomeId: Boolean) {
        if (withHomeId) {
            startActivity(Intent(mContext, MainActivity::class.java))
        } else {
            startActivity(
                QMUIFragmentActivity.intentOf(mContext, MainActivity::class.java, CreateHomeFragment::class.java, null)
            )
        }
        findActivity(this)?.finish()
    }

    override fun onHomeReady(home: Home) {
        val mIDs = home.mIDs
        // With no module ids, no device request is made: loading is hidden, the home is refreshed
        // under Business.mHome's HID (empty string if there is none), and login completes at once.
        // Otherwise the ids go to getDevices with the session token and the presenter handles the
        // result.
        disposable = if (mIDs == null || mIDs.isEmpty()) {
            presenter.view?.hideLoading()
            val hid = Business.mHome?.HID ?: ""
            CountryRepository.refreshHome(hid, null)
            Business.setSubInfo()
            presenter.view?.onLoginSuccess()
            null
        } else {
            val client = ServiceGenerator.createHomgarService(Business.mToken)
            val request = MIDsRequest(mIDs)
            val body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), Gson().toJson(request))
            client.getDevices(body).configuration()
                    .`as`(presenter.view!!.bindAutoDispose())
                    .subscribe({ presenter.onDevicesLoaded(it) }, { presenter.onDevicesFailed(it) })
        }
    }

    /**
     * Uses the token-authorized client; the list arrives at presenter.onHomeListResult.
     */
    override fun loadHomeList() {
        disposable = ServiceGenerator.createHomgarService(Business.mToken).getHomeList().configuration()
                .`as`(presenter.view!!.bindAutoDispose())
                .subscribe({ presenter.onHomeListResult(it) }, { presenter.onHomeListFailed(it) })
    }

    @Throws(JSONException::class)
    override fun onHomeListLoaded(homeList: ArrayList<Home>) {
        // Same preference key as in loadCurrentHome, built from SHARE_TARGET and UID, so the home
        // picked here is the one loadCurrentHome then reads. A stored id that is still in the list
        // is kept; otherwise the first home's HID is stored, and an empty list stores "". Example:
        // stored h2 with list [h1, h3] becomes h1.
        var currentHomeId: String by LongPreference("${Business.SHARE_TARGET}-current_home_${Business.UID}", "")
        LoggerHolder.log(TAG, "currentHomeId :${currentHomeId}")
        if (homeList.size != 0) {
            var contains = false
            for (home in homeList) {
                if (home.HID == currentHomeId) {
                    contains = true
                    break
                }
            }
            if (!contains) {
                val homeId = homeList[0].HID
                currentHomeId = homeId
            }
        } else {
            currentHomeId = ""
        }
        // The stored model version is sent as modelVer and also handed to
        // presenter.onDeviceModelsLoaded along with the response. This client is created without
        // the token argument.
        val deviceModelVer: String by LongPreference("${Business.SHARE_TARGET}_device_model_ver", "")
        val obj = JSONObject()
        obj.put("appCode", "1")
        obj.put("modelVer", deviceModelVer)
        LoggerHolder.log(presenter.TAG, "getAppDeviceModels json:$obj")
        val body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), obj.toString())
        val client = ServiceGenerator.createHomgarService()
        client.getDeviceModel(body).configuration()
                .`as`(presenter.view!!.bindAutoDispose())
                .subscribe({ presenter.onDeviceModelsLoaded(it, deviceModelVer) }, { presenter.onDeviceModelsFailed(it) })
    }

    @Throws(JSONException::class)
    override fun loadCurrentHome() {
        val currentHomeId: String by LongPreference("${Business.SHARE_TARGET}-current_home_${Business.UID}", "")
        // An empty current home id, as stored for an empty home list, leads to the create-home
        // screen instead of a home request.
        if (currentHomeId.isNotEmpty()) {
            val home = Business.getCurrentHome(currentHomeId)
            // paramVer is set to -1 both on the cached home from Business.getCurrentHome and in
            // the request body.
            home.paramVer = -1
            val hid = currentHomeId
            val client = ServiceGenerator.createHomgarService(Business.mToken)
            val obj = JSONObject()
            obj.put("HID", hid)
            obj.put("paramVer", -1)
            val body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), obj.toString())
            client.getHome(body).configuration()
                    .`as`(presenter.view!!.bindAutoDispose())
                    .subscribe({ presenter.onHomeLoaded(it, hid) }, { presenter.onHomeFailed(it) })
        } else {
            navigateToMain(false)
        }
    }


    /**
     * EventBus calls this on the main thread, and only messages with msg "single" whose target is
     * this fragment's TAG are handled.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun dealEventMsg(msg: EventMsg) {
        if (msg.msg != "single") return
        if (msg.target != TAG) return
        when(msg.action) {
            Action.REGISTER_SUCCESS -> {
                accountInput.text.clear()
                passwordInput.text.clear()
                // A non-String data1 gives an empty account, so the field is cleared and the
                // cursor is set at its end.
                val account = msg.data1 as? String ?: ""
                accountInput.setText(account)
                accountInput.setSelection(accountInput.text.length)
            }
            else -> {}
        }
    }

}
