/*
 * Shows a list of views that the caller fills in a RecyclerView. Each item is a FrameLayout that
 * fills its parent, and binding moves the listed view out of any frame that held it into the
 * holder's frame.
 */
package app.gallery

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView

class ChildViewAdapter : RecyclerView.Adapter<FrameViewHolder>() {
    val childrenViews: ArrayList<View> = ArrayList()
    override fun onBindViewHolder(holder: FrameViewHolder, position: Int) {
        val frameLayout = holder.itemView as FrameLayout
        val view = childrenViews[position]
        if (frameLayout.childCount > 0) {
            frameLayout.removeAllViews()
        }
        // A view can have only one parent, so it is removed from its earlier frame, which may be
        // another recycled holder. The cast assumes that parent is a FrameLayout.
        if (view.parent != null) {
            val parent = view.parent as FrameLayout
            parent.removeView(view)
        }
        frameLayout.addView(view)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FrameViewHolder {
        val frameLayout = FrameLayout(parent.context)
        frameLayout.layoutParams = ViewGroup.LayoutParams(-1, -1)
        frameLayout.isSaveEnabled = false
        return FrameViewHolder(frameLayout)
    }

    override fun getItemCount(): Int {
        return childrenViews.size;
    }
}
