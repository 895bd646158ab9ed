/*
 * Shows products in a RecyclerView, grouped under column headers. insertColumnHeaders builds the
 * row list by inserting a pCode-0 copy of a product before the first product of each run with the
 * same productColumn. getItemViewType marks those rows as headers, and onCreateViewHolder inflates
 * the matching layout. onBindViewHolder fills either the column title or the product name, image
 * and click handler. The constructor and setProducts both pass the list through
 * insertColumnHeaders.
 */
package app.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.http.glide.checkLoad
import com.lorrotor.homgar.constant.ProductModel
import com.lorrotor.homgar.utils.GlobalModelUtils
import com.bumptech.glide.Glide
import app.text.TextManager
import app.ui.ClickBinder

class ProductListAdapter(var context: Context?, list: ArrayList<ProductModel.DeviceModel>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * The JVM setter is renamed because its default name, setProducts, would clash with the
     * setProducts function below. Assigning products directly stores the list as given, without
     * headers.
     */
    @set:JvmName("assignProducts")
    var products: ArrayList<ProductModel.DeviceModel> = insertColumnHeaders(list)
    var listener: ProductClickListener? = null

    companion object {

        /**
         * Works on a copy, so the caller's list is not changed. For example, columns A, A, B give
         * header A, A, A, header B, B. An empty list gives an empty result.
         */
        fun insertColumnHeaders(list: ArrayList<ProductModel.DeviceModel>): ArrayList<ProductModel.DeviceModel> {
            val products = ArrayList(list)
            val result = ArrayList<ProductModel.DeviceModel>()
            // The list grows while headers are inserted, so the size is read on every pass
            var i = 0
            while (i < products.size) {
                val product = products[i]
                // After the header goes in at index 0, i moves to 1, which holds the same product
                // shifted right. Its previous row is now that header with the same column, so no
                // second header is added.
                if (i == 0) {
                    // Add column header for first item
                    val header = product.copy(0)  // pCode = 0 indicates header
                    header.productColumn = product.productColumn
                    products.add(i, header)
                } else {
                    // Add column header if column changed
                    val previousProduct = products[i - 1]
                    // The same shift follows each inserted header, so each product is compared
                    // with its own new header once and the loop moves on.
                    if (previousProduct.productColumn != product.productColumn) {
                        val header = product.copy(0)
                        header.productColumn = product.productColumn
                        products.add(i, header)
                    }
                }
                i++
            }
            result.addAll(products)
            return result
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // View type 1 is a header row; anything else is a product row.
        return if (viewType == 1) {
            val headerView = LayoutInflater.from(context).inflate(R.layout.item_product_header, parent, false)
            HeaderViewHolder(headerView)
        } else {
            val itemView = LayoutInflater.from(context).inflate(R.layout.item_product_item, parent, false)
            ProductViewHolder(itemView)
        }
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        val product = products[position]

        if (viewHolder is HeaderViewHolder) {
            // If no column matches the code, the header text is left as it was.
            GlobalModelUtils.findProductColumnByCode(product.productColumn)?.let { column ->
                viewHolder.columnText.text = TextManager.getProductColumnText(column.code)
            }
        } else {
            val productHolder = viewHolder as ProductViewHolder
            // A non-empty distribution name is shown in preference to the display model.
            productHolder.nameText.text = if (!product.distributionName.isNullOrEmpty()) product.distributionName else product.displayModel

            val ctx = context
            // With no adapter context, the image load is skipped.
            if (ctx != null && productHolder.iconView.context != null) {
                Glide.with(ctx).checkLoad(product.realImage).placeholder(R.mipmap.img_device_default).into(productHolder.iconView)
            }

            // The click passes the product captured at this bind.
            ClickBinder.onClick(viewHolder.itemView) {
                listener?.onProductClick(product)
            }
        }
    }

    fun setProducts(newProducts: ArrayList<ProductModel.DeviceModel>) {
        // Rebinds every row, since added or removed headers can shift all positions.
        products = insertColumnHeaders(newProducts)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return products.size
    }

    override fun getItemViewType(position: Int): Int {
        // A row is a header when its pCode is 0, as set by insertColumnHeaders.
        return if (products[position].pCode == 0) 1 else 2
    }

    class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val columnText: TextView = itemView.findViewById(R.id.tvColumn)
    }

    class ProductViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val nameText: TextView = itemView.findViewById(R.id.tvDevice)
        val iconView: ImageView = itemView.findViewById(R.id.ivDevice)
    }

    interface ProductClickListener {

        fun onProductClick(product: ProductModel.DeviceModel)
    }
}
