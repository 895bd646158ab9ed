/*
 * Binds a RecyclerView of modules, where a module whose addr is -1 becomes a section header and
 * the rest become sensor rows. Sensor rows depend on displayMode: mode 1 shows a chevron and
 * forwards row clicks, while mode 2 shows delete and sort controls and highlights selected
 * modules. effectCount caps which rows are numbered or deletable and how many modules
 * getVisibleModules returns. Clicks go out through OnModuleClickListener, while DragSortCallback
 * feeds ItemTouchHelper moves to a separate DragListener.
 */
package app.ui.adapter

import android.annotation.SuppressLint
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

import text.StringKey
import app.text.TextManager
import app.ui.ClickBinder
import theme.ThemeColors
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.glide.checkLoad
import com.lorrotor.homgar.bean.ModuleBean
import com.lorrotor.homgar.constant.ProductModel
import com.lorrotor.homgar.utils.GlobalModelUtils
import com.bumptech.glide.Glide

/**
 * The JvmName on the setter keeps the generated property setter from clashing with the setModules
 * function below, which has the same JVM signature.
 */
class ModuleAdapter(
    val context: Context, @set:JvmName("assignModules") var modules: ArrayList<ModuleBean>, var allowMultiple: Boolean
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * When null, row clicks and delete taps are dropped silently.
     */
    var listener: OnModuleClickListener? = null
    /**
     * Only mode 1 reads it: it shows position numbers on the first effectCount rows and blocks
     * plain row clicks.
     */
    var editMode = false
    var displayMode = 1
    /**
     * Index bound: rows at positions below it are numbered and deletable, and getVisibleModules
     * returns at most this many.
     */
    var effectCount = 9

    @SuppressLint("ClickableViewAccessibility")
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Section rows ignore the bean beyond the type check and show only the localized
        // unselected label.
        val bean = modules[position]
        if (holder is SectionViewHolder) {
            AdapterUtils.setText(TextManager.instance, StringKey.ROOM_SETTINGS_UNSELECTED, holder.unselectedText)
        } else if (holder is SensorViewHolder) {
            // Position labels are 1-based, so position 0 shows "1".
            holder.positionText.text = (position + 1).toString()
            // These resets run before any mode branch because the holder may be recycled from a
            // row bound in another mode or state.
            holder.deleteButton.visibility = View.GONE
            holder.sortButton.visibility = View.GONE
            holder.positionText.visibility = View.VISIBLE
            holder.addIcon.visibility = View.GONE
            holder.chevronIcon.visibility = View.VISIBLE
            holder.itemView.setBackgroundColor(context.getColor(R.color.bg_app))
            // Drops the previous row's click handler. Virtual rows and mode-2 rows get none back.
            holder.itemView.setOnClickListener(null)
            if (!bean.isVirtual) {
                // A null panel leaves the name empty.
                holder.nameText.text = bean.panel?.getDisplayName(true)
                if (ProductModel.isDeviceProduct(bean.pCode)) {
                    val subDevice = Business.getSubDevice(bean.mid, bean.addr)
                    // A missing sub-device falls back to model code 0. If no model is found, the
                    // default image is shown for this row.
                    val deviceModelCode = subDevice?.modelCode ?: 0
                    val deviceModel = GlobalModelUtils.findModelByModelCode(deviceModelCode)
                    deviceModel?.let {
                        Glide.with(context).checkLoad(it.smallImage).placeholder(R.mipmap.img_device_default)
                            .into(holder.moduleIcon)
                    } ?: run {
                        // Clearing cancels any Glide load still pending for this recycled view, so
                        // a late image from a previous row cannot overwrite the default.
                        Glide.with(context).clear(holder.moduleIcon)
                        holder.moduleIcon.setImageResource(R.mipmap.img_device_default)
                    }
                } else {
                    holder.moduleIcon.setImageResource(R.mipmap.img_device_default)
                }
                // Any other displayMode keeps only the base state set above.
                when (displayMode) {
                    1 -> {
                        holder.deleteButton.visibility = View.GONE
                        holder.sortButton.visibility = View.GONE
                        holder.addIcon.visibility = View.GONE
                        // With effectCount 9 and editMode on, positions 0 to 8 show their numbers
                        // and later rows hide them.
                        if (editMode && position < effectCount) {
                            holder.positionText.visibility = View.VISIBLE
                        } else {
                            holder.positionText.visibility = View.GONE
                        }
                        // In multiple mode, a device row only reports clicks when its addr is
                        // below 5 and its position is below 3, even in edit mode. For example,
                        // addr 2 at position 1 fires, but addr 2 at position 4 does not. Other
                        // rows report clicks only outside edit mode. The position is read at click
                        // time, so it reflects any moves since binding.
                        ClickBinder.bindClick(holder.itemView) {
                            if (allowMultiple && ProductModel.isDeviceProduct(bean.pCode)) {
                                if (bean.addr < 5 && position < 3) {
                                    listener?.onItemClick(holder.getAdapterPosition())
                                }
                            } else if (!editMode) {
                                listener?.onItemClick(holder.getAdapterPosition())
                            }
                        }
                        // Clears handlers that a mode-2 bind may have left on these buttons.
                        holder.deleteButton.setOnClickListener(null as View.OnClickListener?)
                        holder.sortButton.setOnClickListener(null as View.OnClickListener?)
                    }

                    2 -> {
                        holder.chevronIcon.visibility = View.GONE
                        holder.addIcon.visibility = View.GONE
                        // Modules with addr 0 get no delete or sort controls.
                        if (bean.addr != 0) {
                            holder.sortButton.visibility = View.VISIBLE
                            holder.deleteButton.visibility = View.VISIBLE
                            holder.itemView.setOnClickListener(null as View.OnClickListener?)
                            // The delete tap reports the holder's current adapter position.
                            ClickBinder.bindClick(holder.deleteButton) {
                                listener?.onDeleteClick(holder.getAdapterPosition())
                            }
                            holder.sortButton.setOnTouchListener(HolderTouchListener(1, this, holder))
                        } else {
                            holder.deleteButton.visibility = View.GONE
                            holder.sortButton.visibility = View.GONE
                            holder.itemView.setOnClickListener(null as View.OnClickListener?)
                        }
                        // Rows from index effectCount on hide their position and delete button. For
                        // example, with effectCount 9, rows 10 and later are affected.
                        if (position >= effectCount) {
                            holder.positionText.visibility = View.GONE
                            holder.deleteButton.visibility = View.GONE
                        } else {
                            holder.positionText.visibility = View.VISIBLE
                        }
                        // Selected modules get the theme color. Others reset to the app
                        // background, so recycled rows do not stay highlighted.
                        if (bean.isSelect) {
                            holder.itemView.setBackgroundColor(ThemeColors.getColor(context, 1))
                        } else {
                            holder.itemView.setBackgroundColor(context.getColor(R.color.bg_app))
                        }
                    }
                }
            } else {
                // Virtual modules show a not-installed hint and the image of the placeholder
                // device model.
                AdapterUtils.setText(TextManager.instance, StringKey.MODULE_NOT_INSTALLED_HINT, holder.nameText)
                val defaultDeviceModel = ProductModel.placeholderDevice
                val deviceModel = GlobalModelUtils.findModelByModelCode(defaultDeviceModel.modelCode)
                // If no model matches the placeholder code, a null path goes to checkLoad.
                Glide.with(context).checkLoad(deviceModel?.realImage).placeholder(R.mipmap.img_device_default)
                    .into(holder.moduleIcon)
                // Only the chevron changes here. The other controls keep the resets from the top
                // of the branch.
                holder.chevronIcon.visibility = View.GONE
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Type 0 from getItemViewType inflates a sensor row, and any other type inflates a section
        // row.
        return if (viewType == 0) {
            val view = LayoutInflater.from(context).inflate(R.layout.item_v2_sensor, parent, false)
            SensorViewHolder(view)
        } else {
            val view = LayoutInflater.from(context).inflate(R.layout.item_v2_section, parent, false)
            SectionViewHolder(view)
        }
    }

    /**
     * Example: with 12 modules and effectCount 9, it returns a new list of the first 9. With 9 or
     * fewer, it returns the modules list itself, not a copy.
     */
    fun getVisibleModules(): ArrayList<ModuleBean> {
        if (modules.size > effectCount) {
            val subModules = modules.subList(0, effectCount)
            val listModules = ArrayList<ModuleBean>()
            subModules.toCollection(listModules)
            return listModules
        }
        return modules
    }

    /**
     * All three fields are set before notifyDataSetChanged, so the rebind uses the new mode and
     * cap together.
     */
    fun updateModules(newModules: ArrayList<ModuleBean>, displayMode: Int, effectCount: Int) {
        this.displayMode = displayMode
        modules = newModules
        this.effectCount = effectCount
        notifyDataSetChanged()
    }

    /**
     * Replaces the list but keeps the current displayMode and effectCount.
     */
    fun setModules(newModules: ArrayList<ModuleBean>) {
        modules = newModules
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return modules.size
    }

    // An address of -1 marks a section row
    override fun getItemViewType(position: Int): Int {
        val module = modules[position]
        return if (module.addr == -1) 1 else 0
    }

    class SensorViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val deleteButton: ImageView = itemView.findViewById(R.id.btnDelete)
        val positionText: TextView = itemView.findViewById(R.id.tvPosition)
        val addIcon: ImageView = itemView.findViewById(R.id.ivAdd)
        val moduleIcon: ImageView = itemView.findViewById(R.id.ivModule)
        val nameText: TextView = itemView.findViewById(R.id.tvName)
        val sortButton: ImageView = itemView.findViewById(R.id.btnSort)
        val chevronIcon: ImageView = itemView.findViewById(R.id.ivChevron)
    }

    class SectionViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val unselectedText: TextView = itemView.findViewById(R.id.tvUnselected)
    }

    /**
     * Keeps the callback reachable, so dragEnabled and dragListener can be changed after
     * construction.
     */
    class DragSortTouchHelper(val callback: DragSortCallback) : ItemTouchHelper(callback)
    class DragSortCallback : ItemTouchHelper.Callback() {
        /**
         * Long-press dragging starts only while this is true, and it is false until set.
         */
        var dragEnabled: Boolean = false
        var dragListener: DragListener? = null

        /**
         * Grid layouts get drag flags 15 and no swipe flags. Linear layouts map orientation 0 and
         * 1 to different drag and swipe pairs. Any other layout manager yields 0, so the row
         * cannot be moved.
         */
        override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
            val flags: Int
            if (recyclerView.layoutManager is GridLayoutManager) {
                flags = 15
                return ItemTouchHelper.Callback.makeMovementFlags(flags, 0)
            } else if (recyclerView.layoutManager is LinearLayoutManager) {
                when ((recyclerView.layoutManager as LinearLayoutManager).orientation) {
                    0 -> {
                        flags = 3
                        return ItemTouchHelper.Callback.makeMovementFlags(12, flags)
                    }

                    1 -> {
                        val flags1 = 3
                        flags = 12
                        return ItemTouchHelper.Callback.makeMovementFlags(flags1, flags)
                    }

                    else -> return ItemTouchHelper.Callback.makeMovementFlags(0, 0)
                }
            }
            return 0
        }

        override fun isLongPressDragEnabled(): Boolean {
            return dragEnabled
        }

        override fun isItemViewSwipeEnabled(): Boolean {
            return false
        }

        /**
         * Only reports the current positions of both holders and returns true. Reordering modules
         * and notifying the adapter is left to the listener.
         */
        override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
            dragListener?.onMove(viewHolder.getAdapterPosition(), target.getAdapterPosition())
            return true
        }

        override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
            // Other action states are ignored, so onDragIdle fires only when the state returns to
            // 0.
            if (actionState == 0) {
                dragListener?.onDragIdle()
            }
        }

        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
            dragListener?.onDragCleared(viewHolder.getAdapterPosition())
        }

        /**
         * Receives moves between adapter positions, the return to idle, and cleared rows.
         */
        interface DragListener {
            fun onMove(fromPosition: Int, toPosition: Int)
            fun onDragIdle()
            fun onDragCleared(position: Int)
        }
    }

    /**
     * Positions passed to it are adapter positions read when the click happens.
     */
    interface OnModuleClickListener {
        fun onStartDrag(holder: SensorViewHolder)
        fun onItemClick(position: Int)
        fun onDeleteClick(position: Int)
    }
}
