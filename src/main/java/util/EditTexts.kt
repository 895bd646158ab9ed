package util

import android.widget.EditText

/** Puts the caret after the last character. */
fun EditText.moveCursorToEnd() {
    setSelection(text.length)
}
