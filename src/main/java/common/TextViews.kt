package common

import android.widget.TextView
import app.ui.adapter.ViewUtilsKt
import text.StringKey

/** Puts the text of key on view (the receiver is not read). */
fun Any?.applyText(key: StringKey, view: TextView) = ViewUtilsKt.setTextFromResult(this, key, view)
