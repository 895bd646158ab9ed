package scrollbar

import androidx.recyclerview.widget.RecyclerView
import com.lorrotor.homgar.smartPlus.ui.widget.smartScrollBar.SmartScrollBar

/** Redraws the bound [SmartScrollBar] as its RecyclerView scrolls. */
class ScrollBarScrollListener(private val scrollBar: SmartScrollBar) : RecyclerView.OnScrollListener() {
    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        scrollBar.invalidate()
    }
}
