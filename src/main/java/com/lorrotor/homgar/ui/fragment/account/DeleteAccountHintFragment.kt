/*
 * First step of account deletion, showing a title, three hint paragraphs and next and cancel
 * buttons. Next opens DeleteAccountFragment, while cancel and the back button both pop this
 * fragment. initView finds the views and fills them, and onResume fills the texts again.
 */
package com.lorrotor.homgar.ui.fragment.account

import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import text.StringKey
import app.text.StringResources
import app.ui.ClickBinder
import com.lorrotor.homgar.R
import com.lorrotor.homgar.base.BaseFragment

/**
 * 删除用户账户确认，第一个页面
 */
class DeleteAccountHintFragment : BaseFragment() {
    lateinit var titleView: TextView
    lateinit var hint1View: TextView
    lateinit var hint2View: TextView
    lateinit var hint3View: TextView
    lateinit var nextButton: Button
    lateinit var cancelButton: Button
    lateinit var backButton: ImageButton

    override fun getLayoutId2(): Int {
        return R.layout.fragment_delete_account_hint
    }

    override fun initData() {
        ClickBinder.setOnClick(nextButton) {
            val toFragment = DeleteAccountFragment()
            // DeleteAccountFragment is given no arguments.
            toFragment.setArguments(null)
            startFragment(toFragment)
        }

        // Cancel and back do the same thing: they pop this fragment, and nothing is deleted on
        // this page.
        ClickBinder.setOnClick(cancelButton) {
            popBackStack()
        }

        ClickBinder.setOnClick(backButton) {
            popBackStack()
        }
    }

    override fun initView() {
        titleView = requireView().findViewById(R.id.tvTitle)
        hint1View = requireView().findViewById(R.id.tvHint1)
        hint2View = requireView().findViewById(R.id.tvHint2)
        hint3View = requireView().findViewById(R.id.tvHint3)
        nextButton = requireView().findViewById(R.id.btnNext)
        cancelButton = requireView().findViewById(R.id.btnCancel)
        backButton = requireView().findViewById(R.id.btnBack)
        // The button texts are set here and again in onResume; the title is set only in onResume.
        nextButton.setText(StringResources.defaultLookup.getText(StringKey.BUTTON_NEXT_TEXT))
        cancelButton.setText(StringResources.defaultLookup.getText(StringKey.BUTTON_CANCEL_TEXT))

        // 首字符设为透明色，用作缩进
        val foregroundColorSpan85 = ForegroundColorSpan(0)
        // The placeholder "缩" is put in front, so the range 0 to 1 covers only that character and
        // the hint text itself keeps the view's normal color.
        val hint1: SpannableStringBuilder = SpannableStringBuilder("缩" + StringResources.defaultLookup.getText(StringKey.DELETE_ACCOUNT_HINT1))
        // With INCLUSIVE_EXCLUSIVE, text inserted at index 0 would also be transparent, while text
        // inserted at index 1 would not.
        hint1.setSpan(foregroundColorSpan85, 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        hint1View.setText(hint1)

        val hint2: SpannableStringBuilder = SpannableStringBuilder("缩" + StringResources.defaultLookup.getText(StringKey.DELETE_ACCOUNT_HINT2))
        hint2.setSpan(foregroundColorSpan85, 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        hint2View.setText(hint2)

        val hint3: SpannableStringBuilder = SpannableStringBuilder("缩" + StringResources.defaultLookup.getText(StringKey.DELETE_ACCOUNT_HINT3))
        hint3.setSpan(foregroundColorSpan85, 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        hint3View.setText(hint3)
    }

    override fun onResume() {
        super.onResume()

        // The title and hint texts are read from the string lookup again on every resume, the
        // hints with the same transparent first character as in initView.
        titleView.setText(StringResources.defaultLookup.getText(StringKey.ACCOUNT_DELETE_ACCOUNT))
        hint1View.setText(SpannableStringBuilder("缩" + StringResources.defaultLookup.getText(StringKey.DELETE_ACCOUNT_HINT1)).apply { setSpan(ForegroundColorSpan(0), 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE) })
        hint2View.setText(SpannableStringBuilder("缩" + StringResources.defaultLookup.getText(StringKey.DELETE_ACCOUNT_HINT2)).apply { setSpan(ForegroundColorSpan(0), 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE) })
        hint3View.setText(SpannableStringBuilder("缩" + StringResources.defaultLookup.getText(StringKey.DELETE_ACCOUNT_HINT3)).apply { setSpan(ForegroundColorSpan(0), 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE) })
        cancelButton.setText(StringResources.defaultLookup.getText(StringKey.BUTTON_CANCEL_TEXT))
        nextButton.setText(StringResources.defaultLookup.getText(StringKey.BUTTON_NEXT_TEXT))
    }
}
