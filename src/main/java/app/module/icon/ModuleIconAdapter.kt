/*
 * Renders one icon per ModuleBean in a RecyclerView and highlights a single selected item. Each
 * bound item gets a bundled image chosen from its panel model code or pCode. When GlobalModelUtils
 * knows the model and it has a smallImage, Glide loads that image with the bundled one as
 * placeholder. selectedPosition drives the look: the matching item is scaled to 1.2, tinted with
 * the theme colour and reported to moduleListener, and every other item is scaled to 0.9 and
 * greyed. selectPosition clamps the index and redraws everything, while item width is fixed once
 * in init from the screen width.
 */
package app.module.icon

import android.content.Context
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.http.glide.checkLoad
import com.lorrotor.homgar.bean.ModuleBean
import com.lorrotor.homgar.constant.ProductModel
import com.lorrotor.homgar.utils.GlobalModelUtils
import com.bumptech.glide.Glide
import theme.ThemeColors

/**
 * 设备模块图标列表的适配器
 *
 * 功能描述：
 * - 展示设备模块图标
 * - 根据设备型号加载对应的图标资源
 * - 选中状态下图标放大并改变颜色，提供视觉反馈
 * - 未选中状态图标缩小并置灰
 *
 */
class ModuleIconAdapter(val context: Context, var modules: ArrayList<ModuleBean>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    var previousPosition = 0
    var selectedPosition = 0
    val selectedColor: Int
    var positionListener: OnPositionSelectedListener? = null
    /**
     * Called from onBindViewHolder each time the selected item is bound, so it can fire again for
     * the same module on every notifyDataSetChanged.
     */
    var moduleListener: OnModuleSelectedListener? = null
    /**
     * Set once in init and applied to every view created in onCreateViewHolder.
     */
    var itemWidth: Int

    /**
     * RecyclerView.ViewHolder 类
     *
     * 该类用于持有和管理视图。
     */
    class IconViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val icon: ImageView

        init {
            icon = view.findViewById(R.id.ivDevice)
        }
    }

    /**
     * 当 RecyclerView 中的每一项需要显示数据时调用此方法
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // onCreateViewHolder only creates IconViewHolder, so this cast holds.
        val viewHolder = holder as IconViewHolder
        val entity = modules[position]

        // 获取设备图标资源
        var icRes: Int? = null

        // Modules whose pCode is not known skip all model lookup and show the generic unknown
        // image.
        if (ProductModel.isKnownPCode(entity.pCode)) {
            // The panel model code decides first; MODEL_VIEW_014 A, B and C share one image.
            icRes = when (entity.panel?.modelCode) {
                ProductModel.MODEL_VIEW_005.modelCode -> R.mipmap.img_module_view_005
                ProductModel.MODEL_VIEW_008.modelCode -> R.mipmap.img_module_view_008
                ProductModel.MODEL_VIEW_021.modelCode -> R.mipmap.img_module_view_021
                ProductModel.MODEL_VIEW_012.modelCode -> R.mipmap.img_module_view_012
                ProductModel.MODEL_VIEW_014_A.modelCode,
                ProductModel.MODEL_VIEW_014_B.modelCode -> R.mipmap.img_module_view_014
                ProductModel.MODEL_VIEW_014_C.modelCode -> R.mipmap.img_module_view_014
                ProductModel.MODEL_VIEW_015.modelCode -> R.mipmap.img_module_view_015
                ProductModel.MODEL_VIEW_666X.modelCode -> R.mipmap.img_module_view_666x
                ProductModel.MODEL_VIEW_115.modelCode -> R.mipmap.img_module_view_115
                else -> null
            }
            // Falls back to the pCode, ending in the unknown image, so icRes is never null after
            // this block.
            if (icRes == null) {
                icRes = when (entity.pCode) {
                    ProductModel.MODEL_VIEW_103.pCode -> R.mipmap.img_module_view_103
                    ProductModel.MODEL_VIEW_203.pCode -> R.mipmap.img_module_view_203
                    else -> R.mipmap.img_module_view_unknown
                }
            }
            // 没有面板时按 -1 查找型号
            val localModel = GlobalModelUtils.findModelByModelCode(entity.panel?.modelCode ?: -1)
            // A remote smallImage takes precedence over the bundled icon, which is shown as
            // placeholder while it loads.
            if (localModel != null && localModel.smallImage.isNotEmpty()) {
                Glide.with(context).checkLoad(localModel.smallImage).placeholder(icRes)
                    .into(viewHolder.icon)
            } else {
                // Clearing any pending Glide request for a recycled view keeps an earlier load
                // from overwriting the resource set next.
                Glide.with(context).clear(viewHolder.icon)
                viewHolder.icon.setImageResource(icRes)
            }

        } else {
            Glide.with(context).clear(viewHolder.icon)
            viewHolder.icon.setImageResource(R.mipmap.img_module_view_unknown)
        }

        // 根据选中状态设置图标大小和颜色
        if (selectedPosition != position) {
            // 未选中状态：缩小并置灰
            viewHolder.icon.scaleX = 0.9f
            viewHolder.icon.scaleY = 0.9f
            viewHolder.icon.setColorFilter(context.getColor(R.color.color_7f8080))
        } else {
            // 选中状态：放大并应用主题颜色
            viewHolder.icon.scaleX = 1.2f
            viewHolder.icon.scaleY = 1.2f
            viewHolder.icon.setColorFilter(selectedColor)

            // 通知监听器当前选中的模块
            moduleListener?.onModuleSelected(entity)
        }

        // 设置点击事件
        viewHolder.itemView.setOnClickListener(ItemClickListener(this, position))
    }

    /**
     * 当 RecyclerView 需要创建一个新的 ViewHolder 时调用此方法
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // The width is forced to itemWidth, overriding the width from the item layout, so five
        // items together take about 85% of the screen.
        val inflaterView =
            LayoutInflater.from(context).inflate(R.layout.item_module_icon, parent, false)
        // 设置每个项的宽度
        val layoutParams = inflaterView.layoutParams
        layoutParams.width = itemWidth
        inflaterView.layoutParams = layoutParams
        return IconViewHolder(inflaterView)
    }

    /**
     * 设置选中的图标位置
     * @param position 要选中的位置索引
     */
    fun selectPosition(position: Int) {
        // Clamping happens only for a non-empty list; for example, size 3 and position 7 give 2,
        // and with an empty list the raw position is kept.
        selectedPosition = position

        // 确保位置索引在有效范围内
        if (modules.isNotEmpty()) {
            if (selectedPosition > modules.size - 1) {
                selectedPosition = modules.size - 1
            }
            if (previousPosition > modules.size - 1) {
                previousPosition = modules.size - 1
            }
        }

        // 通知数据集变化，刷新UI
        notifyDataSetChanged()
    }

    /**
     * 返回数据集中的项数
     */
    override fun getItemCount(): Int {
        return modules.size
    }

    /**
     * 位置选择监听器接口
     */
    interface OnPositionSelectedListener {
        /**
         * 当位置被选中时调用
         * @param position 选中的位置索引
         */
        fun onPositionSelected(position: Int)
    }

    /**
     * 模块选择监听器接口
     */
    interface OnModuleSelectedListener {
        /**
         * 当模块被选中时调用
         * @param module 选中的模块实体对象
         */
        fun onModuleSelected(module: ModuleBean)
    }

    /**
     * 初始化适配器并设置初始参数
     */
    init {
        // 获取主题色
        selectedColor = ThemeColors.getColor(context, 1)

        // 获取屏幕宽度
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)

        // 计算每个项的宽度（屏幕宽度的1/5的85%）
        val screenWidth = displayMetrics.widthPixels
        // Integer division runs first: widthPixels 1080 gives 216, times 0.85 is 183.6, truncated
        // to 183.
        itemWidth = (screenWidth / 5 * 0.850000).toInt()
    }
}
