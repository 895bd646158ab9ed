/*
 * Runs the registration verification-code screen for the account passed in the fragment arguments,
 * with a 60-second resend countdown. The countdown runs on a background thread that posts numbered
 * messages to a handler, which updates the resend label. initView creates the presenter and starts
 * the first countdown, and initData wires the buttons to presenter requests. The presenter answers
 * through the view callbacks, which restart the countdown or open the email-verification or
 * password fragment. The counting flag and countdownThread are shared by the thread, the handler
 * and the lifecycle methods.
 */
package com.lorrotor.homgar.smartPlus.ui.fragment

import app.ui.adapter.ViewUtilsKt.setTextFromResult
import android.annotation.SuppressLint
import android.graphics.Paint
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.os.SystemClock
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import com.lorrotor.homgar.R
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.ui.fragment.login.RegisterEmailVerifyFragment
import com.lorrotor.homgar.ui.fragment.login.RegisterPasswordFragment
import com.lorrotor.homgar.ui.widget.VerifyCodeView.VerifyCodeView
import app.device.mvp.RetrieveVerifyCodeView
import app.ui.onClick
import text.StringKey
import app.text.TextManager
import app.device.AccountVerifyPresenter
import theme.ThemeColors

class SpRegisterVerifyCodeFragment : BaseMvpFragment<AccountVerifyPresenter>(),
    RetrieveVerifyCodeView {
    /**
     * The no-argument Handler constructor binds to the looper of the thread that constructs the
     * fragment, so countdown messages are handled there rather than on the worker thread.
     */
    private val handler: MessageHandler = MessageHandler()
    /**
     * Filled in onCreate from the "account" argument. If it contains "@", the email hint is chosen
     * and the change-method link can be shown.
     */
    private var account: String = ""
    private var countdownThread: SpRegisterVerifyCodeFragment.CountdownThread? = null
    /**
     * True from startCountdown until message 2 or 3 is handled. The thread loop and the tick
     * handling both check it.
     */
    private var counting: Boolean = false
    private lateinit var codeView: VerifyCodeView
    private lateinit var backButton: ImageButton
    private lateinit var titleView: TextView
    private lateinit var resendView: TextView
    private lateinit var hint1View: TextView
    private lateinit var hintView: TextView
    private lateinit var nextButton: Button
    private lateinit var subTitleView: TextView
    private lateinit var noReceiveHintView: TextView

    /**
     * Each second it lowers remainingSeconds toward 0 and posts message 1 carrying the new value.
     * Once the value is 0 it also posts message 2, and handling that clears counting and ends the
     * loop. Starting at 60, the first tick shows 59 and the sixtieth tick shows 0.
     */
    internal inner class CountdownThread() : Thread() {
        var stopped: Boolean = false
        internal var remainingSeconds: Int = 60

        /**
         * Setting stopped ends the loop even while counting is still true. SystemClock.sleep does
         * not react to interrupts, so one more tick can still be posted before the thread exits.
         */
        override fun interrupt() {
            super.interrupt()
            stopped = true
        }

        override fun run() {
            super.run()
            while (counting && !stopped) {
                SystemClock.sleep(1000)
                // The guard keeps the value from going below 0.
                if (remainingSeconds > 0) remainingSeconds -= 1
                val msg = Message()
                msg.what = 1
                msg.arg1 = remainingSeconds
                handler.sendMessage(msg)
                if (remainingSeconds == 0) {
                    handler.sendEmptyMessage(2)
                }
            }
        }
    }

    override fun getLayoutId2(): Int = R.layout.fragment_register_code

    override fun initView() {
        presenter = AccountVerifyPresenter()
        presenter.view = this

        titleView = requireView().findViewById(R.id.tvTitle)
        subTitleView = requireView().findViewById(R.id.tvSubTitle)
        hintView = requireView().findViewById(R.id.tvHint)
        hint1View = requireView().findViewById(R.id.tvHint1)
        resendView = requireView().findViewById(R.id.tvResend)
        backButton = requireView().findViewById(R.id.btnBack)
        codeView = requireView().findViewById(R.id.codeView)
        nextButton = requireView().findViewById(R.id.btnNext)
        noReceiveHintView = requireView().findViewById(R.id.tvNoReceiveHint)
        noReceiveHintView.setTextColor(ThemeColors.getColor(getHostContext(), 1))
        noReceiveHintView.getPaint().flags = Paint.UNDERLINE_TEXT_FLAG
        noReceiveHintView.getPaint().isAntiAlias = true
        // Preset so the label already reads 60 during the second before the first tick shows 59.
        resendView.text = "60"
        // Skips a restart when a countdown is still marked as running, so recreating the view does
        // not reset it.
        if (!counting) {
            codeView.showKeyboard()
            startCountdown()
        }
    }

    /**
     * Interrupts any earlier thread first, so two threads never keep posting ticks to the same
     * label.
     */
    private fun startCountdown() {
        resendView.isEnabled = false
        if (countdownThread != null) {
            countdownThread!!.interrupt()
            countdownThread = null
        }
        countdownThread = CountdownThread()
        // Must be set before start(), otherwise the new thread's while condition fails immediately
        // and no tick is sent.
        counting = true
        countdownThread!!.start()
    }

    override fun initData() {
        backButton.onClick {
            popBackStack() // back
        }

        codeView.setInputCompleteListener(object : VerifyCodeView.InputCompleteListener {
            override fun onInputComplete() {
                nextButton.isEnabled = true
            }

            override fun onInputIncomplete() {
                nextButton.isEnabled = false
            }
        })
        // Only asks for a new code. The countdown restarts when the presenter calls onSuccess.
        resendView.onClick {
            hideKeyboard(codeView)
            disposable = presenter.sendVerificationCode(DEFAULT_VALUE, account)
        }
        // In the code here, this link is made visible only for accounts containing "@", once no
        // countdown is running.
        noReceiveHintView.onClick {
            disposable = presenter.sendRegisterCode(account)
        }
        // The next button is enabled only after codeView reports complete input.
        nextButton.onClick {
            disposable = presenter.checkVerificationCode(DEFAULT_VALUE, codeView.editContent, account)
        }
    }

    override fun onResume() {
        super.onResume()
        presenter.view = this

        setTextFromResult(TextManager.lookup, StringKey.REGISTER_TITLE, titleView)
        subTitleView.text = TextManager.textLookup.getText(StringKey.REGISTER_SMALL_TITLE)
        hintView.text = TextManager.textLookup.getText(StringKey.REGISTER_VERIFICATION_CODE)
        hint1View.text = if (account.contains("@")) {
            TextManager.textLookup.getText(StringKey.REGISTER_GET_CODE_FROM_EMAIL)
        } else {
            TextManager.textLookup.getText(StringKey.REGISTER_GET_CODE_FROM_MOBILE)
        }
        nextButton.text = TextManager.textLookup.getText(StringKey.BUTTON_NEXT_TEXT)
        noReceiveHintView.text = TextManager.textLookup.getText(StringKey.REGISTER_CHANGE_VERIFY_METHOD)
        // Message 2 skips UI updates while the fragment is not resumed. This branch restores the
        // resend label when the countdown ended in the background or no thread is alive.
        if (countdownThread?.isAlive != true) {
            resendView.text = TextManager.textLookup.getText(StringKey.REGISTER_RESEND)
            resendView.isEnabled = true
            resendView.setTextColor(resources.getColor(R.color.black))
            if (account.contains("@")) {
                if (noReceiveHintView.visibility == View.GONE) {
                    noReceiveHintView.visibility = View.VISIBLE
                }
            }
        }
    }

    @SuppressLint("HandlerLeak")
    internal inner class MessageHandler : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            // 1: countdown tick, 2: countdown finished, 3: countdown reset
            when (msg.what) {
                1 -> {
                    // Ticks that arrive while the fragment is paused are dropped. The next tick
                    // after resuming shows the current value.
                    if (counting && isResumed) {
                        resendView.isEnabled = false
                        resendView.text = msg.arg1.toString()
                        resendView.setTextColor(resources.getColor(R.color.text_color_gray))
                    }
                }
                // The state is cleared even when the fragment is not resumed. onResume then sees
                // no live thread and restores the label.
                2 -> {
                    counting = false
                    if (countdownThread != null) {
                        countdownThread!!.interrupt()
                    }
                    countdownThread = null
                    if (!isResumed) return
                    setTextFromResult(TextManager.lookup, StringKey.REGISTER_RESEND, resendView)
                    resendView.isEnabled = true
                    resendView.setTextColor(resources.getColor(R.color.black))
                    if (account.contains("@")) {
                        if (noReceiveHintView.visibility == View.GONE) {
                            noReceiveHintView.visibility = View.VISIBLE
                        }
                    }
                }
                // Clears the entered code and shows a disabled 60, but it starts no new thread, so
                // the label stays at 60 until startCountdown runs.
                3 -> {
                    counting = false
                    if (countdownThread != null) {
                        countdownThread!!.interrupt()
                    }
                    countdownThread = null
                    codeView.clearContent()
                    if (!isResumed) return
                    resendView.text = "60"
                    resendView.isEnabled = false
                    resendView.setTextColor(resources.getColor(R.color.text_color_gray))
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requireArguments throws if the fragment has no arguments. A missing "account" key leaves
        // account as an empty string.
        val bundle: Bundle = requireArguments()
        account = bundle.getString("account", "")
    }

    override fun showEmail(email: String) {
    }

    /**
     * Restarts the countdown, which interrupts any previous thread first.
     */
    override fun onSuccess() {
        startCountdown()
    }

    override fun onRequestFailed() {
    }

    /**
     * Passes the account together with the content and target email received here on to the
     * email-verification step.
     */
    override fun onCodeSendResult(content: String, targetEmail: String) {
        val bundle: Bundle = Bundle()
        bundle.putString("account", account)
        bundle.putString("content", content)
        bundle.putString("target_email", targetEmail)
        val fragment: RegisterEmailVerifyFragment = RegisterEmailVerifyFragment()
        fragment.arguments = bundle
        startFragment(fragment)
    }

    /**
     * temp_token may be null and is stored in the bundle as given.
     */
    override fun onCodeVerified(temp_token: String?) {
        val bundle: Bundle = Bundle()
        bundle.putString("account", account)
        bundle.putString("temp_token", temp_token)
        val fragment: RegisterPasswordFragment = RegisterPasswordFragment()
        fragment.arguments = bundle
        startFragment(fragment)
    }

    companion object {
        /**
         * Passed as the first argument of both sendVerificationCode and checkVerificationCode.
         */
        const val DEFAULT_VALUE: Int = 0
    }
}
