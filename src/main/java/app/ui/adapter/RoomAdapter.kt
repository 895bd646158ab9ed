/*
 * Lists rooms in a RecyclerView with two modes: in mode 1 a row can be tapped, and in mode 2 rows
 * show delete buttons and sort handles. Each bind sets the views and listeners for the current
 * mode and clears those of the other, and user actions go to OnRoomActionListener.
 * RoomTouchCallback, wrapped by TouchCallbackWrapper as an ItemTouchHelper, decides which drag
 * directions each layout allows and passes moves to its own OnItemMoveListener.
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
import app.ui.ClickBinder
import com.lorrotor.homgar.R
import com.lorrotor.homgar.bean.Room

/**
 * editable controls whether delete buttons show in mode 2 and whether the chevron shows in mode 1.
 * A change to mode or editable reaches a row only when that row is bound again.
 */
class RoomAdapter(private val mContext: Context, private var rooms: ArrayList<Room>, var editable: Boolean) : RecyclerView.Adapter<RoomAdapter.RoomViewHolder>() {
    // 1 = select mode, 2 = edit mode with delete and sort handles
    var mode = 1
    /**
     * Returns the list currently held, which is the instance given to the constructor or to
     * setRooms.
     */
    val roomList get() = rooms

    var listener: OnRoomActionListener? = null

    class RoomViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val deleteButton: ImageView = view.findViewById(R.id.btnDelete)
        val nameView: TextView = view.findViewById(R.id.tvRoom)
        val chevron: ImageView = view.findViewById(R.id.ivChevron)
        val sortButton: ImageView = view.findViewById(R.id.btnSort)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RoomViewHolder {
        return RoomViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_room, parent, false))
    }

    override fun onBindViewHolder(holder: RoomViewHolder, position: Int) {
        holder.nameView.setText(rooms[position].roomName)
        // Any mode other than 1 or 2 sets only the name and leaves buttons and listeners as an
        // earlier bind left them.
        when (mode) {
            2 -> {
                if (editable) {
                    holder.deleteButton.setVisibility(View.VISIBLE)
                } else {
                    holder.deleteButton.setVisibility(View.GONE)
                }
                holder.sortButton.setVisibility(View.VISIBLE)
                holder.chevron.setVisibility(View.GONE)
                // Holders are reused across modes, so this branch removes the mode 1 row click,
                // and the mode 1 branch removes the delete and sort listeners in turn.
                holder.itemView.setOnClickListener(null)
                ClickBinder.onClick(holder.deleteButton) {
                    // adapterPosition is read at click time, so after rows move, the listener gets
                    // the row's current index rather than the one it was bound at.
                    listener?.onDelete(holder.adapterPosition)
                }
                // Reports only ACTION_DOWN, handing the holder to the listener as soon as the
                // handle is touched. Returning false leaves the event unconsumed.
                holder.sortButton.setOnTouchListener { _: View?, event: MotionEvent ->
                    if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                        listener?.onMenuClick(holder)
                    }
                    false
                }
            }
            1 -> {
                holder.deleteButton.setVisibility(View.GONE)
                holder.sortButton.setVisibility(View.GONE)
                if (editable) {
                    holder.chevron.setVisibility(View.VISIBLE)
                } else {
                    holder.chevron.setVisibility(View.GONE)
                }
                ClickBinder.onClick(holder.itemView) {
                    listener?.onItemClick(holder.adapterPosition)
                }
                holder.deleteButton.setOnClickListener(null)
                holder.sortButton.setOnTouchListener(null)
            }
        }
    }

    /**
     * Replaces the list and redraws every row, since no finer change is reported.
     */
    fun setRooms(rooms: ArrayList<Room>) {
        this.rooms = rooms
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return rooms.size
    }

    interface OnRoomActionListener {
        fun onDelete(position: Int)
        fun onMenuClick(holder: RoomViewHolder)
        fun onItemClick(position: Int)
    }

    /**
     * Sets the drag and swipe directions for each layout. Swiping by gesture is off, and
     * long-press drag stays off unless longPressDragEnabled is set, so otherwise a drag starts
     * only through ItemTouchHelper.startDrag.
     */
    class RoomTouchCallback : ItemTouchHelper.Callback() {
        var listener: OnItemMoveListener? = null
        var longPressDragEnabled = false

        override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
            // GridLayoutManager extends LinearLayoutManager, so it has to be checked first. Grids
            // allow dragging in all four directions and no swipe.
            if (recyclerView.layoutManager is GridLayoutManager) {
                return makeMovementFlags(ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT, 0)
            } else if (recyclerView.layoutManager is LinearLayoutManager) {
                // drag along the list's orientation, swipe across it
                val flags = when ((recyclerView.layoutManager as LinearLayoutManager).orientation) {
                    LinearLayoutManager.HORIZONTAL -> {
                        makeMovementFlags(ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT, ItemTouchHelper.UP or ItemTouchHelper.DOWN)
                    }
                    LinearLayoutManager.VERTICAL -> {
                        makeMovementFlags(ItemTouchHelper.UP or ItemTouchHelper.DOWN, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT)
                    }
                    else -> {
                        makeMovementFlags(0, 0)
                    }
                }
                return flags
            }
            // Any other layout manager, or none, allows no movement.
            return 0
        }
        override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
            if (listener != null) {
                listener!!.onMove(viewHolder.adapterPosition, target.adapterPosition)
            }
            // Returns true even without a listener, so the helper treats every move as done. This
            // callback does not reorder any data itself.
            return true
        }

        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
            if (listener != null) {
                listener!!.onSwiped(viewHolder.adapterPosition)
            }
        }
        override fun isLongPressDragEnabled(): Boolean {
            return longPressDragEnabled
        }
        override fun isItemViewSwipeEnabled(): Boolean {
            return false
        }
        interface OnItemMoveListener {
            fun onMove(oldId: Int, newId: Int)
            fun onSwiped(index: Int)
        }
    }

    /**
     * Keeps the callback reachable as a property of the helper it configures.
     */
    class TouchCallbackWrapper(val callback: RoomTouchCallback) : ItemTouchHelper(callback)
}
