/*
 * Shows the warning screen before account deletion: a title, three localized hints each prefixed
 * by one extra character that carries a colour span, and buttons to go on or back out. initViews
 * binds the views and builds the hints and button texts. onResume sets the title and rebuilds the
 * hints and buttons from current TextManager strings. Next pushes a new DeleteAccountFragment,
 * while Cancel and Back both pop the stack.
 */
package com.lorrotor.homgar.ui.fragment

import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import com.lorrotor.homgar.R
import com.lorrotor.homgar.base.BaseFragment
import extension.ButtonClickBindScope
import text.StringKey
import app.text.TextManager

class DeleteAccountHintFragment : BaseFragment() {
    lateinit var tvTitle: TextView
    lateinit var tvHint1: TextView
    lateinit var tvHint2: TextView
    lateinit var tvHint3: TextView
    lateinit var btnNext: Button
    lateinit var btnCancel: Button
    lateinit var btnBack: ImageButton
    
    /**
     * Emptied by clearViewCache in onDestroyView; nothing here adds entries.
     */
    val viewCache = mutableMapOf<Any, Any>()

    override fun getLayoutId(): Int {
        return R.layout.fragment_delete_account_hint
    }

    override fun initViews() {
        tvTitle = requireView().findViewById(R.id.tvTitle)
        tvHint1 = requireView().findViewById(R.id.tvHint1)
        tvHint2 = requireView().findViewById(R.id.tvHint2)
        tvHint3 = requireView().findViewById(R.id.tvHint3)
        btnNext = requireView().findViewById(R.id.btnNext)
        btnCancel = requireView().findViewById(R.id.btnCancel)
        btnBack = requireView().findViewById(R.id.btnBack)

        // The button texts are set again in onResume.
        btnNext.text = TextManager.TextLookup.getText(StringKey.BUTTON_NEXT_TEXT)
        btnCancel.text = TextManager.TextLookup.getText(StringKey.BUTTON_CANCEL_TEXT)

        // Colours the leading character of each hint
        val colorSpan = ForegroundColorSpan(0)
        
        // The span covers index 0 to 1, only the prepended character; SPAN_INCLUSIVE_EXCLUSIVE
        // means text inserted at index 0 would join the span while text at index 1 would not.
        tvHint1.text = SpannableStringBuilder(
            "\u7f29${TextManager.TextLookup.getText(StringKey.DELETE_ACCOUNT_HINT1)}"
        ).apply {
            setSpan(colorSpan, 0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        }
        
        tvHint2.text = SpannableStringBuilder(
            "\u7f29${TextManager.TextLookup.getText(StringKey.DELETE_ACCOUNT_HINT2)}"
        ).apply {
            setSpan(colorSpan, 0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        }
        
        tvHint3.text = SpannableStringBuilder(
            "\u7f29${TextManager.TextLookup.getText(StringKey.DELETE_ACCOUNT_HINT3)}"
        ).apply {
            setSpan(colorSpan, 0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        }
    }

    override fun setListeners() {
        btnNext.ButtonClickBindScope {
            // Arguments are explicitly null, so DeleteAccountFragment starts with no bundle.
            val fragment = DeleteAccountFragment()
            fragment.arguments = null
            startFragment(fragment)
        }

        // Cancel and the back arrow act the same way and pop just this fragment.
        btnCancel.ButtonClickBindScope {
            popBackStack()
        }

        btnBack.ButtonClickBindScope {
            popBackStack()
        }
    }

    override fun onResume() {
        super.onResume()
        
        // The title is only set here, not in initViews, so it appears once the fragment resumes.
        tvTitle.text = TextManager.TextLookup.getText(StringKey.ACCOUNT_DELETE_ACCOUNT)
        
        // On every resume the hints are rebuilt with the same prefix and colour as in
        // initViews.
        tvHint1.text = SpannableStringBuilder("\u7f29${TextManager.TextLookup.getText(StringKey.DELETE_ACCOUNT_HINT1)}").apply { setSpan(ForegroundColorSpan(0), 0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE) }
        tvHint2.text = SpannableStringBuilder("\u7f29${TextManager.TextLookup.getText(StringKey.DELETE_ACCOUNT_HINT2)}").apply { setSpan(ForegroundColorSpan(0), 0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE) }
        tvHint3.text = SpannableStringBuilder("\u7f29${TextManager.TextLookup.getText(StringKey.DELETE_ACCOUNT_HINT3)}").apply { setSpan(ForegroundColorSpan(0), 0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE) }
        btnCancel.text = TextManager.TextLookup.getText(StringKey.BUTTON_CANCEL_TEXT)
        btnNext.text = TextManager.TextLookup.getText(StringKey.BUTTON_NEXT_TEXT)
    }

    /**
     * Called from onDestroyView after the base class has torn down the view.
     */
    override fun clearViewCache() {
        viewCache.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }
}
