package ext

import android.widget.TextView
import app.text.TextManager
import text.StringKey

/** Shows the text of key in the view; [source] is the text source the caller holds (TextManager). */
fun setLocalizedText(source: Any?, key: StringKey, view: TextView) {
    view.text = TextManager.TextLookup.getText(key)
}
