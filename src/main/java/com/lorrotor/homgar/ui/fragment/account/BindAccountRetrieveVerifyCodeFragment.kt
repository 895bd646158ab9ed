/*
 * Drives the code-entry screen for binding an account: it shows a phone or email hint for the
 * account, sends the typed code to the presenter, and lets the user ask for a new code after a
 * 60-second wait. A background CountDownThread sleeps one second per tick and posts messages to
 * CountDownHandler, which updates the resend label on the main thread. The two share countingDown,
 * countDownThread and secondsLeft. The account is read from the arguments in onCreate, before
 * initView can use the view. The timer restarts on onSuccess, and onCodeVerified moves on to the
 * password fragment with a temporary token.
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
import app.device.AccountVerifyPresenter
import app.device.mvp.RetrieveVerifyCodeView
import text.StringKey
import app.text.TextManager
import com.lorrotor.homgar.R
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.ui.widget.VerifyCodeView.VerifyCodeView
import listener.click

class BindAccountRetrieveVerifyCodeFragment : BaseMvpFragment<AccountVerifyPresenter>(),
    RetrieveVerifyCodeView {


    companion object {
        const val DEFAULT_REQUEST_CODE = 0
    }

    lateinit var hintView: TextView
    lateinit var hintDetailView: TextView
    lateinit var resendView: TextView
    lateinit var backButton: ImageButton
    lateinit var codeInputView: VerifyCodeView
    lateinit var noReceiveHintView: TextView

    /**
     * Holds the last submitted content, so completing the input again with identical digits does
     * not call checkVerificationCode a second time.
     */
    var lastCode = ""

    /**
     * True while a timer runs. The thread loop, tick handling and initView all check it, so
     * re-creating the view during a countdown does not restart the timer.
     */
    var countingDown = false
    var countDownThread: CountDownThread? = null
    /**
     * The no-argument Handler constructor uses the looper of the thread that builds the fragment,
     * so timer messages are handled there rather than on the counting thread.
     */
    var handler = CountDownHandler()

    var account = ""

    override fun getLayoutId2(): Int {
        return R.layout.fragment_bind_verify_code
    }

    override fun initView() {
        presenter = AccountVerifyPresenter()
        presenter.view = this

        hintView = requireView().findViewById(R.id.tvHint)
        hintDetailView = requireView().findViewById(R.id.tvHint1)
        resendView = requireView().findViewById(R.id.tvResend)
        backButton = requireView().findViewById(R.id.btnBack)
        codeInputView = requireView().findViewById(R.id.codeView)
        noReceiveHintView = requireView().findViewById(R.id.tvNoReceiveHint)


        // Opens the keyboard and starts the 60-second wait only when no timer is already running.
        if (!countingDown) {
            codeInputView.showKeyboard()
            startCountDown()
        }


        // An account that fails the phone pattern, including an empty one or one containing "@",
        // gets the email hint.
        if (Patterns.PHONE.matcher(account).matches()) {
            hintDetailView.text =
                TextManager.getText(StringKey.SEND_PHONE_CODE_HINT).replace("[phone_number]", account)
        } else {
            hintDetailView.text =
                TextManager.getText(StringKey.SEND_EMAIL_CODE_HINT).replace("[email_address]", account)

        }

        hintView.text = TextManager.getText(StringKey.REGISTER_VERIFICATION_CODE)
        // Starts at 60 to match the initial secondsLeft of a new thread.
        resendView.text = "${TextManager.getText(StringKey.REGISTER_RESEND)}(60)"
        noReceiveHintView.text = TextManager.getText(StringKey.NO_CODE_RECEIVED)
    }

    override fun initData() {
        backButton.click {
            popBackStack()
        }

        codeInputView.setInputCompleteListener(object : VerifyCodeView.InputCompleteListener {
            override fun onInputComplete() {
                // lastCode is updated whether or not a request is sent, so only changed content
                // triggers a check.
                if (lastCode != codeInputView.editContent) {
                    disposable = presenter.checkVerificationCode(1, codeInputView.editContent, account)
                }
                lastCode = codeInputView.editContent
            }

            override fun onInputIncomplete() {
            }
        })

        resendView.click {
            hideKeyboard(codeInputView)
            // The timer restarts only when the presenter calls onSuccess, so a failed send leaves
            // the button as it was.
            disposable = presenter.sendVerificationCode(1, account)
        }

        noReceiveHintView.click {
            val bundle = Bundle().also {
                // Uses the same phone test as the hint in initView: 1 for phone-shaped accounts, 2
                // otherwise.
                it.putInt("bindType", if (Patterns.PHONE.matcher(account).matches()) 1 else 2)
            }

            val fragment = CouldNotReceiveTheVerificationCodeHintFragment()
            fragment.arguments = bundle
            startFragment(fragment)
        }
    }

    fun startCountDown() {
        resendView.isEnabled = false

        // Stops any earlier timer so only one thread posts ticks. The old one ends after its
        // current sleep without posting.
        if (countDownThread != null) {
            countDownThread!!.interrupt()
            countDownThread = null
        }

        countDownThread = CountDownThread()
        // Set before start() so the loop condition in run() holds on its first check.
        countingDown = true
        countDownThread!!.start()
    }

    override fun onSuccess() {
        startCountDown()
    }

    inner class CountDownThread : Thread() {
        var secondsLeft = 60

        @Volatile
        var stopped = false

        /**
         * Sets the flag that the loop reads, because SystemClock.sleep ignores interrupts and
         * would not end the thread by itself.
         */
        override fun interrupt() {
            super.interrupt()
            stopped = true
        }

        override fun run() {
            super.run()
            while (countingDown && !stopped) {
                SystemClock.sleep(1000)
                if (stopped) {
                    break
                }
                // Never drops below zero. From 60, the first tick posts 59 and the 60th posts 0,
                // followed by message 2.
                if (secondsLeft > 0) {
                    secondsLeft--
                }
                val message = Message()
                message.what = 1
                message.arg1 = secondsLeft
                handler.sendMessage(message)
                // Message 2 sets countingDown to false and interrupts this thread, which ends the
                // loop.
                if (secondsLeft == 0) {
                    handler.sendEmptyMessage(2)
                }
            }
        }
    }

    @SuppressLint("HandlerLeak")
    inner class CountDownHandler : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            when (msg.what) {
                1 -> {
                    if (countingDown) {
                        // A tick that arrives while the fragment is not resumed is dropped. The
                        // next tick or onResume brings the label up to date.
                        if (isResumed) {
                            resendView.isEnabled = false
                            resendView.text = "${TextManager.getText(StringKey.REGISTER_RESEND)}(${msg.arg1})"
                        }
                    }
                }
                2 -> {
                    // Timer state is cleared before the resumed check, so onResume later sees no
                    // live thread and restores the button.
                    countingDown = false
                    if (countDownThread != null) {
                        countDownThread?.interrupt()
                    }
                    countDownThread = null

                    if (!isResumed) {
                        return
                    }

                    resendView.text = TextManager.getText(StringKey.REGISTER_RESEND)
                    resendView.isEnabled = true

                    // The no-code hint is shown only for accounts containing "@".
                    if (account.contains("@")) {
                        if (noReceiveHintView.visibility == View.GONE) {
                            noReceiveHintView.visibility = View.VISIBLE
                        }
                    }
                }
                // Stops the timer and clears the typed code, leaving the label at 60 and the
                // button disabled.
                3 -> {
                    countingDown = false
                    if (countDownThread != null) {
                        countDownThread?.interrupt()
                    }
                    countDownThread = null
                    codeInputView.clearContent()

                    if (!isResumed) {
                        return
                    }
                    resendView.text = "${TextManager.getText(StringKey.REGISTER_RESEND)}(60)"
                    resendView.isEnabled = false
                }
            }
        }
    }

    override fun onCodeSendResult(content: String, targetEmail: String) {
    }

    override fun onResume() {
        super.onResume()
        presenter.view = this

        // If the timer ended or was never started while the fragment was away, the enabled resend
        // state is restored here.
        if (countDownThread == null || !countDownThread!!.isAlive) {
            resendView.text = TextManager.getText(StringKey.REGISTER_RESEND)
            resendView.isEnabled = true
            if (account.contains("@")) {
                noReceiveHintView.visibility = View.VISIBLE
            }
        }
    }

    override fun onCodeVerified(tempToken: String) {
        // The next fragment receives the account together with the temporary token from
        // verification.
        val bundle = Bundle().also {
            it.putString("account", account)
            it.putString("temp_token", tempToken)
        }

        val fragment = BindResetPasswordFragment()
        fragment.arguments = bundle
        startFragment(fragment)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Falls back to an empty string when no account argument is given.
        account = requireArguments().getString("account", "")
    }

    override fun onDestroy() {
        countDownThread?.interrupt()
        countDownThread = null
        countingDown = false
        // Drops queued ticks so that no pending message updates views after the fragment is
        // destroyed.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    override fun onRequestFailed() {

    }

    override fun showEmail(email: String) {

    }
}
