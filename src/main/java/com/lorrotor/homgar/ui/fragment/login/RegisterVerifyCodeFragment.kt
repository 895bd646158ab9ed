/*
 * Runs the registration step where the user types the code sent to their account, then moves on to
 * the password step when the code checks out. onCreate reads the account, initView wires the views
 * and the code input, and the presenter answers through the callbacks this class implements. A
 * background CountdownThread sleeps one second at a time and posts the remaining seconds to
 * ResendHandler. ResendHandler runs on the handler's looper, updates the resend label and
 * re-enables it at zero. isCounting and countdownThread are shared by the thread and the handler,
 * and onResume restores the label if the countdown ended while the fragment was paused.
 */
package com.lorrotor.homgar.ui.fragment.login

import android.annotation.SuppressLint
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.os.SystemClock
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.Patterns
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseFragment
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.ui.fragment.account.CouldNotReceiveTheVerificationCodeHintFragment
import com.lorrotor.homgar.ui.widget.VerifyCodeView.VerifyCodeView
import app.device.mvp.RetrieveVerifyCodeView
import app.device.AccountVerifyPresenter
import text.StringKey
import app.text.TextManager
import listener.bindClick
import util.resolveColor

class RegisterVerifyCodeFragment : BaseMvpFragment<AccountVerifyPresenter>(), RetrieveVerifyCodeView {

    /**
     * Set true by startCountdown and false by handler messages 2 and 3; both the thread loop and
     * tick messages check it, so clearing it stops the countdown.
     */
    private var isCounting = false

    /**
     * Read once when the fragment is built; the countdown suffix is appended to this text each
     * tick.
     */
    private val resendLabel = TextManager.getText(StringKey.REGISTER_RESEND)
    private lateinit var titleView: TextView
    /**
     * Handler() binds to the looper of the thread that constructs the fragment, which is where
     * handleMessage touches the views.
     */
    private val resendHandler = ResendHandler()

    private lateinit var hint1View: TextView

    private lateinit var resendView: TextView
    /**
     * At most one countdown runs: startCountdown interrupts any existing thread before replacing
     * it.
     */
    private var countdownThread : CountdownThread?=null
    private lateinit var noCodeView: TextView
    private lateinit var backButton: ImageButton
    private lateinit var codeView: VerifyCodeView
    private var account = ""
    /**
     * Holds the last input content, so a full code that has already been checked is not sent
     * again.
     */
    private var code = ""
    private lateinit var noReceiveHintView: TextView
    // 2 for e-mail accounts, 1 for phone numbers
    private var bindType = 2

    override fun onCodeVerified(temporaryToken: String) {
        val arguments = Bundle()
        arguments.putString("account", this.account)
        arguments.putString("temp_token", temporaryToken)
        startFragment(
            RegisterPasswordFragment().apply {
                this.arguments = arguments
            })
    }

    override fun onCodeSendResult(content: String, targetEmail: String) {
        val arguments = Bundle()
        arguments.putString("account", account)
        arguments.putString("content", content)
        arguments.putString("target_email", targetEmail)
        startFragment(
            RegisterEmailVerifyFragment().apply {
                this.arguments = arguments
            })
    }

    override fun initData() {
        backButton.bindClick {
            popBackStack()
        }
        codeView.setInputCompleteListener(object : VerifyCodeView.InputCompleteListener {
            override fun onInputComplete() {
                // Typing "123456" sends one check; a repeated completion with the same digits
                // sends nothing. Deleting a digit stores the partial code through
                // onInputIncomplete, so retyping "123456" checks again.
                if (code != codeView.editContent) {
                    code = codeView.editContent
                    disposable = presenter.checkVerificationCode(
                        0,
                        code,
                        account
                    )
                }
            }

            override fun onInputIncomplete() {
                code = codeView.editContent
            }
        })
        resendView.bindClick {
            BaseFragment.hideKeyboard(codeView)
            // The countdown is not restarted here; that happens in onSuccess.
            disposable = presenter.sendVerificationCode(0, account)
        }
        noCodeView.bindClick {
            val argument = Bundle().apply {
                // 2 when onCreate matched an e-mail address, else 1.
                putInt("bindType", bindType)
            }
            startFragment(
                CouldNotReceiveTheVerificationCodeHintFragment().apply {
                    arguments = argument
                })
        }
    }

    override fun initView() {
        presenter = AccountVerifyPresenter()
        presenter.view = this
        titleView = requireView().findViewById(R.id.tvTitle)
        noCodeView = requireView().findViewById(R.id.tvNoCode)
        hint1View = requireView().findViewById(R.id.tvHint1)
        resendView = requireView().findViewById(R.id.tvResend)
        backButton = requireView().findViewById(R.id.btnBack)
        codeView = requireView().findViewById(R.id.codeView)
        noReceiveHintView = requireView().findViewById(R.id.tvNoReceiveHint)
        val text = TextManager.getText(StringKey.CHANGE_VERIFICATION_HINT)
        val text2 = TextManager.getText(StringKey.CHANGE_VERIFICATION_HINT_HYPER_LINK)
        // The index is taken from the unreplaced text but stays valid after replace, since the
        // text before the placeholder is unchanged. For example, a link text of length 6 at index
        // 15 gives a span of 15 to 21. Without a placeholder, indexOf is -1, replace changes
        // nothing and no span is set.
        val indexOf = text.indexOf("[hyper_link]")
        val replace = text.replace("[hyper_link]", text2)
        val length = text2.length + indexOf
        val spannableStringBuilder: SpannableStringBuilder = SpannableStringBuilder()
        spannableStringBuilder.append(replace as CharSequence)
        if (indexOf != -1) {
            spannableStringBuilder.setSpan(object : ClickableSpan() {
                override fun onClick(view: View) {
                    disposable = this@RegisterVerifyCodeFragment.presenter.sendRegisterCode(
                        this@RegisterVerifyCodeFragment.account
                    )
                }

                override fun updateDrawState(textPaint: TextPaint) {
                    super.updateDrawState(textPaint)
                    textPaint.color = resolveColor(getAppContext(), 1)
                    textPaint.isUnderlineText = false
                }
            }, indexOf, length, 0)
        }
        // ClickableSpan only receives taps when the TextView has LinkMovementMethod.
        this.noReceiveHintView.setMovementMethod(LinkMovementMethod.getInstance())
        this.noReceiveHintView.setText(spannableStringBuilder, TextView.BufferType.SPANNABLE)
        // Shows the starting value of 60 that CountdownThread counts down from. For zh-CN it uses
        // full-width parentheses with no space.
        resendView.text = if (Business.language == "zh-CN") {
            resendLabel + "（60）"
        } else {
            resendLabel + " (60)"
        }
        // If initView runs while a countdown is still active, the typed code and the timer are
        // kept.
        if (!isCounting) {
            codeView.clearContent()
            startCountdown()
        }
    }

    /**
     * isCounting must be true before start(), or the thread's while loop would exit on its first
     * check.
     */
    fun startCountdown() {
        resendView.isEnabled = false
        countdownThread?.apply {
            interrupt()
            countdownThread = null
        }
        countdownThread = CountdownThread()
        isCounting = true
        countdownThread?.start()
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        requireArguments().getString("account", "").let {
            account = it
        }
        // The match decides which value CouldNotReceiveTheVerificationCodeHintFragment receives as
        // bindType.
        bindType = if (Patterns.EMAIL_ADDRESS.matcher(account).matches()) {
            2
        } else {
            1
        }
    }

    override fun getLayoutId2(): Int {
        return R.layout.fragment_register_code
    }

    override fun onResume() {
        super.onResume()
        presenter.view = this
        titleView.text = TextManager.getText(StringKey.REGISTER_TITLE)
        noCodeView.text = TextManager.getText(StringKey.NO_CODE_HINT)
        if (Patterns.PHONE.matcher(account).matches()) {
            hint1View.text = TextManager.getText(StringKey.SEND_PHONE_CODE_HINT)
                .replace("[phone_number]", account)
        } else {
            hint1View.text = TextManager.getText(StringKey.SEND_EMAIL_CODE_HINT)
                .replace("[email_address]", account)
        }
        // Tick and finish messages skip view updates while paused, so this restores the enabled
        // label if the countdown finished meanwhile. The no-receive hint is shown only for
        // accounts containing "@".
        if (countdownThread?.isAlive != true) {
            resendView.text = resendLabel
            resendView.isEnabled = true
            if (account.contains("@")) {
                if (noReceiveHintView.visibility != View.VISIBLE) {
                    noReceiveHintView.visibility = View.VISIBLE
                }
            }
        }
    }


    /**
     * Starts a fresh 60-second countdown.
     */
    override fun onSuccess() {
        this.startCountdown()
    }

    /**
     * Stops the thread and drops queued messages so the handler does not update views after
     * destroy.
     */
    override fun onDestroy() {
        countdownThread?.interrupt()
        countdownThread = null
        resendHandler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    override fun showEmail(email: String) {
    }

    override fun onRequestFailed() {
    }

    @SuppressLint("HandlerLeak")
    inner class ResendHandler : Handler() {

        override fun handleMessage(message: Message) {
            super.handleMessage(message)
            // 1 is a tick with the remaining seconds in arg1, 2 marks the countdown as finished,
            // and 3 resets it.
            when (message.what) {
                1 -> {
                    // Drops ticks still queued after the countdown was stopped.
                    if (!isCounting) {
                        return
                    }
                    if (isResumed) {
                        resendView.isEnabled = false
                        resendView.text = if (Business.language == "zh-CN") {
                            "$resendLabel（${message.arg1}）"
                        } else {
                            "$resendLabel (${message.arg1})"
                        }
                    }
                }

                2 -> {
                    // State is cleared even when not resumed; only the view update waits for
                    // onResume.
                    isCounting = false
                    countdownThread?.apply {
                        interrupt()
                        countdownThread = null
                    }
                    if (!isResumed) {
                        return
                    }
                    resendView.text = resendLabel
                    resendView.isEnabled = true
                    if (account.contains("@")) {
                        if (noReceiveHintView.visibility != View.VISIBLE) {
                            noReceiveHintView.visibility = View.VISIBLE
                        }
                    }
                }
                3 ->{
                    isCounting = false
                    countdownThread?.apply {
                        interrupt()
                        countdownThread = null
                    }
                    // Clears the input and shows a disabled label at 60, without starting a new
                    // thread.
                    codeView.clearContent()
                    if (!isResumed) {
                        return
                    }
                    resendView.text = if (Business.language == "zh-CN") {
                        resendLabel + "（60）"
                    } else {
                        resendLabel + " (60)"
                    }
                    resendView.isEnabled = false
                }
                else -> {}
            }
        }
    }

    /**
     * Counts down from 60 in one-second steps on its own thread.
     */
    inner class CountdownThread : Thread() {
        @Volatile
        private var cancelled = false
        private var remainingSeconds = 60

        /**
         * Sets cancelled alongside the normal interrupt, which is what the run loop checks.
         */
        override fun interrupt() {
            super.interrupt()
            cancelled = true
        }

        override fun run() {
            super.run()
            // SystemClock.sleep does not return early on interrupt, so an interrupted thread still
            // finishes its current sleep before leaving.
            while (isCounting && !cancelled) {
                // SystemClock.sleep does not return early on interrupt, so the cancelled flag set
                // in interrupt() is what ends this loop, after the current sleep and without
                // posting again.
                SystemClock.sleep(1000L)
                if (cancelled) break
                // The clamp keeps the count at 0. After 60 passes it posts a tick with 0 and then
                // message 2.
                if (remainingSeconds > 0) {
                    remainingSeconds--
                }
                resendHandler.sendMessage(Message().apply {
                    this.what = 1
                    arg1 = remainingSeconds
                })
                // Message 2 interrupts this thread, so the next pass breaks right after its sleep.
                if (remainingSeconds == 0) {
                    resendHandler.sendEmptyMessage(2)
                }
            }
        }
    }
}
