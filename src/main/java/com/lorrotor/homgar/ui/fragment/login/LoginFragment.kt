/*
 * Runs the sign-in screen. initView binds the widgets and builds tappable agreement and
 * quick-guide links. initData wires the click handlers and the space-stripping text watchers.
 * onResume restores the country label, login mode and last account, then recomputes whether the
 * login button is enabled. A valid login click posts a JSON body through the service client, and
 * the response is routed to presenter callbacks chosen by numeric codes. The overridden load and
 * on-methods then fetch settings, homes and devices with the stored token and end in
 * navigateToHome. Every request is bound to the view's auto-dispose lifecycle.
 */
package com.lorrotor.homgar.ui.fragment.login

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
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
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import click.ClickUtils
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.RxScheduler
import com.lorrotor.homgar.api.http.ServiceGenerator
import com.lorrotor.homgar.api.http.configuration
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.Home
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.AreaCodeEffect
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.ui.activity.MainActivity
import com.lorrotor.homgar.ui.activity.RegisterActivity
import com.lorrotor.homgar.ui.activity.RetrieveActivity
import com.lorrotor.homgar.ui.activity.WebActivity
import com.lorrotor.homgar.ui.fragment.AppConfigFragment
import com.lorrotor.homgar.ui.fragment.MainFragment
import com.lorrotor.homgar.ui.fragment.PrivacyAndAgreementFragment
import com.lorrotor.homgar.ui.fragment.QuickGuideFragment
import com.lorrotor.homgar.ui.fragment.home.CreateHomeFragment
import com.lorrotor.homgar.ui.widget.NullMenuEditText
import com.lorrotor.homgar.utils.network.NetStateUtils
import com.qmuiteam.qmui.arch.QMUIFragmentActivity
import com.qmuiteam.qmui.arch.effect.QMUIFragmentEffectHandler
import common.EventFactory
import app.dispatch2.CallbackDispatcher
import app.dispatch2.PresenterConsumer
import app.text.ErrorToastHelper
import helper.EventMsgHelper
import app.activity.ReactViewUtils
import app.addauto.listeners.AccountFocusListener
import app.device.AppSettingsPresenter
import app.device.DeviceListCallback
import app.device.DeviceModelErrorConsumer
import app.device.ErrorConsumer
import app.device.HomeListConsumer
import app.device.HomeRefreshConsumer
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject
import region.CountryHelper
import security.PasswordUtils
import app.ui.adapter2.UiTaskRunnable
import com.lorrotor.homgar.utils.ToastUtils
import theme.ThemeColors
import app.text.Logger
import util.LoginStringKey
import app.text.PreferenceDelegate
import app.text.StringResources
import util.moveCursorToEnd
import java.util.ArrayList

/**
 * Acts as the view for AppSettingsPresenter, and its load and navigation overrides issue the
 * follow-up requests after a login. It also shows errors through ErrorToastHelper.
 */
class LoginFragment : BaseMvpFragment<AppSettingsPresenter>(), ErrorToastHelper {
    /**
     * Persisted under the preference key "agree_agreement", with false as the default. initView
     * copies it into the policy checkbox, and the checkbox listener writes it back.
     */
    var hasCheck: Boolean by PreferenceDelegate("agree_agreement", false)
    /**
     * Mode 0 accepts an 11-digit phone number or an email address, and mode 1 accepts email only.
     * onResume derives it from the last area code before the button state is computed.
     */
    private var loginMode: Int = 0 // 0 手机号登录  1邮箱登录
    /**
     * Mirrors whether the password is currently shown in clear, so the eye button can toggle
     * between the two transformations.
     */
    private var passwordVisible = false

    /**
     * Public and lateinit, and assigned only in initView. Reading it before initView runs throws
     * UninitializedPropertyAccessException.
     */
    lateinit var accountInput: EditText
    private lateinit var passwordInput: NullMenuEditText
    private lateinit var registerText: TextView
    private lateinit var retrieveText: TextView
    private lateinit var loginButton: Button
    private lateinit var showPasswordButton: ImageButton
    private lateinit var clearAccountButton: ImageButton
    private lateinit var clearPasswordButton: ImageButton
    lateinit var countryText: TextView
    private lateinit var agreementText: TextView
    private lateinit var countryLayout: LinearLayout
    private lateinit var policyCheckBox: CheckBox
    private lateinit var quickGuideText: TextView

    override fun initView() {

        // A new presenter is created on each view build. onResume attaches this fragment as its
        // view, which the request chains dereference with !!.
        presenter = AppSettingsPresenter()

        val logoImage = requireView().findViewById<ImageView>(R.id.ivLogo)
        accountInput = requireView().findViewById(R.id.etAccount) as EditText
        passwordInput = requireView().findViewById(R.id.etPassword) as NullMenuEditText
        registerText = requireView().findViewById(R.id.tvRegister) as TextView
        retrieveText = requireView().findViewById(R.id.tvRetrieve) as TextView
        loginButton = requireView().findViewById(R.id.btnLogin) as Button
        showPasswordButton = requireView().findViewById(R.id.btnShow) as ImageButton
        clearAccountButton = requireView().findViewById(R.id.btnClearAccount) as ImageButton
        clearPasswordButton = requireView().findViewById(R.id.btnClearPassword) as ImageButton
        countryText = requireView().findViewById(R.id.tvCountry) as TextView
        agreementText = requireView().findViewById(R.id.tvAgreement) as TextView
        countryLayout = requireView().findViewById(R.id.llCountry) as LinearLayout
        policyCheckBox = requireView().findViewById(R.id.cbPolicy) as CheckBox
        val icon1 = requireView().findViewById<ImageView>(R.id.ivIcon1)
        val icon2 = requireView().findViewById<ImageView>(R.id.ivIcon2)
        quickGuideText = requireView().findViewById(R.id.tvQuickGuide) as TextView

        // The saved consent is restored before initData adds the change listener, so this
        // assignment is not written back to the preference.
        policyCheckBox.isChecked = hasCheck
        passwordInput.typeface = Typeface.SANS_SERIF

        accountInput.hint = StringResources.getString(LoginStringKey.LOGIN_ACCOUNT)
        passwordInput.hint = StringResources.getString(LoginStringKey.LOGIN_PASSWORD)
        registerText.text = StringResources.getString(LoginStringKey.LOGIN_REGISTER)
        retrieveText.text = StringResources.getString(LoginStringKey.LOGIN_FORGET_PWD)
        loginButton.text = StringResources.getString(LoginStringKey.LOGIN_LOGIN)

        var spanString = SpannableStringBuilder()
        val userAgreement = StringResources.getString(LoginStringKey.USER_AGREEMENT_TITLE)
        val privacy = StringResources.getString(LoginStringKey.PRIVACY_POLICY_TITLE)

        // The hint template takes two %s slots, filled with the two titles, and each title is then
        // located with indexOf. If the localized text does not contain a title, indexOf returns -1
        // and that span is skipped. indexOf matches the first occurrence, so a title that also
        // appears earlier in the hint text gets its link at that earlier position.
        val findString = String.format(StringResources.getString(LoginStringKey.LOGIN_POLICY_HINT), userAgreement, privacy)
        spanString.append(findString)
        val startIndex = findString.indexOf(userAgreement)
        val endIndex = findString.indexOf(privacy)
        if (startIndex > -1) {
            spanString.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    val bundle = Bundle()
                    // The user-agreement span passes type 1 to PrivacyAndAgreementFragment, and
                    // the privacy span passes type 0.
                    bundle.putInt("type", 1)
                    startActivity(QMUIFragmentActivity.intentOf(appContext, WebActivity::class.java, PrivacyAndAgreementFragment::class.java, bundle))
                }

                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    // The link color comes from the theme palette at index 1. The privacy link
                    // below uses the same color.
                    ds.color = ThemeColors.getColor(appContext, 1)
                    // The two string literals differ, so the comparison is always false and the
                    // link is drawn without an underline.
                    ds.isUnderlineText = "AppBrand" == "PartnerBrand"
                }
            }, startIndex, startIndex + userAgreement.length, 0)
        }
        if (endIndex > -1) {
            spanString.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    val bundle = Bundle()
                    // Type 0 is sent for the privacy-policy span, so both links share one
                    // destination fragment and differ only in this argument.
                    bundle.putInt("type", 0)
                    startActivity(QMUIFragmentActivity.intentOf(appContext, WebActivity::class.java, PrivacyAndAgreementFragment::class.java, bundle))
                }

                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.color = ThemeColors.getColor(appContext, 1)
                    ds.isUnderlineText = "AppBrand" == "PartnerBrand"
                }
            }, endIndex, endIndex + privacy.length, 0)
        }
        // A ClickableSpan only receives taps when the TextView has LinkMovementMethod. Without
        // this line both links would be inert.
        agreementText.movementMethod = LinkMovementMethod.getInstance()
        agreementText.setText(spanString, TextView.BufferType.SPANNABLE)

        //第二个角标点击事件
        spanString = SpannableStringBuilder()
        // The builder is reused for a fresh string, and one span covers its whole length, so any
        // tap on the label opens the quick guide.
        spanString.append(StringResources.getString(LoginStringKey.LOGIN_QUICK_GUIDE))
        spanString.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                startFragment(QuickGuideFragment())
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                // Unlike the agreement links, this color comes from a fixed color resource and not
                // from ThemeColors.
                ds.color = appContext.resources.getColor(R.color.color_17181a)
                ds.isUnderlineText = "AppBrand" == "PartnerBrand"
            }
        }, 0, spanString.length, 0)
        quickGuideText.movementMethod = LinkMovementMethod.getInstance()
        quickGuideText.setText(spanString, TextView.BufferType.SPANNABLE)
    }

    override fun initData() {
        // Registration opens as its own activity, not as a fragment on this stack.
        ClickUtils.onClick(registerText) {
            startActivity(Intent(appContext, RegisterActivity::class.java))
        }
        ClickUtils.onClick(retrieveText) {
            // Whatever is currently typed in the account field is passed on, so the retrieve
            // screen can start with it filled in.
            val account = accountInput.text.toString()
            val bundle = Bundle()
            bundle.putString("account", account)
            startActivity(QMUIFragmentActivity.intentOf(appContext, RetrieveActivity::class.java, RetrieveFragment::class.java, bundle))
        }
        ClickUtils.onClick(countryLayout) {
            // The keyboard is hidden before pushing the country list, which is opened with
            // launcher_type 1.
            hideKeyboard(accountInput)
            val bundle = Bundle()
            bundle.putInt("launcher_type", 1)
            var fragment = CountryListFragment()
            fragment.arguments = bundle
            startFragment(fragment)
        }
        ClickUtils.onClick(loginButton) {
            val accountV = accountInput.text.toString()
            val passwordV = passwordInput.text.toString()
            // Consent is checked first, so nothing else is validated until the policy box is
            // ticked.
            if (!policyCheckBox.isChecked) {
                ToastUtils.showText(StringResources, LoginStringKey.LOGIN_AGREE_AGREEMENT)
            } else if (accountV == "adminconfig@mail.example" && passwordV == "ADMIN_CONFIG_PASSWORD" && Business.country.domainAbbreviation == "CN") {
                // Hidden entry to the app configuration page
                startFragment(AppConfigFragment())
            } else {
                val presenter = requirePresenter()
                // Only two values are ever stored: "CN" when the selected country is CN, and "US"
                // for every other country.
                if (Business.country.domainAbbreviation == "CN") {
                    Business.loginIso = "CN"
                } else {
                    Business.loginIso = "US"
                }
                val client = ServiceGenerator.createHomgarService()
                // Loading is shown before validation. The rejection branch below must hide it
                // again, or the spinner would stay up.
                presenter.view?.showLoading()
                // The password must be 6 to 20 characters inclusive. For example, 5 characters are
                // rejected, 20 are sent, and 21 are rejected. On rejection, disposable is set to
                // null and no request is made.
                disposable = if (passwordV.isEmpty() || passwordV.length < 6 || passwordV.length > 20) {
                    presenter.view?.hideLoading()
                    presenter.view?.showErrorMsg(StringResources.getString(LoginStringKey.REGISTER_PASSWORD_ERROR_LENGTH))
                    null
                } else {
                    // The request body carries the area code, the raw account text, the encoded
                    // password, push and device identifiers, the SDK level, the language and the
                    // ISO code. deviceType is fixed at 1.
                    val jsonObject = JSONObject()
                    jsonObject.put("areaCode", Business.lastAreaCode)
                    jsonObject.put("phoneOrEmail", accountV)
                    // The password is sent only in the form produced by PasswordUtils.encode,
                    // never as typed.
                    jsonObject.put("password", PasswordUtils.encode(passwordV))
                    jsonObject.put("pushId", Business.pushId)
                    jsonObject.put("deviceType", 1)
                    jsonObject.put("deviceModel", Build.MODEL)
                    jsonObject.put("language", Business.language)
                    jsonObject.put("isocode", Business.country.domainAbbreviation)
                    jsonObject.put("deviceId", Business.deviceId)
                    jsonObject.put("osVersion", Build.VERSION.SDK_INT)
                    // The agreement version is read from a key built from SHARE_AREA, "_" and
                    // SHARE_TARGET followed by "agree_ver". It is added to the body only when it
                    // is not empty.
                    val agreeVer by PreferenceDelegate(Business.SHARE_AREA + "_" + Business.SHARE_TARGET + "agree_ver", "")
                    if (agreeVer.isNotEmpty()) {
                        jsonObject.put("agreementVer", agreeVer)
                    }
                    val body = jsonObject.toString().toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())
                    // The logged copy leaves out the password
                    val logObject = JSONObject(jsonObject.toString())
                    logObject.remove("password")
                    // The log line is taken from a copy, so removing the password there leaves the
                    // outgoing body intact.
                    Logger.debug(presenter.tag, logObject.toString())
                    // A successful response goes to CallbackDispatcher with code 7 and the typed
                    // account, and failures go to ErrorConsumer with code 0. presenter.view!!
                    // depends on onResume having attached this fragment.
                    client.login(body).configuration()
                        .`as`(presenter.view!!.bindAutoDispose())
                        .subscribe(CallbackDispatcher(presenter, 7, accountV), ErrorConsumer(presenter, 0))
                }
            }
        }
        // Every toggle is persisted at once, so consent survives restarts without a login.
        policyCheckBox.setOnCheckedChangeListener { _, isChecked -> hasCheck = isChecked }
        ClickUtils.onClick(showPasswordButton) {
            // Swapping the transformation method resets the caret, so it is moved back to the end.
            // The eye icon is updated to match the new state.
            if (passwordVisible) {
                passwordInput.transformationMethod = PasswordTransformationMethod.getInstance()
                passwordInput.moveCursorToEnd()
                showPasswordButton.setImageResource(R.mipmap.btn_show_disable)
                passwordVisible = false
            } else {
                passwordInput.transformationMethod = HideReturnsTransformationMethod.getInstance()
                passwordInput.moveCursorToEnd()
                showPasswordButton.setImageResource(R.mipmap.btn_show_enable)
                passwordVisible = true
            }
        }
        accountInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(editable: Editable) {
                // All spaces are removed from the account text. Each delete re-enters this
                // watcher, and the loop stops once indexOf returns -1; for example, "a b c"
                // becomes "abc".
                var spaceCount: Int = editable.indexOf(' ')
                while (0 <= spaceCount) {
                    editable.delete(spaceCount, spaceCount + 1)
                    spaceCount = editable.indexOf(' ')
                }
                // The button is enabled only when the account is non-empty and the password has
                // more than 5 characters. In mode 0 the account must also match PHONE with exactly
                // 11 characters, or be an email address. In mode 1 it must be an email address.
                // For example, a 10-digit number in mode 0 disables the button.
                loginButton.isEnabled = if (editable.length == 0) {
                    false
                } else if (this@LoginFragment.loginMode == 0) {
                    // && binds tighter than ||, so this reads as (phone AND length 11) OR email.
                    if (Patterns.PHONE.matcher(editable).matches() && editable.length == 11 || Patterns.EMAIL_ADDRESS.matcher(editable).matches()) {
                        this@LoginFragment.passwordInput.text!!.length > 5
                    } else {
                        false
                    }
                } else if (!Patterns.EMAIL_ADDRESS.matcher(editable).matches()) {
                    false
                } else {
                    this@LoginFragment.passwordInput.text!!.length > 5
                }
                // The clear button is hidden but keeps its space when the field is empty, so the
                // layout does not shift.
                clearAccountButton.visibility = if (editable.length == 0) View.INVISIBLE else View.VISIBLE
            }
        })
        passwordInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(editable: Editable) {
                // Spaces are stripped from the password the same way as from the account. A typed
                // space disappears immediately.
                var spaceCount: Int = editable.indexOf(' ')
                while (0 <= spaceCount) {
                    editable.delete(spaceCount, spaceCount + 1)
                    spaceCount = editable.indexOf(' ')
                }
                // This repeats the account watcher's rules with the roles swapped, so the button
                // reacts to whichever field changes. These rules and the block in onResume must be
                // kept identical.
                loginButton.isEnabled = if (editable.length == 0) {
                    false
                } else if (this@LoginFragment.loginMode == 0) {
                    if (Patterns.PHONE.matcher(accountInput.text).matches() && accountInput.text.length == 11 || Patterns.EMAIL_ADDRESS.matcher(accountInput.text).matches()) {
                        editable.length > 5
                    } else {
                        false
                    }
                } else if (!Patterns.EMAIL_ADDRESS.matcher(accountInput.text).matches() || editable.length <= 5) {
                    false
                } else {
                    true
                }
                clearPasswordButton.visibility = if (editable.length == 0) View.INVISIBLE else View.VISIBLE
            }
        })
        accountInput.onFocusChangeListener = AccountFocusListener(this, 1)
        passwordInput.onFocusChangeListener = AccountFocusListener(this, 1)
        // Clearing a field runs its watcher, which disables the login button and hides the clear
        // button.
        ClickUtils.onClick(clearAccountButton) { accountInput.text.clear() }
        ClickUtils.onClick(clearPasswordButton) { passwordInput.text!!.clear() }
    }

    /**
     * EventBus delivers this on the main thread, which is required because the handler edits
     * views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun dealEventMsg(eventMsg: EventMsg) {
        // Events other than type "msg"/"single" are ignored.
        if (!EventMsgHelper.isType(eventMsg, "msg", "single")) {
            return
        }

        // A successful registration aimed at this fragment's TAG replaces both fields. The account
        // is taken from data1, falling back to empty when data1 is not a String. The caret is
        // placed at the end.
        if (eventMsg.target == TAG && eventMsg.action == Action.REGISTER_SUCCESS) {
            this.accountInput.text.clear()
            this.passwordInput.text!!.clear()
            val account: String = eventMsg.data1 as? String ?: ""
            accountInput.setText(account)
            accountInput.setSelection(accountInput.text.length)
        }
    }

    override fun onResume() {
        super.onResume()

        // The view is reattached on every resume, because the request chains use presenter.view!!.
        requirePresenter().view = this

        val isoCode = Business.isoCode
        // When no country matches the stored ISO code, or its area name is empty, the label falls
        // back to Business.country. It is formatted as the area name followed by " +" and the
        // dialing code.
        val country = CountryHelper.getCountryByIsoCode(isoCode)
        if (country != null && country.areaName.isNotEmpty()) {
            countryText.text = country.areaName + " +" + country.code
        } else {
            countryText.text = Business.country.areaName + " +" + Business.country.code
        }
        // Any last area code other than "86" switches to email-only mode.
        loginMode = if (Business.lastAreaCode != "86") 1 else 0
        if (loginMode == 0) {
            accountInput.hint = StringResources.getString(LoginStringKey.LOGIN_ACCOUNT)
            // The last account is filled in only when the field is empty, so text the user typed
            // is never overwritten. The password is cleared whenever the account is filled in this
            // way.
            if (Business.lastAccount.isNotEmpty() && accountInput.text.length == 0 && accountInput.text.toString() != Business.lastAccount) {
                accountInput.setText(Business.lastAccount)
                accountInput.setSelection(accountInput.text.length)
                passwordInput.text!!.clear()
            }
        } else {
            accountInput.hint = StringResources.getString(LoginStringKey.REGISTER_EMAIL)
            // In email mode the last account is restored only if it looks like an email address. A
            // stored phone number is not put into the field.
            if (Business.lastAccount.isNotEmpty() && Patterns.EMAIL_ADDRESS.matcher(Business.lastAccount).matches() && accountInput.text.length == 0 && accountInput.text.toString() != Business.lastAccount) {
                accountInput.setText(Business.lastAccount)
                accountInput.setSelection(accountInput.text.length)
                passwordInput.text!!.clear()
            }
        }

        // The button state is recomputed here, because resume can change loginMode without any
        // text edit. An empty password also disables the button.
        loginButton.isEnabled = if (accountInput.text.length == 0) {
            false
        } else if (passwordInput.text!!.length == 0) {
            false
        } else if (this.loginMode == 0) {
            if (Patterns.PHONE.matcher(accountInput.text).matches() && accountInput.text.length == 11 || Patterns.EMAIL_ADDRESS.matcher(accountInput.text).matches()) {
                passwordInput.text!!.length > 5
            } else {
                false
            }
        } else if (!Patterns.EMAIL_ADDRESS.matcher(accountInput.text).matches()) {
            false
        } else {
            passwordInput.text!!.length > 5
        }

        // The quick guide is pushed on every resume while firstTimeOpen is true.
        if (Business.firstTimeOpen) {
            startFragment(QuickGuideFragment())
        }
    }

    /**
     * Fetches the dictionary without a token. The result goes to PresenterConsumer with code 25,
     * and errors go to ErrorConsumer with code 1.
     */
    override fun loadCurrency() {
        val presenter = requirePresenter()
        Logger.debug(presenter.tag, "getCurrency")
        ServiceGenerator.createHomgarService().getDict().configuration()
            .`as`(presenter.view!!.bindAutoDispose())
            .subscribe(PresenterConsumer(presenter, 25), ErrorConsumer(presenter, 1))
    }

    override fun loadHomeList() {
        val presenter = requirePresenter()
        // The home list is requested with the session token. Success goes to HomeListConsumer with
        // code 0, and errors go to DeviceListCallback with code 0.
        disposable = ServiceGenerator.createHomgarService(Business.mToken).getHomeList().configuration()
            .`as`(presenter.view!!.bindAutoDispose())
            .subscribe(HomeListConsumer(presenter, 0), DeviceListCallback(presenter, 0))
        // The LOG_NOTICE event is posted right after subscribing, without waiting for the home
        // list to arrive.
        val eventMsg = EventFactory.create("multi")
        EventMsgHelper.sendWithAction(eventMsg, Action.LOG_NOTICE, eventMsg)
    }

    override fun loadDevices(home: Home) {
        val presenter = requirePresenter()
        val client = ServiceGenerator.createHomgarService(Business.mToken)
        // The home id is read from Business.mHome, and is an empty string when no home is set.
        // Success and error are both handled by DeviceListCallback, with codes 2 and 1.
        val hid = Business.mHome?.hid ?: ""
        disposable = client.getDevicesByHid(hid).configuration()
            .`as`(presenter.view!!.bindAutoDispose())
            .subscribe(DeviceListCallback(presenter, 2), DeviceListCallback(presenter, 1))
    }

    override fun onHomeListLoaded(homeList: ArrayList<Home>) {

        // This local is delegated to a preference keyed by target and UID, so each assignment is
        // saved. A stored id that is still in the list is kept. Otherwise the first home's id is
        // saved, or "" when the list is empty. For example, a stored "h2" with homes [h1, h3]
        // becomes "h1".
        var currentHomeId by PreferenceDelegate(Business.SHARE_TARGET + "-current_home_" + Business.UID, "")
        Logger.debug(TAG, "currentHomeId :" + currentHomeId)
        if (homeList.size != 0) {
            val newCurHome: Home? = homeList.find { it.hid == currentHomeId }
            if (newCurHome == null) {
                currentHomeId = homeList[0].hid
            }
        } else {
            currentHomeId = ""
        }

        val presenter = requirePresenter()
        // The delegate object itself is passed to CallbackDispatcher with code 9, so that handler
        // can store a new version. An empty stored version is sent as null. This chain uses the
        // local I/O scheduler and not configuration().
        val deviceModelVerPref = PreferenceDelegate(Business.SHARE_TARGET + "_device_model_ver_2_1", "")
        val deviceModelVer by deviceModelVerPref
        val client = ServiceGenerator.createHomgarService()
        client.getDeviceModelJson(deviceModelVer.ifEmpty { null })
            .compose(RxScheduler.Obs_local_io_main())
            .`as`(presenter.view!!.bindAutoDispose())
            .subscribe(CallbackDispatcher(presenter, 9, deviceModelVerPref), DeviceModelErrorConsumer(presenter, 0))
    }

    /**
     * Skipping and continuing both lead to the main screen.
     */
    override fun onSkipToHome() {
        navigateToHome(true)
    }

    override fun onContinueToHome() {
        navigateToHome(true)
    }

    override fun loadCurrentHome() {
        // Read-only here. An empty id means no current home, which leads to the create-home
        // screen.
        val currentHomeId by PreferenceDelegate(Business.SHARE_TARGET + "-current_home_" + Business.UID, "")
        if (currentHomeId.isNotEmpty()) {
            // The cached home version is set to -1 before the refresh. HomeRefreshConsumer then
            // receives the same hid, and errors go to HomeListConsumer with code 2.
            Business.getCurrentHome(currentHomeId).homeVersion = -1L
            val presenter = requirePresenter()
            val hid = currentHomeId
            ServiceGenerator.createHomgarService(Business.mToken).getHome(hid).configuration()
                .`as`(presenter.view!!.bindAutoDispose())
                .subscribe(HomeRefreshConsumer(presenter, hid), HomeListConsumer(presenter, 2))
        } else {
            navigateToHome(false)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Registered in onAttach, so area-code effects reach this fragment before its view exists.
        // Only effects with a non-empty area code are handled, and each one runs UiTaskRunnable
        // code 4 on the host activity's UI thread. If no host activity is found, the effect is
        // ignored.
        registerEffect(this, object : QMUIFragmentEffectHandler<AreaCodeEffect>() {
            override fun handleEffect(effect: AreaCodeEffect) {
                val mainActivity: Activity? = ReactViewUtils.getHomGarActivity(this@LoginFragment)
                mainActivity?.runOnUiThread(UiTaskRunnable(this@LoginFragment, 4))
            }

            override fun shouldHandleEffect(effect: AreaCodeEffect): Boolean {
                // A null area code makes the safe call yield null, and null == true is false, so
                // such effects are dropped.
                return effect.areaCode?.isNotEmpty() == true
            }
        })
    }

    override fun getLayoutId2(): Int {
        return R.layout.fragment_login
    }

    /**
     * The network type name is recorded first. Passing true opens MainFragment and false opens
     * CreateHomeFragment, both inside MainActivity.
     */
    fun navigateToHome(fromLogin: Boolean) {
        Business.networkState = NetStateUtils.getAPNType(appContext).name
        if (fromLogin) {
            startActivity(QMUIFragmentActivity.intentOf(appContext, MainActivity::class.java, MainFragment::class.java, null))
        } else {
            startActivity(QMUIFragmentActivity.intentOf(appContext, MainActivity::class.java, CreateHomeFragment::class.java, null))
        }
        // Finishing the host activity removes the login screen, so Back from the home screen does
        // not return to it.
        ReactViewUtils.getHomGarActivity(this)?.finish()
    }
}
