/*
 * Runs the account-recovery step where the user enters a verification code, with a 60-second
 * resend countdown. A background CountdownThread sleeps one second per loop and posts messages to
 * TimerHandler, which updates the resend label. The handler and the lifecycle methods share the
 * countingDown flag and the countdownThread reference, and each path stops the old thread before
 * dropping it. Clicks call RegisterPresenter, and its RegisterView callbacks restart the timer or
 * open RetrievePasswordFragment. For accounts containing "@", a customer-service email is fetched,
 * and the "no code received" hint shows only after the countdown ends and that email is non-empty.
 */
package com.lorrotor.homgar.ui.fragment

import android.annotation.SuppressLint
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.os.SystemClock
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.http.configuration
import com.lorrotor.homgar.base.BaseFragment
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.ui.widget.VerifyCodeView.VerifyCodeView
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import presenter.RegisterPresenter
import contract.RegisterView
import app.text.TextManager
import text.StringKey
import theme.ThemeColors
import app.ui.ClickBinder

class RetrieveVerifyCodeFragment : BaseMvpFragment<RegisterPresenter>(), RegisterView {
    /**
     * Set true only in startCountdown. The thread loop runs while it is true, and messages 2 and 3
     * and onDestroy set it back to false.
     */
    private var countingDown: Boolean = false
    private var countdownThread: CountdownThread? = null
    /**
     * Filled in onCreate from the "account" argument. An "@" in it selects the email wording and
     * enables the email-hint path.
     */
    var account: String = ""
    /**
     * Stays empty until onCustomerServiceEmail sets it, and clearEmail empties it again. While it
     * is empty, the no-receive hint is never made visible.
     */
    var email: String = ""
    private lateinit var titleView: TextView
    private lateinit var brandView: TextView
    private lateinit var hintView: TextView
    private lateinit var hintSecondView: TextView
    private lateinit var resendView: TextView
    private lateinit var backButton: ImageButton
    private lateinit var verifyCodeView: VerifyCodeView
    private lateinit var nextButton: Button
    private lateinit var noReceiveHintView: TextView
    /**
     * The no-argument Handler constructor binds to the looper of the thread that builds the
     * fragment. The worker thread's messages are therefore handled there, not on the worker.
     */
    private val timerHandler: TimerHandler = TimerHandler()

    // Message codes: 1 = countdown tick, 2 = countdown finished, 3 = reset
    @SuppressLint("HandlerLeak")
    private inner class TimerHandler : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            when (msg.what) {
                // Ticks are dropped while the fragment is not resumed. onResume restores the label
                // only once the thread is no longer alive.
                1 -> if (countingDown && isResumed) {
                    resendView.isEnabled = false
                    // arg1 carries the seconds left; for example, it is 59 after the first second.
                    resendView.text = msg.arg1.toString()
                    resendView.setTextColor(resources.getColor(R.color.text_color_gray))
                }
                2 -> {
                    countingDown = false
                    countdownThread?.interrupt()
                    countdownThread = null

                    // The countdown state is reset before this check, so the countdown counts as
                    // finished even when the fragment is in the background.
                    if (!isResumed) return
                    resendView.text = TextManager.TextLookup.getText(StringKey.REGISTER_RESEND)
                    resendView.isEnabled = true
                    resendView.setTextColor(resources.getColor(R.color.black))

                    if (account.contains("@", false)) {
                        if ((noReceiveHintView.visibility == View.GONE) && email.length > 0) {
                            noReceiveHintView.visibility = View.VISIBLE
                        }
                    }
                }
                3 -> {
                    countingDown = false
                    countdownThread?.interrupt()
                    countdownThread = null
                    // Clears the typed code even when not resumed; only the resend-label changes
                    // below need a resumed fragment.
                    verifyCodeView.editText.setText("")

                    if (!isResumed) return
                    resendView.text = "60"
                    resendView.isEnabled = false
                    resendView.setTextColor(resources.getColor(R.color.text_color_gray))
                }
            }
        }
    }

    private inner class CountdownThread : Thread() {
        @Volatile
        var interrupted: Boolean = false
        var secondsLeft = 60

        /**
         * Also sets the flag, because the loop checks the flag rather than the thread's interrupt
         * status.
         */
        override fun interrupt() {
            super.interrupt()
            interrupted = true
        }

        override fun run() {
            super.run()
            while (countingDown && !interrupted) {
                SystemClock.sleep(1000L)
                // SystemClock.sleep does not end early on interrupt, so a stop request takes
                // effect here after the current second. This check keeps that last tick from being
                // posted.
                if (interrupted) break
                val countdown = this

                // Keeps secondsLeft from going below zero.
                if (countdown.secondsLeft > 0) {
                    countdown.secondsLeft -= 1
                }

                val msg = Message()
                msg.what = 1
                msg.arg1 = countdown.secondsLeft
                timerHandler.sendMessage(msg)

                // Starting from 60, the sixtieth loop posts a tick with 0 and then message 2.
                // Handling message 2 interrupts this thread, so the next loop breaks after its
                // sleep.
                if (countdown.secondsLeft == 0) {
                    timerHandler.sendEmptyMessage(2)
                }
            }
        }
    }

    /**
     * RetrievePasswordFragment receives the account and the token under the keys "account" and
     * "temp_token".
     */
    override fun openPasswordStep(token: String) {
        val bundle = Bundle()
        bundle.putString("account", account)
        bundle.putString("temp_token", token)

        val fragment = RetrievePasswordFragment()
        fragment.arguments = bundle
        startFragment(fragment)
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_retrieve_code
    }

    override fun initListeners() {
        // Next is enabled only while the code view reports that the input is complete.
        this.verifyCodeView.setInputCompleteListener(object : VerifyCodeView.InputCompleteListener {
            override fun onInputComplete() {
                this@RetrieveVerifyCodeFragment.nextButton.isEnabled = true
            }

            override fun onInputIncomplete() {
                this@RetrieveVerifyCodeFragment.nextButton.isEnabled = false
            }
        })

        ClickBinder.bind(this.resendView) {

            BaseFragment.hideKeyboard(verifyCodeView)

            // The countdown is not restarted here; that happens in onResendCode when the presenter
            // reports the resend.
            subscription = presenter.sendCode(
                1, account
            )
        }

        ClickBinder.bind(this.noReceiveHintView) {

            val builder = HintDialog.DialogBuilder(getHostContext())
            builder.setMessage(
                TextManager.TextLookup.getText(StringKey.RETRIEVE_NO_EMAIL_VERIFY_CODE_HINT).replace("[email_address]", email)
            )
            builder.setPrimaryBtn(TextManager.TextLookup.getText(StringKey.BUTTON_CONFIRM_TEXT))
            builder.create().show()
        }

        ClickBinder.bind(nextButton) {

            subscription = presenter.verify(1, verifyCodeView.editContent, account )
        }

        ClickBinder.bind(this.backButton) {
            popBackStack()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requireArguments throws if the fragment has no arguments bundle; a missing "account" key
        // gives "".
        val sval = requireArguments().getString("account", "")
        this.account = sval
    }

    override fun onResume() {
        super.onResume()
        // Reattaches the view on every resume.
        presenter.view = this

        this.titleView.setText(TextManager.TextLookup.getText(StringKey.RETRIEVE_TITLE))

        this.hintView.setText(TextManager.TextLookup.getText(StringKey.REGISTER_VERIFICATION_CODE))
        this.hintSecondView.setText(if (this.account.contains(
                "@",
                false
            )
        ) TextManager.TextLookup.getText(StringKey.REGISTER_GET_CODE_FROM_EMAIL) else TextManager.TextLookup.getText(StringKey.REGISTER_GET_CODE_FROM_MOBILE))
        this.nextButton.setText(TextManager.TextLookup.getText(StringKey.BUTTON_NEXT_TEXT))
        this.noReceiveHintView.setText(TextManager.TextLookup.getText(StringKey.REGISTER_CHANGE_VERIFY_METHOD))
        // Ticks and message 2 may have been dropped while paused, so once the thread has ended the
        // label is reset to the resend text here.
        if ((this.countdownThread == null || !this.countdownThread!!.isAlive)) {
            resendView.text = TextManager.TextLookup.getText(StringKey.REGISTER_RESEND)
            this.resendView.isEnabled = true
            this.resendView.setTextColor(this.resources.getColor(R.color.black))
            if (this.account.contains("@", false) && ((this.noReceiveHintView.visibility == View.GONE) && (this.email.length > 0))) {
                this.noReceiveHintView.visibility = View.VISIBLE
            }
        }
    }

    override fun initViews() {
        this.presenter = RegisterPresenter()
        presenter.view = this
        this.titleView = requireView().findViewById(R.id.tvTitle)
        this.brandView = requireView().findViewById(R.id.textView2)
        this.hintView = requireView().findViewById(R.id.tvHint)
        this.hintSecondView = requireView().findViewById(R.id.tvHint1)
        this.resendView = requireView().findViewById(R.id.tvResend)
        this.backButton = requireView().findViewById(R.id.btnBack)
        this.verifyCodeView = requireView().findViewById(R.id.codeView)
        this.nextButton = requireView().findViewById(R.id.btnNext)
        this.noReceiveHintView = requireView().findViewById(R.id.tvNoReceiveHint)
        this.brandView.text = "HomGar"
        this.noReceiveHintView.setTextColor(ThemeColors.getColor(getHostContext(), 1))
        this.noReceiveHintView.paint.flags = 8
        this.noReceiveHintView.paint.isAntiAlias = true
        this.resendView.text = "60"
        // If the view is rebuilt while a countdown is still running, the running thread is kept
        // and the typed code is not cleared.
        if (!this.countingDown) {
            this.verifyCodeView.clear()
            startCountdown()
        }
        if (this.account.contains("@", false)) {
            val presenter = this.presenter

            // A successful response passes its email to onCustomerServiceEmail, and an error
            // clears the email. bindLifecycle ties the subscription to the view's lifecycle.
            configuration(presenter.api.customerServiceEmail()).`as`(
                presenter.view!!.bindLifecycle()
            ).subscribe(
                { response -> presenter.view?.onCustomerServiceEmail(response.email) },
                { presenter.view?.clearEmail() }
            )
        }
    }

    private fun startCountdown() {
        this.resendView.isEnabled = false
        // Stops any earlier thread first, so two threads never post ticks to the same handler.
        this.countdownThread?.interrupt()
        this.countdownThread = null
        this.countdownThread = CountdownThread()
        // The flag is set before start so that the loop condition is true on its first check.
        this.countingDown = true
        this.countdownThread!!.start()
    }

    override fun clearEmail() {
        this.email = ""
    }

    override fun onCodeSent(content: String, targetEmail: String) {}

    override fun onCustomerServiceEmail(email: String) {
        this.email = email
    }

    override fun onDestroy() {
        countingDown = false
        countdownThread?.interrupt()
        countdownThread = null
        // Drops pending ticks and finish messages, so the handler does not touch views after
        // destruction.
        timerHandler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    /**
     * Called back after a successful resend, and restarts the full 60-second countdown.
     */
    override fun onResendCode() {
        startCountdown()
    }
}
