/*
 * Runs the screen where a user enters the verification code sent to an account being recovered,
 * and passes the checked result on to the password reset step. The account comes from the
 * arguments; initView creates the presenter, sends no request itself, and starts a 60-second
 * countdown that locks the resend link. CountdownThread sleeps one second at a time and posts
 * ticks to ResendHandler, which updates the link on the handler's thread. A complete code goes to
 * the presenter, whose callbacks restart the countdown, store the service email or open
 * RetrievePasswordFragment. The counting flag and countdownThread are shared by the main thread,
 * the worker and onResume.
 */
package com.lorrotor.homgar.ui.fragment.login

import android.annotation.SuppressLint
import android.graphics.Paint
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
import app.device.CommonUtils
import text.StringKey
import app.text.TextManager
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.ui.fragment.account.CouldNotReceiveTheVerificationCodeHintFragment
import com.lorrotor.homgar.ui.widget.VerifyCodeView.VerifyCodeView
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import ext.clickDebounce
import theme.ThemeColors

class RetrieveVerifyCodeFragment : BaseMvpFragment<AccountVerifyPresenter>(), RetrieveVerifyCodeView {
    private lateinit var titleView: TextView
    private lateinit var hintView: TextView
    private lateinit var resendView: TextView
    private lateinit var noCodeView: TextView
    private lateinit var backButton: ImageButton
    private lateinit var codeView: VerifyCodeView
    /**
     * Replaced on each startCountdown and set to null whenever the countdown stops, so onResume
     * treats null or a dead thread as "resend may be used again".
     */
    private var countdownThread: CountdownThread? = null
    /**
     * True from startCountdown until the finish message or onDestroy; the worker loop and the
     * handler both read it, and initView only starts a countdown while it is false.
     */
    private var counting = false
    private lateinit var noReceiveHintView: TextView
    private var handler = ResendHandler()
    private var account: String = ""
    /**
     * Service address set by showEmail and reset to empty by onRequestFailed; the "no receive"
     * hint is only made visible while it is non-empty.
     */
    private var email = ""
    /**
     * Content of the last code seen, used to avoid checking the same complete code twice in a row.
     */
    private var lastCode = ""
    // 2 = email account, 1 = phone account
    private var accountType = 2
    private val resendText = TextManager.TextLookup.getText(StringKey.REGISTER_RESEND)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val arguments = requireArguments()
        account = arguments.getString("account", "")
        accountType = if (Patterns.EMAIL_ADDRESS.matcher(account).matches()) {
            2
        } else {
            1
        }
    }

    override fun getLayoutId2(): Int {
        return R.layout.fragment_retrieve_code
    }

    private fun startCountdown() {
        resendView.isEnabled = false
        // Interrupting sets the old worker's stopped flag, so it finishes its current sleep and
        // exits without posting, leaving one worker to drive the label.
        countdownThread?.interrupt()
        countdownThread = null
        countdownThread = CountdownThread()
        counting = true
        countdownThread!!.start()
    }

    /**
     * Called after a code is sent, so each successful resend restarts the count at 60.
     */
    override fun onSuccess() {
        startCountdown()
    }

    override fun onCodeVerified(tempToken: String?) {
        val fragment = RetrievePasswordFragment()
        val bundle = Bundle()
        bundle.putString("account", account)
        // tempToken may be null; it is stored under "temp_token" as is.
        bundle.putString("temp_token", tempToken)
        fragment.arguments = bundle
        startFragment(fragment)
    }

    override fun initData() {
        codeView.setInputCompleteListener(object : VerifyCodeView.InputCompleteListener {
            override fun onInputComplete() {
                // Example: entering 123456 triggers a check; deleting a digit stores 12345 through
                // onInputIncomplete, so typing 6 again checks again, but a repeated completion
                // with 123456 unchanged does not.
                if (lastCode == codeView.editContent) {
                    return
                }
                lastCode = codeView.editContent
                disposable = presenter.checkVerificationCode(1, codeView.editContent, account)
            }

            override fun onInputIncomplete() {
                lastCode = codeView.editContent
            }

        })
        clickDebounce(resendView) {
            // The keyboard is hidden before the resend request; the countdown only restarts when
            // onSuccess is called back.
            hideKeyboard(codeView)
            disposable = presenter.sendVerificationCode(1, account)
        }
        clickDebounce(noCodeView) {
            val bundle = Bundle()
            bundle.putInt("bindType", accountType)
            val fragment = CouldNotReceiveTheVerificationCodeHintFragment()
            fragment.arguments = bundle
            startFragment(fragment)
        }
        clickDebounce(noReceiveHintView) {
            val builder = HintDialog.DialogBuilder(appContext)
            val hint = TextManager.TextLookup.getText(StringKey.RETRIEVE_NO_EMAIL_VERIFY_CODE_HINT)
            // If the service email was never loaded or its request failed, the placeholder is
            // replaced with an empty string.
            builder.setHintText(hint.replace("[email_address]", email))
            CommonUtils.showHintDialog(StringKey.BUTTON_CONFIRM_TEXT, builder, false)
        }
        clickDebounce(backButton) {
            popBackStack()
        }
    }

    override fun initView() {
        // The presenter is created here, and the click listeners and onResume rely on it.
        presenter = AccountVerifyPresenter()
        presenter.view = this
        titleView = requireView().findViewById(R.id.tvTitle)
        noCodeView = requireView().findViewById(R.id.tvNoCode)
        hintView = requireView().findViewById(R.id.tvHint1)
        resendView = requireView().findViewById(R.id.tvResend)
        backButton = requireView().findViewById(R.id.btnBack)
        codeView = requireView().findViewById(R.id.codeView)
        noReceiveHintView = requireView().findViewById(R.id.tvNoReceiveHint)
        noReceiveHintView.setTextColor(ThemeColors.getColor(appContext, 1))
        // Assigning flags replaces all paint flags, which also clears anti-aliasing, so the next
        // line turns it back on.
        noReceiveHintView.paint.flags = Paint.UNDERLINE_TEXT_FLAG
        noReceiveHintView.paint.isAntiAlias = true
        // Chinese uses full-width brackets with no space, for example "（60）"; other languages use
        // " (60)".
        resendView.text = if (Business.language == "zh-CN") {
            "$resendText（60）"
        } else {
            "$resendText (60)"
        }
        // A view rebuilt during a running countdown keeps the existing worker instead of
        // restarting at 60.
        if (!counting) {
            codeView.showKeyboard()
            startCountdown()
        }

        // Only accounts containing "@" load the service email that the hint dialog and hint
        // visibility depend on.
        if (account.contains("@")) {
            presenter.loadCustomerServiceEmail()
        }
    }

    override fun showEmail(email: String) {
        this.email = email
    }

    override fun onRequestFailed() {
        this.email = ""
    }

    override fun onResume() {
        super.onResume()
        presenter.view = this
        titleView.text = TextManager.TextLookup.getText(StringKey.RETRIEVE_TITLE)
        noCodeView.text = TextManager.TextLookup.getText(StringKey.NO_CODE_HINT)
        // The hint text is chosen by phone pattern, independently of accountType.
        hintView.text = if (Patterns.PHONE.matcher(account).matches()) {
            TextManager.TextLookup.getText(StringKey.SEND_PHONE_CODE_HINT).replace(
                "[phone_number]",
                account
            )
        } else {
            TextManager.TextLookup.getText(StringKey.SEND_EMAIL_CODE_HINT).replace(
                "[email_address]",
                account
            )
        }
        noReceiveHintView.text = TextManager.TextLookup.getText(StringKey.REGISTER_CHANGE_VERIFY_METHOD)
        // Ticks and the finish message skip view updates while paused, so this restores the link
        // when the countdown ended in the meantime.
        if (countdownThread == null || !countdownThread!!.isAlive) {
            resendView.text = resendText
            resendView.isEnabled = true
            if (account.contains("@")) {
                if (noReceiveHintView.visibility != View.VISIBLE) {
                    if (email.isNotEmpty()) {
                        noReceiveHintView.visibility = View.VISIBLE
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        // counting is cleared first so the worker loop ends, and pending messages are removed so
        // no queued tick reaches views after destruction.
        counting = false
        countdownThread?.interrupt()
        countdownThread = null
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    override fun onCodeSendResult(content: String, targetEmail: String) {
    }

    inner class CountdownThread : Thread() {
        @Volatile
        private var stopped = false
        private var secondsLeft = 60

        /**
         * SystemClock.sleep does not stop when the thread is interrupted, so this flag is what
         * ends the loop; a running thread still finishes its current one-second sleep, then ends
         * without posting.
         */
        override fun interrupt() {
            super.interrupt()
            stopped = true
        }

        override fun run() {
            // Thread.run without a Runnable does nothing, so the loop below is the whole job.
            super.run()
            // After 60 one-second sleeps secondsLeft reaches 0 and both a tick and the finish
            // message are posted; the handler then interrupts this thread, which exits after its
            // next sleep.
            while (counting && !stopped) {
                SystemClock.sleep(1000L)
                if (stopped) break
                // Keeps the count from going below 0 if the loop runs again before the finish
                // message is handled.
                if (secondsLeft > 0) {
                    --secondsLeft
                }
                // arg1 carries the remaining seconds so the label is built on the handler's thread
                // rather than the worker's.
                val msg = Message()
                msg.what = MSG_COUNTDOWN
                msg.arg1 = secondsLeft
                handler.sendMessage(msg)
                if (secondsLeft == 0) {
                    handler.sendEmptyMessage(MSG_RESEND_FINISHED)
                }
            }
        }
    }

    @SuppressLint("HandlerLeak")
    inner class ResendHandler : Handler() {

        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            when (msg.what) {
                MSG_COUNTDOWN -> {
                    // Ticks arriving while stopped or paused are dropped; onResume or the finish
                    // message sets the label later.
                    if (!counting || !isResumed)
                        return
                    resendView.isEnabled = false
                    resendView.text = if (Business.language == "zh-CN") {
                        "$resendText（${msg.arg1}）"
                    } else {
                        "$resendText (${msg.arg1})"
                    }
                }
                MSG_RESEND_FINISHED -> {
                    // State is cleared even when not resumed, so a later onResume finds no live
                    // thread and re-enables resend.
                    counting = false
                    countdownThread?.interrupt()
                    countdownThread = null
                    if (!isResumed)
                        return
                    resendView.text = resendText
                    resendView.isEnabled = true
                    if (account.contains("@")) {
                        if (noReceiveHintView.visibility == View.GONE) {
                            if (email.isNotEmpty()) {
                                noReceiveHintView.visibility = View.VISIBLE
                            }
                        }
                    }
                }
                MSG_CLEAR -> {
                    counting = false
                    countdownThread?.interrupt()
                    countdownThread = null
                    // The entered code is cleared even when paused; only the label update waits
                    // for the resumed state.
                    codeView.clearContent()
                    if (!isResumed)
                        return
                    resendView.text = "${0x3c}"
                    resendView.isEnabled = false
                }
            }
        }
    }

    private companion object {
        /**
         * These codes are the only message kinds handleMessage acts on; others are ignored.
         */
        const val MSG_COUNTDOWN = 1
        const val MSG_RESEND_FINISHED = 2
        const val MSG_CLEAR = 3
    }
}
