/*
 * Shows panel entries in a RecyclerView in one of two modes. In normal mode each row carries an
 * add icon, and in edit mode it carries a delete icon and a visible sort handle. Clicks and drag
 * starts go to listener. The nested DragCallback reports drag moves to its own DragListener, and
 * DragCallbackWrapper keeps a reference to that callback inside the ItemTouchHelper.
 */
package app.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ui.onClick
import com.lorrotor.homgar.R
import com.lorrotor.homgar.bean.DevicePanel

/** 场景布局（面板布局） 适配器 */
class DevicePanelAdapter(private val context: Context, var panels: ArrayList<DevicePanel>) : RecyclerView.Adapter<DevicePanelAdapter.PanelHolder>() {
    /**
     * Read on each bind, so rows already drawn keep their old mode until the adapter rebinds them.
     */
    var mode = MODE_NORMAL
    var listener: PanelListener? = null
    companion object {
        const val MODE_NORMAL = 1
        const val MODE_EDIT = 2
    }

    interface PanelListener {
        fun onStartDrag(holder: PanelHolder)
        fun onItemClick(position: Int)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PanelHolder {
        val itemView = LayoutInflater.from(context).inflate(R.layout.item_panel, parent, false)
        return PanelHolder(itemView)
    }

    override fun getItemCount(): Int {
        return panels.size
    }

    override fun onBindViewHolder(holder: PanelHolder, position: Int) {
        val panel = panels[position]
        holder.nameText.text = panel.getEventDisplayName(true)
        if (mode == MODE_NORMAL){
            holder.deleteButton.setImageResource(R.mipmap.img_panel_add)
            holder.sortIcon.visibility = View.INVISIBLE
            holder.itemView.onClick {
                // Reports -1 when the bound position equals panels.size, and reports the position
                // otherwise.
                listener?.onItemClick(if(panels.size == holder.bindingAdapterPosition) -1 else holder.bindingAdapterPosition)
            }
            // Clears any drag handler that the row picked up while it was bound in edit mode.
            holder.sortIcon.setOnTouchListener(null)
        }else if (mode == MODE_EDIT){
            holder.deleteButton.setImageResource(R.mipmap.img_room_delete)
            holder.sortIcon.visibility = View.VISIBLE
            holder.itemView.onClick {
                listener?.onItemClick(holder.bindingAdapterPosition)
            }
            // A drag starts as soon as the finger touches the sort handle. Returning false leaves
            // the event for other handlers.
            holder.sortIcon.setOnTouchListener { _, event ->
                if (event.action == MotionEvent.ACTION_DOWN){
                    listener?.onStartDrag(holder)
                }
                false
            }
        }
        // The divider is optional in the layout and is hidden above the first row only.
        holder.divider?.let {
           if (position != 0){
               it.visibility = View.VISIBLE
           }else{
               it.visibility = View.INVISIBLE
           }
        }
    }
    class PanelHolder(itemView: View): RecyclerView.ViewHolder(itemView){
        var nameText: TextView = itemView.findViewById(R.id.tvName)
        var divider: View? = itemView.findViewById(R.id.line)
        var deleteButton: ImageView = itemView.findViewById(R.id.btnDelete)
        var sortIcon: ImageView = itemView.findViewById(R.id.ivSort)
    }

    class DragCallback : ItemTouchHelper.Callback() {
        var dragListener: DragListener? = null
        var longPressDragEnabled = false
        /**
         * For a grid, rows drag in all four directions and never swipe. A vertical list drags up
         * and down and marks left and right for swipe, and a horizontal list does the reverse. Any
         * other layout manager gets 0, which disables movement.
         */
        override fun getMovementFlags(
            recyclerView: RecyclerView,
            viewHolder: RecyclerView.ViewHolder
        ): Int {
            val lm = recyclerView.layoutManager
            if (lm is GridLayoutManager) {
                return makeMovementFlags(
                    ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT,
                    0
                )
            } else if (lm is LinearLayoutManager) {
                when (lm.orientation) {
                    RecyclerView.VERTICAL -> return makeMovementFlags(
                        ItemTouchHelper.UP or ItemTouchHelper.DOWN,
                        ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT
                    )
                    RecyclerView.HORIZONTAL -> return makeMovementFlags(
                        ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT,
                        ItemTouchHelper.UP or ItemTouchHelper.DOWN
                    )
                }
            }
            return 0
        }

        /**
         * False by default, so a drag begins only when it is started explicitly, for example from
         * onStartDrag.
         */
        override fun isLongPressDragEnabled(): Boolean {
            return longPressDragEnabled
        }
        /**
         * Swipe gestures never start on their own, despite the swipe flags set for linear layouts.
         */
        override fun isItemViewSwipeEnabled(): Boolean {
            return false
        }
        override fun onMove(
            recyclerView: RecyclerView,
            viewHolder: RecyclerView.ViewHolder,
            target: RecyclerView.ViewHolder
        ): Boolean {
            // Only reports the two positions. Reordering panels and notifying the adapter are left
            // to dragListener. Returning true tells ItemTouchHelper that the move took place.
            dragListener?.onMove(viewHolder.adapterPosition, target.adapterPosition)
            return true
        }

        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
            dragListener?.onItemSwiped(viewHolder.adapterPosition)
        }

        interface DragListener {
            fun onItemSwiped(adapterPosition: Int)
            fun onMove(from: Int, to: Int)
        }
    }

    /**
     * Keeps the callback reachable, so callers can set dragListener or toggle longPressDragEnabled
     * after attaching.
     */
    class DragCallbackWrapper(val dragCallback: DragCallback): ItemTouchHelper(dragCallback)
}
