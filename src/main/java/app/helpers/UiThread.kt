package app.helpers

import android.content.Context
import android.os.Handler
import android.os.Looper

private val mainHandler = Handler(Looper.getMainLooper())

/** Runs action on the main thread: at once when called there, else posted to it. */
fun Context.runOnUiThread(action: Context.() -> Any?) {
    if (Looper.myLooper() == Looper.getMainLooper()) action() else mainHandler.post { action() }
}
