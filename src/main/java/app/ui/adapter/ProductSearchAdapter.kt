/*
 * A RecyclerView adapter for a list of device models with two modes held in headerMode. In mode 2,
 * prepareList puts a header entry in front of the list. The header is a copy of the first model
 * with pCode 0, and getItemViewType renders it with a title and a clear button. Every other entry
 * is an item row with a name, a Glide-loaded image, a divider and a swipe delete action.
 * updateMode changes the mode, reports the change through ProductSearchListener and rebuilds the
 * list. A click on an item row toggles selectedPosition and passes the model to the listener.
 */
package app.ui.adapter

import android.content.Context
import android.graphics.ColorFilter
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.http.glide.checkLoad
import com.lorrotor.homgar.constant.ProductModel.DeviceModel
import com.bumptech.glide.Glide
import text.StringKey
import app.text.TextManager
import com.qmuiteam.qmui.recyclerView.QMUISwipeAction
import com.qmuiteam.qmui.recyclerView.QMUISwipeViewHolder
import ui.bindCLick
import display.dpToPx

class ProductSearchAdapter(
    private val context: Context,
    list: ArrayList<DeviceModel>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Index of the last clicked row. Clicking the same row again resets it to INVALID_POSITION.
     */
    private var selectedPosition = AdapterView.INVALID_POSITION
    private var productList: ArrayList<DeviceModel>
    private val deleteButtonStyle: QMUISwipeAction.ActionBuilder
    /**
     * Mode 2 adds the header row and mode 1 does not. The mode starts at 2 and may drop to 1 while
     * the first list is prepared.
     */
    private var headerMode = 2
    var listener: ProductSearchListener? = null

    init {
        // This builder is configured once and shared by the QMUISwipeAction of every item row.
        val swipeCallback = QMUISwipeAction.ActionBuilder()
        swipeCallback.paddingStartEnd(context.dpToPx(22))
        swipeCallback.backgroundColor(context.getColor(R.color.color_ff3d32))
        deleteButtonStyle = swipeCallback
        val drawable = ContextCompat.getDrawable(context, R.mipmap.img_history_delete)
        // Mutating first keeps the white tint off other drawables loaded from the same resource.
        val tintDrawable = drawable?.mutate()
        val colorFilter: ColorFilter = PorterDuffColorFilter(context.getColor(R.color.white), PorterDuff.Mode.SRC_IN)
        tintDrawable?.colorFilter = colorFilter
        swipeCallback.icon(tintDrawable)
        // This runs from the constructor, when listener is still null, so a switch to mode 1
        // caused by an empty initial list is not reported.
        productList = prepareList(list)
    }

    // In mode 2 a header entry (pCode 0) is put in front; an empty list switches to mode 1
    fun prepareList(array: ArrayList<DeviceModel>): ArrayList<DeviceModel> {
        // Working on a clone keeps the caller's list unchanged when the header is inserted.
        val returnArray = array.clone() as ArrayList<DeviceModel>
        if (headerMode == 2) {
            if (returnArray.isNotEmpty()) {
                val first: DeviceModel = returnArray[0]
                // For example, [A, B] becomes [A', A, B], where A' is A with pCode 0, so
                // getItemCount returns 3.
                returnArray.add(0, first.copy(pCode = 0))
            } else {
                // An empty list cannot supply a header, so the adapter stays in mode 1 until
                // updateMode sets another mode.
                headerMode = 1
                listener?.onModeChanged(1)
            }
        }
        return returnArray
    }

    override fun getItemViewType(position: Int): Int {
        val model: DeviceModel = productList[position]
        // Any entry whose pCode is 0 is drawn as the header.
        return when (model.pCode) {
            0 -> 1
            else -> 2
        }
    }

    override fun getItemCount(): Int {
        return productList.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val product: DeviceModel = productList[position]
        if (holder is HeaderViewHolder) {
            holder.titleText.text = TextManager.getString(StringKey.COMMON_HISTORY)
            // The click handler is set again on every bind, and clear is forwarded only while the
            // adapter is in mode 2.
            holder.clearButton.bindCLick {
                val mode = headerMode
                if (mode == 2) {
                    listener?.clear()
                }
            }
        } else {
            val searchHolder: ItemViewHolder = holder as ItemViewHolder
            val distributionName = product.distributionName
            searchHolder.nameText.text = when {
                // A non-empty distributionName wins; otherwise displayModel is shown.
                distributionName != null && distributionName.isNotEmpty() -> product.distributionName
                else -> product.displayModel
            }
            if (context != null && searchHolder.deviceImage.context != null) {
                val url = product.realImage
                val rm = Glide.with(this.context)
                val rb = rm.checkLoad(url)
                rb.placeholder(R.mipmap.img_device_default).into(searchHolder.deviceImage)
            }
            // The divider is hidden only on the final row. itemCount includes the header, so with
            // [A', A, B] the row at position 2 has no divider.
            searchHolder.divider.visibility = when (position) {
                itemCount - 1 -> View.INVISIBLE
                else -> View.VISIBLE
            }
            holder.itemView.bindCLick {
                val previousIndex = selectedPosition
                // For example, with row 3 selected, a click on row 3 gives INVALID_POSITION, and a
                // click on row 5 gives 5. Both the old and the new row are then rebound.
                selectedPosition = when (previousIndex) {
                    position -> AdapterView.INVALID_POSITION
                    else -> position
                }
                notifyItemChanged(previousIndex, null)
                notifyItemChanged(position, null)
                listener?.onItemClick(product)
            }
        }
    }

    fun updateMode(mode: Int, array: ArrayList<DeviceModel>) {
        // The listener hears only a real mode change. prepareList can still drop to mode 1
        // afterwards: updateMode(2, empty) from mode 1 reports 2 and then 1.
        if (headerMode != mode) {
            headerMode = mode
            listener?.onModeChanged(mode)
        }
        productList = prepareList(array)
        // The whole list is rebound because both the entries and the header may have changed.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // View type 1 comes from an entry with pCode 0 in getItemViewType.
        return if (viewType == 1) {
            val view = LayoutInflater.from(this.context).inflate(R.layout.item_product_search_header, parent, false)
            HeaderViewHolder(view)
        } else {
            val view = LayoutInflater.from(this.context).inflate(R.layout.item_product_search, parent, false)
            val vh = ItemViewHolder(view)
            // Each item row gets its own QMUISwipeAction built from the shared style.
            vh.addSwipeAction(deleteButtonStyle.build())
            vh
        }
    }

    class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleText: TextView = itemView.findViewById(R.id.tvTitle)
        val clearButton: ImageButton = itemView.findViewById(R.id.btnClear)

    }

    /**
     * This holder extends QMUISwipeViewHolder, which lets onCreateViewHolder attach a swipe delete
     * action.
     */
    class ItemViewHolder(itemView: View) : QMUISwipeViewHolder(itemView) {
        val root: LinearLayout = itemView.findViewById(R.id.llContent)
        val deviceImage: ImageView = itemView.findViewById(R.id.ivDevice)
        val nameText: TextView = itemView.findViewById(R.id.tvName)
        val divider: View = itemView.findViewById(R.id.line)
    }

    /**
     * The adapter calls back through this listener for item clicks, mode changes and header clear
     * requests.
     */
    interface ProductSearchListener {
        fun onItemClick(product: DeviceModel)
        fun onModeChanged(mode: Int)
        fun clear()
    }
}
