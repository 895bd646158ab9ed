package app.ui

import android.os.SystemClock
import android.view.View
import android.widget.AdapterView
import java.util.WeakHashMap

/**
 * Binds click handlers that ignore repeated taps: a click on the same view within
 * CLICK_INTERVAL_MS of the last accepted one is dropped, so a double tap opens one screen and
 * sends one request. The names are the forms the screens call.
 */
object ClickBinder {

    private const val CLICK_INTERVAL_MS = 500L
    private val lastClicks = WeakHashMap<Any, Long>()

    private fun accept(target: Any): Boolean {
        val now = SystemClock.elapsedRealtime()
        synchronized(lastClicks) {
            val last = lastClicks[target]
            if (last != null && now - last < CLICK_INTERVAL_MS) return false
            lastClicks[target] = now
        }
        return true
    }

    @JvmStatic
    fun <R> bindClick(view: View?, action: (View) -> R) {
        view?.setOnClickListener { if (accept(it)) action(it) }
    }

    @JvmStatic
    fun <R> bind(view: View?, action: (View) -> R) = bindClick(view, action)

    @JvmStatic
    fun <R> setOnClick(view: View?, action: (View) -> R) = bindClick(view, action)

    @JvmStatic
    fun <R> onClick(view: View?, action: (View) -> R) = bindClick(view, action)

    @JvmStatic
    fun <R> setClickListener(view: View?, action: (View) -> R) = bindClick(view, action)

    @JvmStatic
    fun <R> setOnSingleClick(view: View?, action: (View) -> R) = bindClick(view, action)

    @JvmStatic
    fun <R> setOnClickListener(view: View?, action: (View) -> R) = bindClick(view, action)

    @JvmStatic
    fun <R> clicks(view: View?, action: (View) -> R) = bindClick(view, action)

    @JvmStatic
    fun <R> throttleFirstClick(view: View?, action: (View) -> R) = bindClick(view, action)

    /** Item clicks of a list or grid, with the same repeat guard per list. */
    @JvmStatic
    fun <R> bindItemClick(view: AdapterView<*>?, action: (AdapterView<*>, View, Int, Long) -> R) {
        view?.setOnItemClickListener { parent, itemView, position, id ->
            if (accept(parent)) action(parent, itemView, position, id)
        }
    }

    @JvmStatic
    fun <R> setOnItemClick(view: AdapterView<*>?, action: (AdapterView<*>, View, Int, Long) -> R) =
        bindItemClick(view, action)

    @JvmStatic
    fun <R> onItemClick(view: AdapterView<*>?, action: (AdapterView<*>, View, Int, Long) -> R) =
        bindItemClick(view, action)
}
