package app.gallery

import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView

/** A row of ChildViewAdapter: a FrameLayout that holds one of the adapter's child views at a time. */
class FrameViewHolder(frameLayout: FrameLayout) : RecyclerView.ViewHolder(frameLayout)
