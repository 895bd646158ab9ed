/*
 * Lists SubDeviceInfo panels by name and connects the rows to ItemTouchHelper reordering. Row taps
 * and sort-handle presses go to PanelListener. PanelTouchCallback is kept reachable through
 * PanelTouchCallbackHolder and passes drag and swipe positions to PanelMoveListener. The adapter
 * and the callback only report positions, so any change to panels and the matching notify calls
 * are left to the listeners.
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
import app.devicedata.SubDeviceInfo
import com.lorrotor.homgar.R
import listener.click
import theme.ThemeColors

/**
 * Shows panels in two modes. Mode 1 shows an add icon with no sort handle, and mode 2 shows a
 * delete icon and a drag handle. Clicks report holder.getAdapterPosition() read at tap time, not the bound
 * position.
 */
class PanelAdapter(val context: Context, var panels: ArrayList<SubDeviceInfo>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    @JvmField var listener: PanelListener? = null

    /**
     * Read on every bind. Only 1 and 2 configure a row, so any other value leaves a recycled row
     * with whatever icon and listeners it had before. Changing it shows only on rows bound
     * afterwards.
     */
    var mode = 1

    class PanelViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var ivDelete: ImageView = itemView.findViewById(R.id.btnDelete)
        var tvName: TextView = itemView.findViewById(R.id.tvName)
        @JvmField var ivSort: ImageView = itemView.findViewById(R.id.ivSort)
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_panel, parent, false)
        return PanelViewHolder(view)
    }

    override fun getItemCount(): Int {
        return panels.size
    }



    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        val holder = viewHolder as PanelViewHolder
        val panel = panels[position]
        val name = panel.name
        var labelName = ""
        // The model is the fallback label, so a panel with an empty name and model "X1" shows X1,
        // and any non-empty name always wins.
        if (name.isEmpty()) {
            labelName = panel.model
        } else {
            labelName = name
        }
        holder.tvName.text = labelName
        if (mode == 1) {
            val btn = ThemeColors.getDrawable(context, R.mipmap.img_panel_add);
            holder.ivDelete.setImageDrawable(btn)
            holder.ivSort.visibility = View.INVISIBLE
            holder.itemView.click {
                listener?.onItemClick(holder.getAdapterPosition())
            }
            // The touch listener is cleared because this holder may have come from a mode 2 row,
            // whose handle would otherwise still call onStartDrag.
            holder.ivSort.setOnTouchListener(null);
        } else if (mode == 2) {
            holder.ivDelete.setImageResource(R.mipmap.img_room_delete)
            holder.ivSort.visibility = View.VISIBLE
            holder.itemView.click {
                listener?.onItemClick(holder.getAdapterPosition())
            }
            // Only ACTION_DOWN on the handle calls onStartDrag, so a drag can start without a long
            // press; returning false leaves the event unconsumed.
            holder.ivSort.setOnTouchListener{ v, event ->
                if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                    listener?.onStartDrag(holder)
                }
                false
            }
        }
    }

    interface PanelListener {
        fun onStartDrag(viewHolder: PanelViewHolder)
        fun onItemClick(position: Int)
    }

    class PanelTouchCallbackHolder(
        val callback: PanelTouchCallback
    ) : ItemTouchHelper(callback)

    class PanelTouchCallback : ItemTouchHelper.Callback() {
        /**
         * False by default, so long-press drag stays off until it is set; a drag started from the
         * handle does not depend on it.
         */
        var dragEnabled = false

        var listener: PanelMoveListener? = null

        override fun getMovementFlags(
            recyclerView: RecyclerView,
            viewHolder: RecyclerView.ViewHolder
        ): Int {
            val layoutManager = recyclerView.layoutManager
            // Checked before LinearLayoutManager because GridLayoutManager is a subclass of it;
            // grids drag in four directions and get no swipe.
            if (layoutManager is GridLayoutManager) {
                return makeMovementFlags(LEFT or
                        DOWN or
                        UP or
                        RIGHT, 0)
            } else if (layoutManager is LinearLayoutManager) {
                // Example: a vertical list gets drag UP|DOWN and swipe LEFT|RIGHT, and a
                // horizontal list swaps the two.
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
            // Any other layout manager gets 0, which disables both drag and swipe.
            return 0
        }

        override fun onMove(
            recyclerView: RecyclerView,
            viewHolder: RecyclerView.ViewHolder,
            target: RecyclerView.ViewHolder
        ): Boolean {
            // Returns true even with no listener, so ItemTouchHelper treats the move as done
            // whether or not panels was reordered.
            listener?.onMove(viewHolder.getAdapterPosition(), target.getAdapterPosition())
            return true
        }

        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
            // isItemViewSwipeEnabled is not overridden here, so its default of true applies; a
            // swipe on a linear list therefore reaches onItemSwiped with the holder's current
            // position.
            listener?.onItemSwiped(viewHolder.getAdapterPosition())
        }

        override fun isLongPressDragEnabled(): Boolean {
            return dragEnabled
        }

        interface PanelMoveListener {
            fun onMove(fromPosition: Int, toPosition: Int)
            fun onItemSwiped(position: Int)
        }
    }
}
