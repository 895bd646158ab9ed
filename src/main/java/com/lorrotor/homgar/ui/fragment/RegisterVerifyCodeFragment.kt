/*
 * Drives the registration step where the user types a verification code sent to the account read
 * from the "account" argument in onCreate. A background CountdownThread posts one message per
 * second to CountdownHandler, which updates the resend label and re-enables it at zero. Each
 * message carries its sending thread, so messages from a replaced thread are dropped. Button taps
 * go to RegisterPresenter (resend, verify, fetch send content), which calls back through
 * RegisterView methods to restart the countdown or open the email-verify or password fragment.
 * onResume re-attaches the view and reloads the localized texts.
 */
package com.lorrotor.homgar.ui.fragment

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

import app.ui.ClickBinder
import theme.ThemeColors
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.http.configuration
import com.lorrotor.homgar.base.BaseFragment
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.ui.widget.VerifyCodeView.VerifyCodeView
import contract.RegisterView
import text.StringKey
import app.text.TextManager
import consumer.ErrorConsumer
import presenter.RegisterPresenter
import app.consumer.ResultConsumer
import app.ui.adapter.ViewUtilsKt

import okhttp3.MediaType
import okhttp3.RequestBody

import org.json.JSONObject

class RegisterVerifyCodeFragment : BaseMvpFragment<RegisterPresenter>(), RegisterView {
    
    /**
     * Stays empty until onCreate reads the "account" argument; requireArguments throws if the
     * fragment was created without arguments.
     */
    private var account: String = ""

    private lateinit var tvTitle: TextView
    private lateinit var tvSubTitle: TextView
    private lateinit var tvHint: TextView
    private lateinit var tvHint1: TextView
    private lateinit var tvResend: TextView
    private lateinit var btnBack: ImageButton
    private lateinit var codeView: VerifyCodeView
    private lateinit var btnNext: Button
    private lateinit var tvNoReceiveHint: TextView

    /**
     * Written on the handler's thread and read by the loop in CountdownThread.run; it lives on the
     * fragment rather than the view, so it outlasts a rebuilt view.
     */
    private var isCounting = false
    private var countdownThread: CountdownThread? = null
    /**
     * The no-argument Handler constructor binds to the Looper of the thread constructing the
     * fragment, so all label updates run there.
     */
    private val handler = CountdownHandler()

    override fun getLayoutId(): Int {
        return R.layout.fragment_register_code
    }

    override fun initViews() {
        presenter = RegisterPresenter()
        requirePresenter().view = this
        
        tvTitle = requireView().findViewById(R.id.tvTitle)
        tvSubTitle = requireView().findViewById(R.id.tvSubTitle)
        tvHint = requireView().findViewById(R.id.tvHint)
        tvHint1 = requireView().findViewById(R.id.tvHint1)
        tvResend = requireView().findViewById(R.id.tvResend)
        btnBack = requireView().findViewById(R.id.btnBack)
        codeView = requireView().findViewById(R.id.codeView)
        btnNext = requireView().findViewById(R.id.btnNext)
        tvNoReceiveHint = requireView().findViewById(R.id.tvNoReceiveHint)

        tvNoReceiveHint.setTextColor(ThemeColors.getColor(hostContext(), 1))
        // Assigning flags replaces every paint flag, including anti-aliasing, which is why the
        // next line turns it back on.
        tvNoReceiveHint.paint.flags = Paint.UNDERLINE_TEXT_FLAG
        tvNoReceiveHint.paint.isAntiAlias = true

        // Start countdown only if not already counting
        tvResend.text = "60"
        // If this runs again while a countdown is active, the running thread is kept and the "60"
        // set above stays only until its next tick.
        if (!isCounting) {
            codeView.requestInput()
            startCountdown()
        }
    }

    override fun initListeners() {
        ClickBinder.setOnClick(btnBack) {
            popBackStack()
        }

        // Next is enabled only once the code view reports a complete code, so verifyCode is never
        // sent for a partial entry.
        codeView.setInputCompleteListener(object : VerifyCodeView.InputCompleteListener {
            override fun onInputComplete() {
                btnNext.isEnabled = true
            }

            override fun onInputIncomplete() {
                btnNext.isEnabled = false
            }
        })

        ClickBinder.setOnClick(tvResend) {
            BaseFragment.hideKeyboard(codeView)
            
            // Send Verify Code Request
            disposable = requirePresenter().sendVerifyCode(0, account)
        }

        ClickBinder.setOnClick(tvNoReceiveHint) {
            // Fetch the register send content for this account
            val presenter = requirePresenter()
            val email = account
            presenter.view?.showLoading()
            val jsonObject = JSONObject()
            jsonObject.put("email", email)
            jsonObject.put("appCode", "1")
            val body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString())
            disposable = configuration(presenter.client.getRegisterSendContent(body))
                .`as`(presenter.view!!.lifecycleConverter())
                .subscribe(ResultConsumer(presenter, 22), ErrorConsumer(presenter, 22))
        }

        ClickBinder.setOnClick(btnNext) {
            // Verify now
            val presenter = requirePresenter()
            disposable = presenter.verifyCode(0, codeView.getEditContent(), account)
        }
    }

    /**
     * Resetting the view here re-attaches it after returning from another fragment.
     */
    override fun onResume() {
        super.onResume()
        requirePresenter().view = this
        
        ViewUtilsKt.setTextFromResult(TextManager.TextLookup, StringKey.REGISTER_TITLE, tvTitle)
        tvSubTitle.text = TextManager.TextLookup.getText(StringKey.REGISTER_SMALL_TITLE)
        tvHint.text = TextManager.TextLookup.getText(StringKey.REGISTER_VERIFICATION_CODE)
        tvHint1.text = if (account.contains("@")) {
             TextManager.TextLookup.getText(StringKey.REGISTER_GET_CODE_FROM_EMAIL)
        } else {
             TextManager.TextLookup.getText(StringKey.REGISTER_GET_CODE_FROM_MOBILE)
        }
        btnNext.text = TextManager.TextLookup.getText(StringKey.BUTTON_NEXT_TEXT)
        tvNoReceiveHint.text = TextManager.TextLookup.getText(StringKey.REGISTER_CHANGE_VERIFY_METHOD)

        // Covers a countdown that finished while paused: the finish message cleared the thread but
        // skipped the UI, so the resend label is restored here.
        if (countdownThread == null || !countdownThread!!.isAlive) {
            tvResend.text = TextManager.TextLookup.getText(StringKey.REGISTER_RESEND)
            tvResend.isEnabled = true
            tvResend.setTextColor(resources.getColor(R.color.black))
            
            if (account.contains("@")) {
                if (tvNoReceiveHint.visibility == View.GONE) {
                    tvNoReceiveHint.visibility = View.VISIBLE
                }
            }
        }
    }

    override fun onRetry() {
        // Restarts from 60 with a new thread; the old thread is cancelled and its pending messages
        // are ignored by the handler.
        startCountdown()
    }

    override fun showEmailVerify(content: String, targetEmail: String) {
        val args = Bundle()
        args.putString("account", account)
        args.putString("content", content)
        args.putString("target_email", targetEmail)
        val fragment = RegisterEmailVerifyFragment()
        fragment.arguments = args
        openFragment(fragment)
    }

    override fun showPasswordStep(token: String) {
        val args = Bundle()
        args.putString("account", account)
        args.putString("temp_token", token)
        val fragment = RegisterPasswordFragment()
        fragment.arguments = args
        openFragment(fragment)
    }
    
    override fun onEmailChanged(email: String) {}

    private fun startCountdown() {
        tvResend.isEnabled = false
        // SystemClock.sleep does not abort on interrupt, so the old thread may post one more tick
        // after this; the handler drops it because its obj no longer matches countdownThread.
        countdownThread?.interrupt()
        countdownThread = CountdownThread()
        isCounting = true
        countdownThread?.start()
    }

    override fun onRequestComplete() {}

    /**
     * Counts from 60: the first tick reports 59 after one second, and the sixtieth tick reports 0
     * followed by the finish message.
     */
    private inner class CountdownThread : Thread() {
        /**
         * Set by interrupt and checked once per loop pass, after each full one-second sleep.
         */
        var cancelled = false
        var remainingSeconds = 60

        override fun interrupt() {
            super.interrupt()
            cancelled = true
        }

        override fun run() {
            super.run()
            // The loop does not stop by itself at zero; it ends when the finish message clears
            // isCounting and cancels this thread.
            while (isCounting && !cancelled) {
                SystemClock.sleep(1000)
                if (remainingSeconds > 0) {
                    remainingSeconds--
                }
                
                val msg = Message()
                msg.what = 1
                msg.arg1 = remainingSeconds
                // The sender identity lets the handler discard ticks from a thread replaced by
                // startCountdown.
                msg.obj = this
                handler.sendMessage(msg)
                
                if (remainingSeconds == 0) {
                    handler.sendMessage(handler.obtainMessage(2, this))
                }
            }
        }
    }

    @SuppressLint("HandlerLeak")
    private inner class CountdownHandler : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            // Reset messages skip this check, so they apply whatever thread sent them.
            if ((msg.what == 1 || msg.what == 2) && msg.obj !== countdownThread) return
            when (msg.what) {
                1 -> { // Tick
                    // Ticks arriving while paused change no views; onResume or the finish message
                    // sets the label later.
                    if (isCounting && isResumed) {
                        tvResend.isEnabled = false
                        tvResend.text = msg.arg1.toString()
                        tvResend.setTextColor(resources.getColor(R.color.text_color_gray))
                    }
                }
                2 -> { // Finish
                    isCounting = false
                    // Clearing the reference makes any later message from this thread fail the
                    // sender check above.
                    countdownThread?.interrupt()
                    countdownThread = null
                    
                    if (isResumed) {
                        ViewUtilsKt.setTextFromResult(TextManager.TextLookup, StringKey.REGISTER_RESEND, tvResend)
                        tvResend.isEnabled = true
                        tvResend.setTextColor(resources.getColor(R.color.black))
                        if (account.contains("@")) {
                            if (tvNoReceiveHint.visibility == View.GONE) {
                                tvNoReceiveHint.visibility = View.VISIBLE
                            }
                        }
                    }
                }
                3 -> { // Reset
                    // Unlike finish, this leaves the resend label disabled and gray instead of
                    // offering a resend.
                    isCounting = false
                    countdownThread?.interrupt()
                    countdownThread = null
                    codeView.editText.setText("") // Clear verify code
                    if (isResumed) {
                        tvResend.text = "60"
                        tvResend.isEnabled = false
                        tvResend.setTextColor(resources.getColor(R.color.text_color_gray))
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        countdownThread?.interrupt()
        countdownThread = null
        // Removes queued ticks so none reach this fragment's views after destruction.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        account = requireArguments().getString("account", "")
    }
}
