/*
 * Shows DevicePanel entries as rows with an image, a display name and an operate icon, and links
 * those rows to drag-to-reorder through ItemTouchHelper. onBindViewHolder chooses icons and
 * visibility from mode and editable, then forwards taps and sort-handle presses to DeviceListener.
 * DeviceTouchCallback is kept reachable through DeviceTouchCallbackHolder and reports drags and
 * swipes as adapter positions to DeviceMoveListener. Neither class edits devices itself, so
 * reordering the list and notifying the adapter are left to those listeners.
 */
package adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.ItemTouchHelper.DOWN
import androidx.recyclerview.widget.ItemTouchHelper.LEFT
import androidx.recyclerview.widget.ItemTouchHelper.RIGHT
import androidx.recyclerview.widget.ItemTouchHelper.UP
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lorrotor.homgar.R
import com.lorrotor.homgar.bean.DevicePanel
import com.lorrotor.homgar.utils.GlobalModelUtils
import com.bumptech.glide.Glide
import listener.click

/**
 * mode and devices are var, but nothing here calls a notify method, so a change to either shows
 * only on rows bound afterwards.
 */
class DeviceAdapter(
    val context: Context,
    var devices: ArrayList<DevicePanel>,
    var mode: Int,
    val editable: Boolean
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    class DeviceViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val ivDevice: ImageView = itemView.findViewById(R.id.ivDevice)
        val tvName: TextView = itemView.findViewById(R.id.tvName)
        val ivOperate: ImageView = itemView.findViewById(R.id.ivOperate)
        @JvmField val ivSort: ImageView = itemView.findViewById(R.id.ivSort)
    }

    /**
     * Receives operate-icon taps and sort-handle presses; while it is null, both are dropped.
     */
    @JvmField var listener: DeviceListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_sp_info_settings, parent, false)
        return DeviceViewHolder(view)
    }

    override fun getItemCount(): Int {
        return devices.size
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        val holder = viewHolder as DeviceViewHolder
        val item = devices[position]
        // When no model matches modelCode, Glide gets null and the row keeps the default device
        // placeholder.
        val model = GlobalModelUtils.findModelByModelCode(item.modelCode)
        Glide.with(context)
            .load(model?.realImage)
            .placeholder(R.mipmap.img_device_default).into(holder.ivDevice)
        holder.tvName.setText(item.getEventDisplayName(true))
        // mode 1 lists removable, sortable items; mode 2 lists items that can be added
        when (mode) {
            // In this mode the click reports the position captured when the row was bound, while
            // mode 1 reads getAdapterPosition at tap time.
            2 -> {
                holder.ivOperate.setImageResource(R.mipmap.img_sp_info_add)
                holder.ivSort.visibility = View.GONE
                // Visibility is set in both branches because a recycled holder may still carry
                // another row's state; INVISIBLE keeps the icon's space in the layout.
                if (!editable) {
                    holder.ivOperate.visibility = View.INVISIBLE
                } else {
                    holder.ivOperate.visibility = View.VISIBLE
                }
                holder.ivOperate.click {
                    listener?.onItemClick(position)
                }
            }

            1 -> {
                holder.ivOperate.setImageResource(R.mipmap.img_sp_info_remove)
                holder.ivSort.visibility = View.VISIBLE
                holder.ivOperate.click {
                    listener?.onItemClick(holder.getAdapterPosition())
                }
                // Only ACTION_DOWN triggers onStartDrag, so a drag can begin on first contact
                // without a long press; returning false leaves the touch unconsumed.
                holder.ivSort.setOnTouchListener{ _, event ->
                    if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                        listener?.onStartDrag(holder)
                    }
                    false
                }
                if (!editable) {
                    holder.ivOperate.visibility = View.INVISIBLE
                    holder.ivSort.visibility = View.INVISIBLE
                } else {
                    holder.ivOperate.visibility = View.VISIBLE
                    holder.ivSort.visibility = View.VISIBLE
                }
            }
        }
    }

    interface DeviceListener {
        fun onStartDrag(viewHolder: DeviceViewHolder)
        fun onItemClick(position: Int)
    }

    /**
     * Keeps the callback in a property so its dragEnabled flag and listener stay reachable through
     * the helper.
     */
    class DeviceTouchCallbackHolder(
        val callback: DeviceTouchCallback
    ): ItemTouchHelper(callback)

    class DeviceTouchCallback: ItemTouchHelper.Callback() {

        /**
         * False by default, so a long press on a row starts no drag until a caller sets it; the
         * sort-handle path in onBindViewHolder does not read this flag.
         */
        var dragEnabled = false

        var listener: DeviceMoveListener? = null

        override fun getMovementFlags(
            recyclerView: RecyclerView,
            viewHolder: RecyclerView.ViewHolder
        ): Int {
            val layoutManager = recyclerView.layoutManager
            // GridLayoutManager must be tested first because it extends LinearLayoutManager, and
            // grids would otherwise get single-axis flags; grids drag in all four directions and
            // never swipe.
            if (layoutManager is GridLayoutManager) {
                return makeMovementFlags(LEFT or
                        DOWN or
                        UP or
                        RIGHT, 0)
            } else if (layoutManager is LinearLayoutManager) {
                // Example: a vertical list yields drag UP|DOWN and swipe LEFT|RIGHT, and a
                // horizontal list swaps the two axes.
                var swipe = 0
                var drag = 0
                when((recyclerView.layoutManager as LinearLayoutManager).orientation) {
                    LinearLayoutManager.HORIZONTAL -> {
                        drag = LEFT or RIGHT
                        swipe = UP or DOWN
                    }

                    LinearLayoutManager.VERTICAL -> {
                        drag = UP or DOWN
                        swipe = LEFT or RIGHT
                    }
                }
                return makeMovementFlags(drag, swipe)
            }
            // Any other layout manager gets 0, which allows neither drag nor swipe.
            return 0
        }

        /**
         * With this false, ItemTouchHelper starts no swipe from a user gesture, so the swipe flags
         * above do not take effect.
         */
        override fun isItemViewSwipeEnabled(): Boolean {
            return false
        }

        override fun isLongPressDragEnabled(): Boolean {
            return dragEnabled;
        }

        override fun onMove(
            recyclerView: RecyclerView,
            viewHolder: RecyclerView.ViewHolder,
            target: RecyclerView.ViewHolder
        ): Boolean {
            // Returns true even when listener is null, so ItemTouchHelper treats the move as done;
            // both positions are read from the holders at the moment of the move.
            listener?.onMove(viewHolder.getAdapterPosition(), target.getAdapterPosition())
            return true
        }

        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
            listener?.onItemSwiped(viewHolder.getAdapterPosition())
        }

        interface DeviceMoveListener {
            fun onMove(fromPosition: Int, toPosition: Int)
            fun onItemSwiped(position: Int)
        }
    }
}
