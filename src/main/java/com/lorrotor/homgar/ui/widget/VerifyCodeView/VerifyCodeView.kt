/*
 * A code-entry widget in which a single EditText takes the typed text while up to ten slot
 * layouts, each with a text view and an underline, show the code. init reads the code length and
 * the layout variant from styled attributes and collects the slot views. refreshCodeViews then
 * caps the input length and shows only the first codeLength slots. Text changes go to a
 * VerifyCodeTextWatcher that is given this view, and setMaxCode and clearContent reset the input.
 */
package com.lorrotor.homgar.ui.widget.VerifyCodeView

import android.content.Context
import android.text.InputFilter
import android.util.AttributeSet
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView
import com.lorrotor.homgar.R
import textwatcher.VerifyCodeTextWatcher

class VerifyCodeView
@JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    RelativeLayout(context, attrs, defStyleAttr) {

    interface InputCompleteListener {
        fun onInputComplete()

        fun onInputIncomplete()
    }

    var codeTextViews= arrayOfNulls<TextView>(0)
    var codeUnderlineViews=arrayOfNulls<View>(0)
    // The 6 here is replaced in init by styled attribute 0, which defaults to 4.
    var codeLength = 6

    val textViewIds = intArrayOf(R.id.tv_0,R.id.tv_1,R.id.tv_2,R.id.tv_3,R.id.tv_4,R.id.tv_5,R.id.tv_6,R.id.tv_7,R.id.tv_8,R.id.tv_9)
    val underlineViewIds = intArrayOf(R.id.v_0,R.id.v_1,R.id.v_2,R.id.v_3,R.id.v_4,R.id.v_5,R.id.v_6,R.id.v_7,R.id.v_8,R.id.v_9)
    val layoutIds = intArrayOf(R.id.rl_0,R.id.rl_1,R.id.rl_2,R.id.rl_3,R.id.rl_4,R.id.rl_5,R.id.rl_6,R.id.rl_7,R.id.rl_8,R.id.rl_9)

    var editContent = ""

    // This must run after init has filled codeUnderlineViews. With codeLength 4, rl_0 to rl_3 stay
    // visible, rl_4 to rl_9 are gone, and every underline except the first is deselected.
    fun refreshCodeViews() {
        editText.filters = (arrayOf<InputFilter>(
            MaxLengthFilter(codeLength)
        ))
        textViewIds.forEachIndexed{index: Int, i: Int ->
            findViewById<RelativeLayout>(layoutIds[index]).visibility = if (index < codeLength) View.VISIBLE else View.GONE
            if (index != 0) {
                codeUnderlineViews[index]!!.isSelected = false
            }
        }
    }

    var inputCompleteListener: InputCompleteListener? = null
        private set

    fun setInputCompleteListener(listener: InputCompleteListener?) {
        inputCompleteListener = listener
    }

    val editText: EditText

    init {
        val a =
            context.obtainStyledAttributes(attrs, R.styleable.VerifyCodeView)
        codeLength = a.getInteger(0, 4)
        // An attribute 1 equal to 1 picks the alternate layout; any other value, or no value,
        // picks the default one.
        if (a.getInteger(1, 0) == 1) {
            inflate(context, R.layout.view_verify_code_1, this)
        } else {
            inflate(context, R.layout.view_verify_code, this)
        }
        editContent = ""

        editText = findViewById(R.id.edit_text_view)
        editText.isLongClickable = false
        editText.isCursorVisible = false

        codeTextViews = arrayOfNulls(10)
        codeUnderlineViews = arrayOfNulls(10)

        for(i in textViewIds.indices){
            val tv = findViewById<TextView>(textViewIds[i])
            val view = findViewById<View>(underlineViewIds[i])
            codeTextViews[i] = tv
            if(i == 0){
                view.isSelected = true
            }
            codeUnderlineViews[i] = view
        }

        refreshCodeViews()

        editText.addTextChangedListener(VerifyCodeTextWatcher(this))

        a.recycle()
    }

    fun showKeyboard(){
        val inputMethodManager =
            editText.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        editText.requestFocus()
        // Focus is requested first because the input method opens only for the focused view.
        inputMethodManager.showSoftInput(editText,  0)
    }

    fun setMaxCode(num: Int){
        codeLength = num
        refreshCodeViews()
        // The new filter limits only new input, so clearing the text also removes old text that is
        // longer than the new length.
        editText.setText("")
    }

    fun clearContent(){
        editText.setText("")
    }

}
