package textwatcher

import android.text.Editable
import android.text.TextWatcher
import com.lorrotor.homgar.ui.widget.VerifyCodeView.VerifyCodeView

/**
 * Mirrors the hidden input of a VerifyCodeView into its slots: each slot shows its character,
 * the underline of the next empty slot is selected, and the listener hears whether all
 * codeLength characters are in.
 */
class VerifyCodeTextWatcher(private val view: VerifyCodeView) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(editable: Editable?) {
        val content = editable?.toString() ?: ""
        view.editContent = content
        for (index in 0 until view.codeLength) {
            view.codeTextViews[index]?.text = if (index < content.length) content[index].toString() else ""
            view.codeUnderlineViews[index]?.isSelected = index == content.length
        }
        if (content.length >= view.codeLength) {
            view.inputCompleteListener?.onInputComplete()
        } else {
            view.inputCompleteListener?.onInputIncomplete()
        }
    }
}
