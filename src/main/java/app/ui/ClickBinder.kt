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
    fun bindClick(view: View?, action: (View) -> Any?) {
        view?.setOnClickListener { if (accept(it)) action(it) }
    }

    @JvmStatic
    fun bind(view: View?, action: (View) -> Any?) = bindClick(view, action)

    @JvmStatic
    fun setOnClick(view: View?, action: (View) -> Any?) = bindClick(view, action)

    @JvmStatic
    fun onClick(view: View?, action: (View) -> Any?) = bindClick(view, action)

    @JvmStatic
    fun setClickListener(view: View?, action: (View) -> Any?) = bindClick(view, action)

    @JvmStatic
    fun setOnSingleClick(view: View?, action: (View) -> Any?) = bindClick(view, action)

    @JvmStatic
    fun setOnClickListener(view: View?, action: (View) -> Any?) = bindClick(view, action)

    @JvmStatic
    fun clicks(view: View?, action: (View) -> Any?) = bindClick(view, action)

    @JvmStatic
    fun throttleFirstClick(view: View?, action: (View) -> Any?) = bindClick(view, action)

    /** Item clicks of a list or grid, with the same repeat guard per list. */
    @JvmStatic
    fun bindItemClick(view: AdapterView<*>?, action: (AdapterView<*>, View, Int, Long) -> Any?) {
        view?.setOnItemClickListener { parent, itemView, position, id ->
            if (accept(parent)) action(parent, itemView, position, id)
        }
    }

    @JvmStatic
    fun setOnItemClick(view: AdapterView<*>?, action: (AdapterView<*>, View, Int, Long) -> Any?) =
        bindItemClick(view, action)

    @JvmStatic
    fun onItemClick(view: AdapterView<*>?, action: (AdapterView<*>, View, Int, Long) -> Any?) =
        bindItemClick(view, action)
}
