/*
 * Drives the screen where a user enters a verification code during password retrieval, for an
 * account taken from the fragment arguments. A background CountdownThread ticks once a second and
 * posts messages to CountdownHandler, which updates the resend label on the looper of the thread
 * that created the fragment. The presenter sends and checks codes and answers through the view
 * callbacks at the end of the class: onSuccess restarts the countdown, and onCodeVerified opens
 * the password step. The flags isCounting and countdownThread are shared by startCountdown, the
 * thread loop and the handler.
 */
package com.lorrotor.homgar.smartPlus.ui.fragment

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
import app.device.AccountVerifyPresenter
import app.device.mvp.RetrieveVerifyCodeView
import text.StringKey
import app.text.StringResources
import app.ui.adapter.ViewUtilsKt.setTextFromResult
import com.lorrotor.homgar.R
import com.lorrotor.homgar.base.BaseFragment
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.ui.fragment.login.RetrievePasswordFragment
import com.lorrotor.homgar.ui.widget.VerifyCodeView.VerifyCodeView
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import app.ui.onClick
import theme.ThemeColors
import app.device.CommonUtils

class SpRetrieveVerifyCodeFragment :
    BaseMvpFragment<AccountVerifyPresenter>(),
    RetrieveVerifyCodeView {

    /**
     * An account containing "@" is treated as email, which selects the email hint text and enables
     * the customer service email lookup and the no-code hint.
     */
    private var account = ""

    // Email address shown in the "no code received" hint dialog
    private var targetEmail = ""

    override fun onCodeSendResult(content: String, targetEmail: String) {
    }

    /**
     * Set true only in startCountdown and cleared only by handler messages 2 and 3; the thread
     * loop and tick updates both stop once it is false.
     */
    private var isCounting = false
    private var countdownThread: CountdownThread? = null
    private var handler = CountdownHandler()

    private lateinit var tvTitle: TextView
    private lateinit var tvAppName: TextView
    private lateinit var tvHint: TextView
    private lateinit var tvHintSub: TextView
    private lateinit var tvResend: TextView
    private lateinit var btnBack: ImageButton
    private lateinit var codeView: VerifyCodeView
    private lateinit var btnNext: Button
    private lateinit var tvNoReceiveHint: TextView

    override fun getLayoutId(): Int = R.layout.fragment_retrieve_code

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Defaults to an empty string when the key is absent, but requireArguments throws if no
        // bundle was set at all.
        account = requireArguments().getString("account", "")
    }

    override fun initView() {
        // onResume sets the view again, so callbacks keep reaching this fragment after it is
        // resumed.
        presenter = AccountVerifyPresenter().apply { view = this@SpRetrieveVerifyCodeFragment }

        tvTitle = requireView().findViewById(R.id.tvTitle)
        tvAppName = requireView().findViewById(R.id.textView2)
        tvHint = requireView().findViewById(R.id.tvHint)
        tvHintSub = requireView().findViewById(R.id.tvHint1)
        tvResend = requireView().findViewById(R.id.tvResend)
        btnBack = requireView().findViewById(R.id.btnBack)
        codeView = requireView().findViewById(R.id.codeView)
        btnNext = requireView().findViewById(R.id.btnNext)
        tvNoReceiveHint = requireView().findViewById(R.id.tvNoReceiveHint)


        tvAppName.text = appContext.getString(R.string.app_name)
        tvNoReceiveHint.setTextColor(ThemeColors.getColor(appContext, 1))
        tvNoReceiveHint.paint.let {
            it.flags = Paint.UNDERLINE_TEXT_FLAG
            it.isAntiAlias = true
        }

        tvResend.text = "60"
        // isCounting outlives a recreated view, so a countdown that is still running is not
        // restarted or doubled.
        if (!isCounting) {
            codeView.showKeyboard()
            startCountdown()
        }

        if (account.contains("@")) {
            // The address arrives later through showEmail, or is cleared by onRequestFailed.
            presenter.loadCustomerServiceEmail()
        }

    }

    override fun initData() {
        codeView.setInputCompleteListener(object : VerifyCodeView.InputCompleteListener {
            override fun onInputComplete() {
                btnNext.isEnabled = true
            }

            override fun onInputIncomplete() {
                btnNext.isEnabled = false
            }
        })

        tvResend.onClick {
            BaseFragment.hideKeyboard(codeView)
            // The disposable from the previous request is replaced, and a successful send comes
            // back through onSuccess, which restarts the countdown.
            disposable = presenter.sendVerificationCode(1, account)
        }

        tvNoReceiveHint.onClick {
            CommonUtils.showHintDialog(
                StringKey.BUTTON_CONFIRM_TEXT,
                HintDialog.DialogBuilder(appContext).apply {
                    // targetEmail may still be empty here if the lookup failed or has not returned
                    // yet.
                    setHintText(StringResources.getString(StringKey.RETRIEVE_NO_EMAIL_VERIFY_CODE_HINT)
                        .replace("[email_address]", targetEmail))
                },
                false
            )
        }

        // Verify the entered code
        btnNext.onClick {
            disposable = presenter.checkVerificationCode(1, codeView.editContent, account)
        }

        btnBack.onClick {
            popBackStack()
        }


    }


    override fun onResume() {
        super.onResume()
        presenter.view = this
        setTextFromResult(StringResources, StringKey.RETRIEVE_TITLE, tvTitle)
        tvHint.text = StringResources.getString(StringKey.REGISTER_VERIFICATION_CODE)
        tvHintSub.text = if (account.contains("@")) {
            StringResources.getString(StringKey.REGISTER_GET_CODE_FROM_EMAIL)
        } else {
            StringResources.getString(StringKey.REGISTER_GET_CODE_FROM_MOBILE)
        }
        btnNext.text = StringResources.getString(StringKey.BUTTON_NEXT_TEXT)
        tvNoReceiveHint.text = StringResources.getString(StringKey.REGISTER_CHANGE_VERIFY_METHOD)
        val thread = countdownThread
        // With no live thread (message 2 nulls it), the label is restored to an enabled resend
        // link when the user returns.
        if (thread == null || !thread.isAlive) {
            tvResend.text = StringResources.getString(StringKey.REGISTER_RESEND)
            tvResend.isEnabled = true
            tvResend.setTextColor(resources.getColor(R.color.black))
            if (account.contains("@")) {
                // The hint appears only for email accounts with a known address, and the same rule
                // is repeated in message 2.
                if (tvNoReceiveHint.visibility == View.GONE && targetEmail.isNotEmpty()) {
                    tvNoReceiveHint.visibility = View.VISIBLE
                }
            }
        }
    }

    // ═══════════════════════════════════════════════════════
    // Countdown logic
    // ═══════════════════════════════════════════════════════

    private fun startCountdown() {
        tvResend.isEnabled = false
        // Interrupting the old thread first ensures that a single thread keeps posting ticks after
        // a resend.
        countdownThread?.interrupt()
        countdownThread = null
        val thread = CountdownThread()
        countdownThread = thread
        // This must be true before start(), or the loop condition fails and the thread exits at
        // once.
        isCounting = true
        thread.start()
    }

    private inner class CountdownThread : Thread() {
        /**
         * Each new thread starts from 60, so every restart counts the full minute.
         */
        private var secondsLeft = 60
        /**
         * SystemClock.sleep does not end early on interrupt, so this flag is what lets the loop
         * stop after its current one-second sleep.
         */
        private var interrupted = false

        override fun interrupt() {
            super.interrupt()
            interrupted = true
        }

        override fun run() {
            super.run()
            // After 60 iterations the posted values run from 59 down to 0, and reaching 0 also
            // posts message 2. The loop only ends when the handler clears isCounting.
            while (isCounting && !interrupted) {
                SystemClock.sleep(1000L)
                // The guard keeps the value at 0, so an extra iteration before message 2 is
                // handled posts 0 again rather than going negative.
                if (secondsLeft > 0) {
                    --secondsLeft
                }
                val msg = Message().apply {
                    what = 1
                    arg1 = secondsLeft
                }
                handler.sendMessage(msg)
                if (secondsLeft == 0) {
                    handler.sendEmptyMessage(2)
                }
            }
        }
    }

    @SuppressLint("HandlerLeak")
    private inner class CountdownHandler : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            when (msg.what) {
                // Ticks arriving while paused are dropped, because onResume or message 2 restores
                // the label.
                1 -> if (isCounting && isResumed) {
                    tvResend.apply {
                        isEnabled = false
                        text = "${msg.arg1}"
                        setTextColor(this@SpRetrieveVerifyCodeFragment.resources.getColor(R.color.text_color_gray))
                    }
                }
                2 -> {
                    // Counting state is cleared even when paused, and only the view updates are
                    // skipped by the return below.
                    isCounting = false
                    countdownThread?.interrupt()
                    countdownThread = null
                    if (!isResumed) return
                    setTextFromResult(StringResources, StringKey.REGISTER_RESEND, tvResend)
                    tvResend.apply {
                        isEnabled = true
                        setTextColor(this@SpRetrieveVerifyCodeFragment.resources.getColor(R.color.black))
                    }
                    if (account.contains("@")) {
                        if (tvNoReceiveHint.visibility == View.GONE && targetEmail.isNotEmpty()) {
                            tvNoReceiveHint.visibility = View.VISIBLE
                        }
                    }
                }
                3 -> {
                    // Clears the typed code and shows a disabled "60" without starting a new
                    // thread.
                    isCounting = false
                    countdownThread?.interrupt()
                    countdownThread = null
                    codeView.clearContent()
                    if (!isResumed) return
                    tvResend.apply {
                        text = "60"
                        isEnabled = false
                        setTextColor(this@SpRetrieveVerifyCodeFragment.resources.getColor(R.color.text_color_gray))
                    }
                }
            }
        }
    }

    override fun showEmail(email: String) {
        // The hint is only revealed once the countdown has ended, in onResume or message 2.
        targetEmail = email
    }

    override fun onRequestFailed() {
        // An empty address keeps the no-code hint hidden.
        targetEmail = ""
    }

    override fun onSuccess() {
        startCountdown()
    }

    /**
     * The next step receives the account and the token under the keys "account" and "temp_token".
     */
    override fun onCodeVerified(tempToken: String) {
        val bundle = Bundle().apply {
            putString("account", account)
            putString("temp_token", tempToken)
        }
        startFragment(RetrievePasswordFragment().apply {
            arguments = bundle
        })
    }
}
