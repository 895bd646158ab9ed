/*
 * Runs the screen where the user enters a verification code to bind or change a phone number or
 * email address on the current user. onCreate reads the account, bind type, signature and change
 * flag from the arguments, and initView uses them to fill the hint text and start a 60-second
 * resend countdown. CountdownThread posts ticks to MessageHandler on the main thread, and the two
 * share the volatile isCounting flag and the countdownThread reference. When the code input is
 * complete, a JSON body goes to the SMS or email verify endpoint. On success, onCodeVerified
 * updates and saves Business.mUser, then returns to AccountSettingsFragment.
 */
package com.lorrotor.homgar.ui.fragment.account

import android.annotation.SuppressLint
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.os.SystemClock
import android.util.Patterns
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import app.data.store.LocalDataStore
import app.device.VerifyCodePresenter
import app.device.mvp.BindVerifyCodeView
import app.capture.EventQuery
import text.StringKey
import app.text.TextManager
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.ServiceGenerator
import com.lorrotor.homgar.api.http.configuration
import com.lorrotor.homgar.base.BaseFragment
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.ui.widget.VerifyCodeView.VerifyCodeView
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import app.ui.ClickBinder

class BindVerifyCodeFragment : BaseMvpFragment<VerifyCodePresenter>(), BindVerifyCodeView {
    private lateinit var tvHint: TextView
    private lateinit var tvResend: TextView
    private lateinit var tvNoReceiveHint: TextView
    private lateinit var btnBack: ImageButton
    private lateinit var codeView: VerifyCodeView
    private lateinit var tvHint1: TextView
    private val userModel = EventQuery(2)
    private var countdownThread: CountdownThread? = null
    private val messageHandler = MessageHandler()
    /**
     * Written on the main thread and read by the countdown loop, so clearing it stops the thread
     * at its next check, after the current sleep.
     */
    @Volatile
    private var isCounting = false
    /**
     * Holds the last complete input so the same code is not submitted twice; an error resets it to
     * "" so the same code can be retried.
     */
    private var lastCode: String = ""
    /**
     * A value of 1 means phone: the phone hint is shown and the phone field is written. Any other
     * value is treated as email, and 2 is also checked when updating Business.lastAccount.
     */
    private var bindType = 1
    private var account: String = ""
    private var tmpSign: String = ""
    private var isChangeBindAccount: Boolean = false

    // Counts down from 60 once per second and reports each tick to the handler
    private inner class CountdownThread : Thread() {
        private var second = 60
        @Volatile
        private var interrupted = false
        override fun interrupt() {
            super.interrupt()
            interrupted = true
        }

        override fun run() {
            super.run()
            while (isCounting && !interrupted) {
                SystemClock.sleep(1000L)
                // The count stops at 0, so the sixtieth tick sends arg1 = 0 and then message 2.
                // Handling message 2 clears isCounting, which ends the loop.
                if (second > 0) second--
                val message = Message()
                message.what = 1
                message.arg1 = second
                messageHandler.sendMessage(message)
                if (second == 0) {
                    messageHandler.sendEmptyMessage(2)
                }
            }
        }
    }

    // 1: countdown tick, 2: countdown finished, 3: reset
    @SuppressLint("HandlerLeak")
    private inner class MessageHandler : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            when (msg.what) {
                1 -> {
                    // Ticks that arrive after counting stopped or while paused are dropped, so a
                    // late tick cannot overwrite the plain "resend" label.
                    if (isCounting && isResumed) {
                        tvResend.isEnabled = false
                        tvResend.text = TextManager.getText(StringKey.REGISTER_RESEND) + "(" + msg.arg1 + ")"
                    }
                }
                2 -> {
                    isCounting = false
                    countdownThread?.interrupt()
                    countdownThread = null
                    // The countdown state is cleared even when the fragment is not resumed, so
                    // onResume later sees no thread and enables resend.
                    if (!isResumed) {
                        return
                    }
                    tvResend.text = TextManager.getText(StringKey.REGISTER_RESEND)
                    tvResend.isEnabled = true
                    // Only accounts containing "@" show the "no code received" hint when the
                    // countdown ends.
                    if (account.contains("@")){
                        if (tvNoReceiveHint.visibility == View.GONE) tvNoReceiveHint.visibility = View.VISIBLE
                    }
                }
                3 -> {
                    isCounting = false
                    countdownThread?.interrupt()
                    countdownThread = null
                    // Clears the input and shows a disabled full-length label, but does not start
                    // a new countdown thread.
                    codeView.clearContent()
                    if (!isResumed) {
                        return
                    }
                    tvResend.text = TextManager.getText(StringKey.REGISTER_RESEND) + "(60)"
                    tvResend.isEnabled = false
                }
            }
        }
    }

    override fun initData() {
        ClickBinder.bindClick(btnBack) {
            popBackStack()
        }
        codeView.setInputCompleteListener(object : VerifyCodeView.InputCompleteListener {
            override fun onInputComplete() {
                val newCode = codeView.editContent
                // lastCode is updated below whether or not a request was sent, so re-completing an
                // unchanged code does nothing.
                if (newCode != lastCode) {
                    // Type 4 marks a change of an already bound account and type 3 a first bind;
                    // the resend button uses the same mapping.
                    val type = if (isChangeBindAccount) 4 else 3
                    val codePresenter = presenter
                    val code = codeView.editContent
                    val client = ServiceGenerator.createHomgarService(Business.mToken)
                    codePresenter.view?.showLoading()
                    val jsonObject = JSONObject()
                    jsonObject.put("areaCode", Business.lastAreaCode)
                    jsonObject.put("isocode", Business.mUser?.isocode)
                    // The same Patterns.PHONE test chooses the endpoint below, so a "phone" body
                    // always goes to the SMS endpoint and an "email" body to the email endpoint.
                    if (Patterns.PHONE.matcher(account).matches()) {
                        jsonObject.put("phone", account)
                    } else {
                        jsonObject.put("email", account)
                    }
                    // Changing an already bound account also needs the temporary signature
                    if (type == 4) {
                        jsonObject.put("tmpSign", tmpSign)
                    }
                    jsonObject.put("type", type)
                    jsonObject.put("code", code)
                    val body = jsonObject.toString()
                        .toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())
                    disposable = if (Patterns.PHONE.matcher(account).matches()) {
                        client.bindSmsVerify(body).configuration()
                            .`as`(codePresenter.view!!.bindLifecycle())
                            .subscribe({ codePresenter.view?.onCodeVerified() }, { codePresenter.view?.hideLoading(); lastCode = "" })
                    } else {
                        client.bindEmailVerify(body).configuration()
                            .`as`(codePresenter.view!!.bindLifecycle())
                            .subscribe({ codePresenter.view?.onCodeVerified() }, { codePresenter.view?.hideLoading(); lastCode = "" })
                    }
                }
                lastCode = codeView.editContent
            }

            override fun onInputIncomplete() {
            }
        })
        // Resending only asks the presenter for a new code; the countdown restarts in onCodeSent,
        // once sending is reported.
        ClickBinder.bindClick(tvResend) {
            BaseFragment.hideKeyboard(codeView)
            val type = if (isChangeBindAccount) 4 else 3
            disposable = presenter.sendCode(type, account, tmpSign)
        }
        // Passes bindType so the help screen can tell whether the failed code was for a phone or
        // an email.
        ClickBinder.bindClick(tvNoReceiveHint) {
            val bundle = Bundle()
            bundle.putInt("bindType", bindType)
            val fragment = CouldNotReceiveTheVerificationCodeHintFragment()
            fragment.arguments = bundle
            startFragment(fragment)
        }
    }

    override fun onCodeSent(message: String) {
        startCountdown()
    }

    override fun initView() {
        presenter = VerifyCodePresenter()
        presenter.view = this
        tvHint = requireView().findViewById(R.id.tvHint)
        tvHint1 = requireView().findViewById(R.id.tvHint1)
        tvResend = requireView().findViewById(R.id.tvResend)
        btnBack = requireView().findViewById(R.id.btnBack)
        codeView = requireView().findViewById(R.id.codeView)
        tvNoReceiveHint = requireView().findViewById(R.id.tvNoReceiveHint)
        tvNoReceiveHint.setTextColor(resources.getColor(R.color.color_1d2129))
        tvNoReceiveHint.paint.setAntiAlias(true)
        tvResend.text = TextManager.getText(StringKey.REGISTER_RESEND) + "(60)"
        // When the view is recreated while a countdown thread is still running, the input is kept
        // and no second countdown is started.
        if (!isCounting) {
            codeView.clearContent()
            startCountdown()
        }
        if (bindType == 1) {
            // Replaces the placeholder in the localized hint with the account being bound.
            val replaced =
                TextManager.getText(StringKey.SEND_PHONE_CODE_HINT).replace("[phone_number]", account)
            tvHint1.text = replaced
        } else {
            val replaced =
                TextManager.getText(StringKey.SEND_EMAIL_CODE_HINT).replace("[email_address]", account)
            tvHint1.text = replaced
        }
        tvHint.text = TextManager.getText(StringKey.REGISTER_VERIFICATION_CODE)
        tvNoReceiveHint.text = TextManager.getText(StringKey.NO_CODE_RECEIVED)
        // Resend stays disabled until countdown message 2 arrives or onResume finds no live
        // thread.
        tvResend.isEnabled = false
    }

    private fun startCountdown() {
        tvResend.isEnabled = false
        // Stops any earlier thread through its own flag, because isCounting is set to true again
        // before the new thread starts.
        countdownThread?.interrupt()
        countdownThread = null
        countdownThread = CountdownThread()
        isCounting = true
        countdownThread?.start()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requireArguments throws if the fragment was created without arguments; missing keys fall
        // back to the given defaults.
        account = requireArguments().getString("account", "")
        bindType = requireArguments().getInt("bindType", 1)
        tmpSign = requireArguments().getString("tmpSign", "")
        isChangeBindAccount = requireArguments().getBoolean("isChangeBindAccount", false)
    }

    override fun getLayoutId2(): Int {
        return R.layout.fragment_bind_verify_code
    }

    override fun onResume() {
        super.onResume()
        presenter.view = this
        // With no running countdown, resend is enabled and the "no code received" hint is shown
        // for phone and email alike, unlike message 2.
        if (countdownThread == null || !countdownThread!!.isAlive){
            tvResend.isEnabled = true
            if (tvNoReceiveHint.visibility == View.GONE) tvNoReceiveHint.visibility = View.VISIBLE
        }
    }

    override fun onCodeVerified() {
        // A phone bind writes the phone number. An email bind writes the email and clears
        // tmpEmail. The user is then saved locally.
        if (bindType == 1) {
            Business.mUser?.phone = account
        } else {
            Business.mUser?.email = account
            Business.mUser?.tmpEmail = ""
        }
        Business.mUser?.let {
            LocalDataStore.saveUser(it)
        }
        // lastAccount is replaced only when its kind matches the bind. For example, a phone
        // lastAccount with bindType 1 becomes the new phone, and an email lastAccount with
        // bindType 2 becomes the new email.
        if (Patterns.PHONE.matcher(Business.lastAccount).matches() && bindType == 1 || !Patterns.PHONE.matcher(Business.lastAccount).matches() && bindType == 2){
            Business.lastAccount = account
        }
        // Pops back to AccountSettingsFragment in one step, removing this screen and any screens
        // opened after it.
        popBackStack(AccountSettingsFragment::class.java)
    }

}
