package listeners

import android.view.View
import android.widget.EditText
import com.lorrotor.homgar.R
import com.lorrotor.homgar.ui.fragment.login.RetrievePasswordFragment

/**
 * Focus listener of the new-password field of RetrievePasswordFragment ([mode] 1): the clear
 * button shows only while the field has focus and holds text.
 */
class FocusListener(private val fragment: RetrievePasswordFragment, private val mode: Int) : View.OnFocusChangeListener {
    override fun onFocusChange(view: View, hasFocus: Boolean) {
        val clearButton = fragment.requireView().findViewById<View>(R.id.btnClearPassword)
        val empty = (view as? EditText)?.text.isNullOrEmpty()
        clearButton.visibility = if (hasFocus && !empty) View.VISIBLE else View.INVISIBLE
    }
}
