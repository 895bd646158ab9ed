/*
 * Shows a help text for users who did not receive a verification code. The wording is phone or
 * email, depending on the bindType argument, and the back image calls popBackStack.
 */
package com.lorrotor.homgar.ui.fragment.account

import android.widget.ImageView
import android.widget.TextView
import text.StringKey
import app.text.TextManager
import app.ui.adapter.ViewUtilsKt.setTextFromResult
import com.lorrotor.homgar.R
import com.lorrotor.homgar.base.BaseFragment
import app.ui.ClickBinder

class CouldNotReceiveTheVerificationCodeHintFragment : BaseFragment() {

    var bindType = 1

    lateinit var hintTextView: TextView
    lateinit var titleTextView: TextView
    lateinit var backImageView: ImageView

    /**
     * These views must be bound here before onResume or initData use them, or the lateinit access
     * throws.
     */
    override fun initView() {
        hintTextView = requireView().findViewById(R.id.txt_hint)
        titleTextView = requireView().findViewById(R.id.txt_title)
        backImageView = requireView().findViewById(R.id.img_back)
    }

    override fun onResume() {
        super.onResume()
        // bindType is read on every resume. requireArguments throws if the fragment has no
        // arguments bundle, and a missing key falls back to 1.
        bindType = requireArguments().getInt("bindType", 1)
        setTextFromResult(TextManager.lookup, StringKey.NO_CODE_RECEIVED_SUB_TITLE, titleTextView)
        // A value of 1 selects the phone hint, and any other value, such as 2, selects the email
        // hint.
        if (bindType == 1) {
            hintTextView.text = TextManager.lookup.getText(StringKey.NO_PHONE_CODE_HINT)
        } else {
            hintTextView.text = TextManager.lookup.getText(StringKey.NO_EMAIL_CODE_HINT)
        }
    }

    override fun getLayoutId2(): Int {
        return R.layout.fragment_couldnot_receive_verification_code_hint
    }

    override fun initData() {
        ClickBinder.setOnClickListener(backImageView) { popBackStack() }
    }

    companion object {
        const val defaultIndex = 0
    }
}
