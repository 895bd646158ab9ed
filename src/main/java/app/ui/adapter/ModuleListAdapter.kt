/*
 * Shows modules as rows in a RecyclerView and lets the host switch between a browsing layout and
 * an editing layout. onBindViewHolder first resets every row control. It then sets the name, icon
 * and controls from the module's virtual flag, its address, its row index, the editable flag and
 * the shared displayMode and sortMode fields. Clicks and touches are handed to
 * ModuleClickFunction, PortClickFunction and ModuleSortTouchListener, each given this adapter.
 * DragSortCallback, wrapped by DragCallbackHolder, sets drag directions from the layout manager
 * and reports moves to a DragListener, leaving any reordering of modules to that listener.
 */
package app.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.http.glide.checkLoad
import com.lorrotor.homgar.bean.ModuleBean
import com.lorrotor.homgar.constant.ProductModel
import com.lorrotor.homgar.utils.GlobalModelUtils
import com.bumptech.glide.Glide
import text.StringKey
import app.text.TextManager
import app.ui.ClickBinder

/**
 * editable gates the chevron in mode 1 and the delete button in mode 2; changing it or modules
 * takes effect only on the next bind.
 */
class ModuleListAdapter(val context: Context, var modules: ArrayList<ModuleBean>, var editable: Boolean) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var listener: ModuleActionListener? = null
    /**
     * Read at bind time to choose between the position number and the add icon in mode 1; setting
     * it does not redraw any rows by itself.
     */
    var sortMode = false
    var displayMode = 1  // 1: item click and chevron, 2: delete and drag buttons

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Every row uses the same layout, so viewType is ignored.
        val itemView = LayoutInflater.from(context).inflate(R.layout.item_vd201_sensor, parent, false)
        return ModuleViewHolder(itemView)
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, index: Int) {
        val holder = viewHolder as ModuleViewHolder
        val module = modules[index]
        // Position numbers are 1-based: the row at index 0 shows 1.
        holder.positionText.text = (index + 1).toString()

        // Rows are recycled, so every control is first put back to a known state. Without this
        // reset, a row could keep a delete button or click handler from the module it showed
        // before.
        holder.deleteButton.visibility = View.GONE
        holder.sortButton.visibility = View.GONE
        holder.positionText.visibility = View.VISIBLE
        holder.addIcon.visibility = View.GONE
        holder.itemView.setOnClickListener(null)

        if (!module.isVirtual) {
            holder.nameText.text = module.panel?.name

            // A supported pCode loads the catalog image for the panel's model code, with the
            // default picture as placeholder. When panel is null, the let block yields null and
            // the default picture is set directly.
            if (ProductModel.isSupportedPCode(module.pCode)) {
                val imageTarget = module.panel?.let { panel ->
                    val model = GlobalModelUtils.findModelByModelCode(panel.modelCode)
                    Glide.with(context).checkLoad(model?.realImage)
                        .placeholder(R.mipmap.img_device_default)
                        .into(holder.moduleIcon)
                }
                if (imageTarget == null) {
                    holder.moduleIcon.setImageResource(R.mipmap.img_device_default)
                }
            } else {
                holder.moduleIcon.setImageResource(R.mipmap.img_device_default)
            }

            when (displayMode) {
                1 -> {
                    holder.deleteButton.visibility = View.GONE
                    holder.sortButton.visibility = View.GONE

                    // In sort mode rows show their number; otherwise they show the add icon in its
                    // place.
                    if (sortMode) {
                        holder.positionText.visibility = View.VISIBLE
                        holder.addIcon.visibility = View.GONE
                    } else {
                        holder.addIcon.visibility = View.VISIBLE
                        holder.positionText.visibility = View.GONE
                    }

                    // The chevron appears only for the first three rows whose module address is
                    // below 5, and only when editable. For example, addr 2 at index 1 shows it,
                    // but the same module at index 3 does not.
                    if (module.addr < 5 && index < 3 && editable) {
                        holder.chevronIcon.visibility = View.VISIBLE
                    } else {
                        holder.chevronIcon.visibility = View.GONE
                    }

                    // The handler receives the module and index captured at this bind.
                    ClickBinder.onClick(holder.itemView, ModuleClickFunction(this, module, index, holder))

                    holder.deleteButton.setOnClickListener(null)
                    holder.sortButton.setOnClickListener(null)
                }

                2 -> {
                    holder.chevronIcon.visibility = View.GONE

                    // Only modules with an address above 4 get edit controls here; lower addresses
                    // show just their number and have no click handler.
                    if (module.addr > 4) {
                        // The DEFAULT_MODULE product gets no controls. Other modules always get
                        // the sort handle, and get delete only when editable.
                        if (module.pCode != ProductModel.DEFAULT_MODULE.pCode) {
                            if (editable) {
                                holder.deleteButton.visibility = View.VISIBLE
                            } else {
                                holder.deleteButton.visibility = View.GONE
                            }
                            holder.sortButton.visibility = View.VISIBLE
                        } else {
                            holder.deleteButton.visibility = View.GONE
                            holder.sortButton.visibility = View.GONE
                        }
                        holder.positionText.visibility = View.VISIBLE
                        holder.addIcon.visibility = View.GONE
                        holder.itemView.setOnClickListener(null)
                        ClickBinder.onClick(holder.deleteButton, PortClickFunction(holder, this))
                        holder.sortButton.setOnTouchListener(ModuleSortTouchListener(holder, this))
                    } else {
                        holder.deleteButton.visibility = View.GONE
                        holder.sortButton.visibility = View.GONE
                        holder.positionText.visibility = View.VISIBLE
                        holder.addIcon.visibility = View.GONE
                        holder.itemView.setOnClickListener(null)
                    }
                }
            }
        } else {
            // Virtual module (not installed)
            holder.nameText.text = TextManager.getString(StringKey.MODULE_NOT_INSTALLED_HINT)
            // The placeholder row shows the catalog image of DEFAULT_MODULE and keeps the cleared
            // row click listener from the reset above.
            val model = GlobalModelUtils.findModelByModelCode(ProductModel.DEFAULT_MODULE.modelCode)
            Glide.with(context).checkLoad(model?.realImage)
                .placeholder(R.mipmap.img_device_default)
                .into(holder.moduleIcon)
            holder.chevronIcon.visibility = View.GONE
        }
    }

    override fun getItemCount(): Int {
        return modules.size
    }

    /** Switches the row layout (see displayMode) and redraws every row. */
    fun switchMode(mode: Int) {
        displayMode = mode
        // Rebinds all rows because every row's controls depend on displayMode.
        notifyDataSetChanged()
    }

    /**
     * Callbacks the host implements to react to row clicks, deletes and the start of a sort.
     */
    interface ModuleActionListener {

        fun onItemClick(position: Int)

        fun onDeleteClick(position: Int)

        fun onSortStart(holder: ModuleViewHolder)
    }

    class ModuleViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val deleteButton: ImageView = itemView.findViewById(R.id.btnDelete)
        val positionText: TextView = itemView.findViewById(R.id.tvPosition)
        val addIcon: ImageView = itemView.findViewById(R.id.ivAdd)
        val moduleIcon: ImageView = itemView.findViewById(R.id.ivModule)
        val nameText: TextView = itemView.findViewById(R.id.tvName)
        val sortButton: ImageView = itemView.findViewById(R.id.btnSort)
        val chevronIcon: ImageView = itemView.findViewById(R.id.ivChevron)
    }

    /**
     * Keeps a typed reference to its callback so dragEnabled and moveListener can be set after the
     * helper is created.
     */
    class DragCallbackHolder(val callback: DragSortCallback) : ItemTouchHelper(callback)

    class DragSortCallback : ItemTouchHelper.Callback() {
        var dragEnabled: Boolean = false
        var moveListener: DragListener? = null

        /**
         * The flags are ItemTouchHelper direction bits: UP 1, DOWN 2, LEFT 4, RIGHT 8. A grid
         * allows drag in all four directions (0xF). A vertical list drags UP and DOWN (3) and
         * swipes LEFT and RIGHT (0xC), and a horizontal list is the reverse. Any other layout
         * manager allows no movement.
         */
        override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
            val dragFlags: Int
            val swipeFlags: Int

            if (recyclerView.layoutManager is GridLayoutManager) {
                dragFlags = 0xF
                swipeFlags = 0
            } else if (recyclerView.layoutManager is LinearLayoutManager) {
                // Handle both horizontal and vertical linear layouts
                when ((recyclerView.layoutManager as LinearLayoutManager).orientation) {
                    LinearLayoutManager.HORIZONTAL -> {
                        swipeFlags = 3
                        dragFlags = 0xC
                    }
                    LinearLayoutManager.VERTICAL -> {
                        dragFlags = 3
                        swipeFlags = 0xC
                    }
                    else -> {
                        dragFlags = 0
                        swipeFlags = 0
                    }
                }
            } else {
                dragFlags = 0
                swipeFlags = 0
            }

            return makeMovementFlags(dragFlags, swipeFlags)
        }

        /**
         * dragEnabled starts false, so a long press starts no drag until the owner sets it.
         */
        override fun isLongPressDragEnabled(): Boolean = dragEnabled

        /**
         * User swipes are turned off, so the swipe flags from getMovementFlags never start a swipe
         * by touch.
         */
        override fun isItemViewSwipeEnabled(): Boolean = false

        override fun onMove(
            recyclerView: RecyclerView,
            fromViewHolder: RecyclerView.ViewHolder,
            toViewHolder: RecyclerView.ViewHolder
        ): Boolean {
            // Only reports the two adapter positions; the listener must reorder its data and
            // notify the adapter, since nothing here changes modules.
            moveListener?.onMove(
                fromViewHolder.adapterPosition,
                toViewHolder.adapterPosition
            )
            // Returning true tells ItemTouchHelper the item has moved to the target position.
            return true
        }

        override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
            // The listener is notified only when the new action state is idle, which is the state
            // reached after a drag or swipe ends.
            if (actionState == ItemTouchHelper.ACTION_STATE_IDLE) {
                moveListener?.onDragStarted()
            }
        }

        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
            // Reports the swiped row's adapter position.
            moveListener?.onDragFinished(viewHolder.getAdapterPosition())
        }

        /**
         * onDragFinished and onDragStarted have empty defaults, so a listener need only implement
         * onMove.
         */
        interface DragListener {

            fun onMove(fromPosition: Int, toPosition: Int)

            fun onDragFinished(position: Int) {}

            fun onDragStarted() {}
        }
    }
}
