/*
 * Supplies a RecyclerView with device cards built from a list of DevicePanel objects, plus an
 * optional trailing "add" card. The update methods copy the held panel list into displayList and
 * call notifyDataSetChanged. getItemViewType turns each panel's deviceType, modelCode, pCode and,
 * for main panels, a looked-up sub device into a view type. onCreateViewHolder maps that type to a
 * holder builder and inflate function, choosing grid or list layout from the layout manager
 * captured in onAttachedToRecyclerView. Bound clicks go to OnDeviceClickListener, while
 * DragCallback, used through DragItemTouchHelper, sets drag and swipe directions by layout manager
 * and forwards drag events to DragListener.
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
import androidx.recyclerview.widget.ItemTouchHelper.DOWN
import androidx.recyclerview.widget.ItemTouchHelper.LEFT
import androidx.recyclerview.widget.ItemTouchHelper.RIGHT
import androidx.recyclerview.widget.ItemTouchHelper.UP
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.text.Logger
import text.StringKey
import app.text.TextManager
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.response.DefaultSubDevice
import com.lorrotor.homgar.bean.DevicePanel
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.constant.ProductModel
import com.lorrotor.homgar.ui.adapter.deviceHolder.HCS003FRFHolderBuilder
import com.lorrotor.homgar.ui.adapter.deviceHolder.HCS008FRFHolderBuilder
import com.lorrotor.homgar.ui.adapter.deviceHolder.HCS012ARFHolderBuilder
import com.lorrotor.homgar.ui.adapter.deviceHolder.HCS014ARFHolderBuilder
import com.lorrotor.homgar.ui.adapter.deviceHolder.HCS015ARFPlusHolderBuilder
import com.lorrotor.homgar.ui.adapter.deviceHolder.HCS016ARFHolderBuilder
import com.lorrotor.homgar.ui.adapter.deviceHolder.HCS021FRFHolderBuilder
import com.lorrotor.homgar.ui.adapter.deviceHolder.HCS027ARFHolderBuilder
import com.lorrotor.homgar.ui.adapter.deviceHolder.HCS0528ARFHolderBuilder
import com.lorrotor.homgar.ui.adapter.deviceHolder.HCS0530THOHolderBuilder
import com.lorrotor.homgar.ui.adapter.deviceHolder.HCS596WBHolderBuilder
import com.lorrotor.homgar.ui.adapter.deviceHolder.HCS701BHolderBuilder
import com.lorrotor.homgar.ui.adapter.deviceHolder.HIC406BHolderBuilder
import com.lorrotor.homgar.ui.adapter.deviceHolder.HTP115FRFHolderBuilder
import com.lorrotor.homgar.ui.adapter.deviceHolder.HTP149WHolderBuilder
import com.lorrotor.homgar.ui.adapter.deviceHolder.HTV103FRFHolderBuilder
import com.lorrotor.homgar.ui.adapter.deviceHolder.HTV124BHolderBuilder
import com.lorrotor.homgar.ui.adapter.deviceHolder.HTV124LTHolderBuilder
import com.lorrotor.homgar.ui.adapter.deviceHolder.HTV143WRFEHolderBuilder
import com.lorrotor.homgar.ui.adapter.deviceHolder.HWG004WRFHolderBuilder
import com.lorrotor.homgar.ui.adapter.deviceHolder.HWG040WRFHolderBuilder
import com.lorrotor.homgar.ui.adapter.deviceHolder.MainViewHolderBuilder
import com.lorrotor.homgar.ui.adapter.deviceHolder.MultiZoneIrrigatorHolderBuilder
import com.lorrotor.homgar.ui.adapter.deviceHolder.PowerStationHolderBuilder
import com.lorrotor.homgar.ui.adapter.deviceHolder.SubViewHolderBuilder
import com.lorrotor.homgar.ui.adapter.deviceHolder.WeatherStationViewHolderBuilder
import com.lorrotor.homgar.utils.GlobalModelUtils
import util.SpanFormatter
import app.ui.ClickBinder

/**
 * Holds the caller's devicePanels list by reference, and the update methods later clear whatever
 * list it holds unless they are given that same list. displayList is what the RecyclerView shows: those panels plus an optional "add"
 * entry.
 */
class DeviceCardAdapter @JvmOverloads constructor(
    private val context: Context,
    @JvmField var devicePanels: ArrayList<DevicePanel>,
    private val editMode: Boolean
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Rebuilt only by buildDisplayList; every position this adapter reports, binds or passes to
     * the listener indexes this list, not devicePanels.
     */
    private val displayList: ArrayList<DevicePanel>
    /**
     * When true, buildDisplayList appends the add entry. It starts false and changes only in
     * updateDevicesAndAddFlag, so updateDevices keeps whatever value was last set.
     */
    private var addButtonEnabled = false

    /**
     * Set when the adapter is attached and read by onCreateViewHolder, so creating a holder before
     * attaching, or attaching to a RecyclerView that has no layout manager, throws because the
     * lateinit is still unset.
     */
    private lateinit var mLayoutManager: RecyclerView.LayoutManager

    /**
     * While this is null, card clicks do nothing.
     */
    var listener: OnDeviceClickListener? = null
    /**
     * Returns the live displayList itself rather than a copy; changes made through it are not
     * reported to the RecyclerView by this class.
     */
    val dealList get() = displayList

    /**
     * Turns one displayed panel into the view type that onCreateViewHolder switches on. Main
     * panels (deviceType 0) are decided by pCode, then modelCode, then the sub device found for
     * their mid; hub models by modelCode or pCode; any other panel by whether its address is -1.
     */
    override fun getItemViewType(position: Int): Int {
        val device = displayList[position]
        // -1 stays the result when a main panel's modelCode is not a known model;
        // onCreateViewHolder builds that case with UnknownMainDeviceInflateFunction.
        var type = -1
        if (device.deviceType == 0) {
            if (ProductModel.isKnownModel(device.modelCode)) {
                // Matched on pCode before any modelCode test, so the HWG040WRF modelCode test
                // below only sees panels whose pCode is different.
                if (device.pCode == ProductModel.HWG040WRF.pCode) {
                    type = 3
                } else if (device.modelCode == ProductModel.SELF_TYPED_MAIN_1.modelCode || device.modelCode == ProductModel.SELF_TYPED_MAIN_2.modelCode || device.modelCode == ProductModel.SELF_TYPED_MAIN_3.modelCode) {
                    type = device.modelCode
                } else if (device.modelCode == ProductModel.HWG040WRF.modelCode) {
                    type = device.modelCode
                } else if (device.modelCode == ProductModel.HCS596WB.modelCode) {
                    type = 74
                } else {
                    // Business.getSubDevice(mid, 1) decides the type from its pcode. A null result
                    // gives a null pcode, which falls to else and returns 1, the generic
                    // main-device card.
                    val subDevice: SubDevice? = Business.getSubDevice(device.panelId.mid, 1)
                    type = when (subDevice?.pcode) {
                        ProductModel.WEATHER_STATION.pCode, ProductModel.WEATHER_STATION_2.pCode -> 77
                        // Some branches return at once while others assign type; the outcome is
                        // the same because type is returned unchanged at the end.
                        ProductModel.HWG004WRF.pCode -> return 267
                        ProductModel.POWER_STATION.pCode -> return 266
                        // subDevice is non-null here because its pcode matched. Example: a
                        // multi-zone irrigator pcode with a sub modelCode that is none of the
                        // three listed gives -1, so the card uses UnknownMainDeviceInflateFunction
                        // instead of type 278.
                        ProductModel.MULTI_ZONE_IRRIGATOR.pCode -> {
                            val subModelCode = subDevice!!.modelCode
                            if (subModelCode == ProductModel.MULTI_ZONE_IRRIGATOR.modelCode || subModelCode == ProductModel.MULTI_ZONE_IRRIGATOR_2.modelCode || subModelCode == ProductModel.MULTI_ZONE_IRRIGATOR_3.modelCode) {
                                278
                            } else {
                                -1
                            }
                        }

                        else -> return 1
                    }
                }
            }
        } else if (GlobalModelUtils.isHubModel(device.modelCode)) {
            // Example: a hub whose modelCode is neither SELF_TYPED_SUB nor HCS015ARF_PLUS and
            // whose pCode is 50 gets type 50; no case in onCreateViewHolder lists 50 and it is not
            // below 31, so it gets SubViewHolderBuilder with OtherSubDeviceInflateFunction.
            type = if (device.modelCode == ProductModel.SELF_TYPED_SUB.modelCode) {
                device.modelCode
            } else if (device.modelCode == ProductModel.HCS015ARF_PLUS.modelCode) {
                999
            } else {
                device.pCode
            }
        } else {
            // -3 gets the add card layout in onCreateViewHolder; -2 gets the generic sub-device
            // card.
            type =
                if (device.panelId.addr == -1) -3 else -2
        }
        return type
    }

    override fun getItemCount(): Int {
        return displayList.size
    }


    /**
     * Captured only here, so a layout manager swapped in later is not seen by onCreateViewHolder
     * until the adapter is attached again.
     */
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        //将管理器引用传入adapter
        val layoutManager = recyclerView.layoutManager
        if (layoutManager != null) mLayoutManager = layoutManager
    }

    /**
     * Binds content for the holder's kind and then rebinds the click handler, because a holder is
     * reused for other positions.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val device = displayList[position]
        // Holders implementing SpanFormatter.Holder bind the panel and editMode themselves;
        // editMode is fixed at construction, so every card gets the same mode.
        if (holder is SpanFormatter.Holder) {
            holder.bind(device, editMode)
        } else if (holder is AddDeviceViewHolder) {
            // The add card's label depends on the main device of the entry's mid; with no main
            // device the model code stays 0 and the lookup below runs with 0.
            val mainDevice = Business.getMainDevice(device.panelId.mid)
            var defaultModelCode = 0
            if (mainDevice != null) {
                defaultModelCode = mainDevice.modelCode
            }
            val productModel: ProductModel.DeviceModel? = GlobalModelUtils.findModelByModelCode(defaultModelCode)
            val list = productModel?.defaultSubDevice
            var firstDefaultSubDevice: DefaultSubDevice? = null
            // A model that is not found, or that has no default sub devices, leaves this null,
            // which yields ADD_DEVICE.
            if (!list.isNullOrEmpty()) {
                firstDefaultSubDevice = list[0]
            }
            // True only when the model's first default sub device has one of the three multi-zone
            // irrigator model codes; then the card reads ADD_SENSOR.
            val bool: Boolean =
                firstDefaultSubDevice != null &&
                        (firstDefaultSubDevice.modelCode == ProductModel.MULTI_ZONE_IRRIGATOR.modelCode
                                || firstDefaultSubDevice.modelCode == ProductModel.MULTI_ZONE_IRRIGATOR_3.modelCode
                                || firstDefaultSubDevice.modelCode == ProductModel.MULTI_ZONE_IRRIGATOR_2.modelCode)
            if (bool) {
                holder.title.setTextFromResult(TextManager.instance, StringKey.ADD_SENSOR)
            } else {
                holder.title.setTextFromResult(TextManager.instance, StringKey.ADD_DEVICE)
            }
        }
        // The position is read at click time, not captured at bind time, since items may have
        // moved since binding; NO_POSITION (-1) or a position past the end of a rebuilt
        // displayList ends the click with no callback.
        ClickBinder.bind(holder.itemView) {
            val size = displayList.size
            val listSize = holder.absoluteAdapterPosition
            if (listSize < 0 || listSize >= size) {
                return@bind
            }
            val device = displayList[holder.absoluteAdapterPosition]
            // An address of -1 marks the add entry and calls onAddClicked; any other address
            // reports the panel with its current position.
            if (device.panelId.addr != -1 && listener != null) {
                listener!!.onDeviceClicked(
                    holder.absoluteAdapterPosition,
                    displayList[holder.absoluteAdapterPosition]
                )
            } else if (device.panelId.addr == -1 && listener != null) {
                listener!!.onAddClicked()
            }
        }
    }

    /**
     * Each case pairs a holder builder with an inflate function bound to this inflater and parent.
     * Several types share a builder with different inflate functions, such as 31, 32, 37 and 38
     * with HTV103FRFHolderBuilder.
     */
    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(context)

        // Grid or list layout is fixed when the holder is created. Holders that are already built
        // keep their layout if the layout manager changes.
        // The holder builders take it as their view type: 1 builds the grid holder.
        val isGridLayout = if (mLayoutManager is GridLayoutManager) 1 else 0
        // The parent is always the RecyclerView, which the inflate functions take.
        viewGroup as RecyclerView
        // Types not listed here fall to the else branch, where a type below 31 gets a main-device
        // holder with OtherMainDeviceInflateFunction and any other type gets a sub-device holder
        // with OtherSubDeviceInflateFunction.
        return when (i) {
            // 1 is the fallback for main panels whose sub device lookup matched no listed pcode,
            // including a lookup that found nothing.
            1 -> MainViewHolderBuilder(context)
                .createViewHolder(isGridLayout,
                    MainDeviceInflateFunction(
                        inflater,
                        viewGroup
                    )
                )


            // Types 86 and 75 both use HCS014ARFHolderBuilder, which is called through
            // createHolder rather than createViewHolder.
            86 -> HCS014ARFHolderBuilder(context)
                .createHolder(isGridLayout,
                    RowInflateFunction(
                        inflater,
                        viewGroup
                    )
                )

            39 -> HTV124BHolderBuilder(context)
                .createViewHolder(isGridLayout,
                    HTV124BType39InflateFunction(
                        inflater,
                        viewGroup
                    )
                )

            // 77 is the type getItemViewType gives a main panel whose sub device has either
            // weather station pcode.
            77 -> WeatherStationViewHolderBuilder(context)
                .createViewHolder(isGridLayout,
                    WeatherStationInflateFunction(
                        inflater,
                        viewGroup
                    )
                )

            -3 -> AddDeviceViewHolder(
                inflater.inflate(
                    R.layout.item_device_add,
                    viewGroup,
                    false
                )
            )

            -1 -> MainViewHolderBuilder(context)
                .createViewHolder(isGridLayout,
                    UnknownMainDeviceInflateFunction(
                        inflater,
                        viewGroup
                    )
                )

            -2 -> SubViewHolderBuilder(context)
                .createViewHolder(isGridLayout,
                    SubDeviceInflateFunction(
                        inflater,
                        viewGroup
                    )
                )

            // 3 is the type getItemViewType gives a main panel with the HWG040WRF pCode.
            3 -> HWG040WRFHolderBuilder(context)
                .createViewHolder(isGridLayout,
                    HWG040WRFInflateFunction(
                        inflater,
                        viewGroup
                    )
                )

            268 -> HCS0528ARFHolderBuilder(context)
                .createViewHolder(isGridLayout,
                    ViewInflateFunction(
                        inflater,
                        viewGroup
                    )
                )

            35 -> HCS003FRFHolderBuilder(context)
                .createViewHolder(isGridLayout,
                    HCS003FRFInflateFunction(
                        inflater,
                        viewGroup
                    )
                )


            33 -> HTP115FRFHolderBuilder(context)
                .createViewHolder(isGridLayout,
                    HTP115FRFInflateFunction(
                        inflater,
                        viewGroup
                    )
                )

             72 -> HCS021FRFHolderBuilder(context)
                .createViewHolder(isGridLayout,
                    HCS021FRFType72InflateFunction(
                        inflater,
                        viewGroup
                    )
                )

             37 -> HTV103FRFHolderBuilder(context)
                .createViewHolder(isGridLayout,
                    InflateLayoutA(
                        inflater,
                        viewGroup
                    )
                )

            31 -> HTV103FRFHolderBuilder(context)
                .createViewHolder(isGridLayout,
                    HTV103FRFType31InflateFunction(
                        inflater,
                        viewGroup
                    )
                )

            32 -> HTV103FRFHolderBuilder(context)
                .createViewHolder(isGridLayout,
                    HTV103FRFType32InflateFunction(
                        inflater,
                        viewGroup
                    )


                )

            38 -> HTV103FRFHolderBuilder(context)
                .createViewHolder(isGridLayout,
                    InflateLayoutC(
                        inflater,
                        viewGroup
                    )


                )

            40 -> HIC406BHolderBuilder(context)
                .createViewHolder(isGridLayout,
                    InflateLayoutE(
                        inflater,
                        viewGroup
                    )
                )

             71 -> HCS021FRFHolderBuilder(context)
                .createViewHolder(isGridLayout,
                    HCS021FRFType71InflateFunction(
                        inflater,
                        viewGroup
                    )
                )

            // 74 is the type getItemViewType gives a main panel with the HCS596WB model code.
            74 -> HCS596WBHolderBuilder(context)
                .createViewHolder(isGridLayout,
                    HCS596WBInflateFunction(
                        inflater,
                        viewGroup
                    )


                )

            73 -> HCS701BHolderBuilder(context)
                .createViewHolder(isGridLayout,
                    HCS701BInflateFunction(
                        inflater,
                        viewGroup
                    )
                )

            89 -> HCS0530THOHolderBuilder(context)
                .createViewHolder(isGridLayout,
                    EmptyInflateFunction(
                        inflater,
                        viewGroup
                    )


                )

             90 -> HCS027ARFHolderBuilder(context)
                .createViewHolder(isGridLayout,
                    HCS027ARFInflateFunction(
                        inflater,
                        viewGroup
                    )
                )

            91 -> HCS016ARFHolderBuilder(context)
                .createViewHolder(isGridLayout,
                    HCS016ARFInflateFunction(
                        inflater,
                        viewGroup
                    )
                )

             311 -> HTV143WRFEHolderBuilder(context)
                .createViewHolder(isGridLayout,
                    InflateLayoutF(
                        inflater,
                        viewGroup
                    )


                )

            313 -> HTP149WHolderBuilder(context)
                .createViewHolder(isGridLayout,
                    HTP149WInflateFunction(
                        inflater,
                        viewGroup
                    )
                )

            318 -> HTV124LTHolderBuilder(context)
                .createViewHolder(isGridLayout,
                    HTV124LTInflateFunction(
                        inflater,
                        viewGroup
                    )
                )

            41 -> HTV124BHolderBuilder(context)
                .createViewHolder(
                    isGridLayout,
                    HTV124BType41InflateFunction(
                        inflater,
                        viewGroup
                    )
                )

            75 -> HCS014ARFHolderBuilder(context)
                .createHolder(
                    isGridLayout,
                    HCS014ARFType75InflateFunction(
                       inflater,
                        viewGroup
                    )
                )

            80 -> HCS008FRFHolderBuilder(context)
                .createViewHolder(
                    isGridLayout,
                    FooterInflateFunction(
                        inflater,
                        viewGroup
                    )
                )

            87 -> HCS012ARFHolderBuilder(context)
                .createViewHolder(
                    isGridLayout,
                    HeaderInflateFunction(
                        inflater,
                        viewGroup
                    )
                )

            // 999 is the type getItemViewType gives hub panels with the HCS015ARF_PLUS model code.
            999 -> HCS015ARFPlusHolderBuilder(context)
                .createViewHolder(
                    isGridLayout,
                    HCS015ARFPlusInflateFunction(
                        inflater,
                        viewGroup
                    )
                )

            // 266, 267 and 278 are the types getItemViewType gives main panels whose sub device is
            // a power station, an HWG004WRF or a listed multi-zone irrigator.
            266 -> PowerStationHolderBuilder(context)
                .createViewHolder(
                    isGridLayout,
                    PowerStationInflateFunction(
                        inflater,
                        viewGroup
                    )
                )

            267 -> HWG004WRFHolderBuilder(context)
                .createViewHolder(
                    isGridLayout,
                    HWG004WRFInflateFunction(
                        inflater,
                        viewGroup
                    )
                )

            278 -> MultiZoneIrrigatorHolderBuilder(context)
                .createViewHolder(
                    isGridLayout,
                    MultiZoneInflateFunction(
                        inflater,
                        viewGroup
                    )
                )

            else -> if (i == 77) {
                MainViewHolderBuilder(context)
                    .createViewHolder(
                        isGridLayout,
                        MainDeviceType77InflateFunction(
                            inflater,
                            viewGroup
                        )
                    )
            } else if (i < 31) MainViewHolderBuilder(context)
                .createViewHolder(
                    isGridLayout,
                    OtherMainDeviceInflateFunction(
                        inflater,
                        viewGroup
                    )
                ) else SubViewHolderBuilder(context)
                .createViewHolder(
                    isGridLayout,
                    OtherSubDeviceInflateFunction(
                        inflater,
                        viewGroup
                    )

                )
        }
    }

    /**
     * displayList starts empty, so nothing shows until buildDisplayList runs, directly or through
     * an update method, even if devicePanels already has entries.
     */
    init {
        displayList = ArrayList()
    }

    /**
     * Does not notify the RecyclerView; the update methods call notifyDataSetChanged after it, and
     * a direct caller must notify as well.
     */
    fun buildDisplayList(mid: String?) {
        displayList.clear()
        displayList.addAll(devicePanels)
        if (addButtonEnabled) {
            // The add entry is a new DevicePanel made by reflection through its no-argument
            // constructor. Its ID is the mid followed by "_-1", so mid "A1" gives "A1_-1", and a
            // null mid gives "null_-1" through string templating.
            val add = DevicePanel::class.java.newInstance()
            add.ID = "${mid}_-1"
            add.addr = -1
            displayList.add(add)
        }
    }

    /**
     * Collects, in display order, the shown panels on the given mid whose port is non-zero and
     * whose pCode is above 30; an empty mid returns an empty list. Example: for mid "A", a panel
     * on "A" with port 2 and pCode 31 is kept, while one with pCode 30 or port 0 is left out.
     */
    fun filterByMid(mid: String): java.util.ArrayList<DevicePanel> {
        val res = java.util.ArrayList<DevicePanel>()
        if (mid.isNotEmpty()) for (i in 0 until displayList.size) {
            val p = displayList[i]
            if (p.port != 0 && p.pCode > 30 && p.panelId.mid == mid) {
                res.add(p)
            }
        }
        return res
    }

    /**
     * Clearing comes first, so the previously held list is emptied even when it belongs to the
     * caller. An empty argument keeps that cleared list, and only the "add" entry can remain.
     * Passing the list already held keeps its contents.
     */
    fun updateDevices(mid: String, devicePanels: ArrayList<DevicePanel>) {
        if (this.devicePanels !== devicePanels) this.devicePanels.clear()
        if (!devicePanels.isEmpty()) {
            this.devicePanels = devicePanels
        }
        // Rebuilds with the addButtonEnabled value left by the last updateDevicesAndAddFlag call;
        // notifyDataSetChanged rebinds every visible card because no finer change is computed.
        buildDisplayList(mid)
        notifyDataSetChanged()
    }

    /**
     * Same list handling as updateDevices, but also sets whether the add entry is shown.
     */
    fun updateDevicesAndAddFlag(
        isShowAdd: Boolean,
        mid: String,
        devicePanels: ArrayList<DevicePanel>
    ) {
        if (this.devicePanels !== devicePanels) this.devicePanels.clear()
        if (!devicePanels.isEmpty()) {
            this.devicePanels = devicePanels
        }
        // Set before buildDisplayList so the new value decides, in this same rebuild, whether the
        // add entry is appended.
        addButtonEnabled = isShowAdd
        buildDisplayList(mid)
        notifyDataSetChanged()
    }

    /**
     * Add-entry clicks go to onAddClicked; other clicks go to onDeviceClicked with the card's
     * current adapter position and its DevicePanel from displayList.
     */
    interface OnDeviceClickListener {
        fun onAddClicked()

        fun onDeviceClicked(position: Int, devicePanel: DevicePanel)
    }

    /**
     * Holder for the add card; onBindViewHolder sets only title, to ADD_SENSOR or ADD_DEVICE.
     */
    inner class AddDeviceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val title: TextView = itemView.findViewById(R.id.tvTitle)
        val ivAdd: ImageView = itemView.findViewById(R.id.ivAdd)
    }

    /**
     * Keeps its callback as allDragCallback so the callback's flags and listener can be changed
     * after the helper is created.
     */
    class DragItemTouchHelper(val allDragCallback: DragCallback) :
        ItemTouchHelper(allDragCallback)

    /**
     * longPressDragEnabled and swipeEnabled gate the gestures ItemTouchHelper starts,
     * addMoveAllowed lets PanelStatusHolder cards move, and listener receives drag events; all
     * start off or null.
     */
    class DragCallback : ItemTouchHelper.Callback() {
        var longPressDragEnabled = false
        var swipeEnabled = false
        var addMoveAllowed = false
        var listener: DragListener? = null

        /**
         * Returns 0, meaning no drag and no swipe, for layout managers that are neither grid nor
         * linear. The swipe directions set here only matter while swipeEnabled is true.
         */
        override fun getMovementFlags(
            recyclerView: RecyclerView,
            viewHolder: RecyclerView.ViewHolder
        ): Int {
            // 未允许移动时，状态面板不可拖拽
            if (viewHolder is MainViewHolderBuilder.PanelStatusHolder && !addMoveAllowed) {
                return ItemTouchHelper.Callback.makeMovementFlags(0, 0)
            }
            // 获取 RecyclerView 的 LayoutManager
            val layoutManager = recyclerView.layoutManager
            // The grid test must come before the LinearLayoutManager test, because
            // GridLayoutManager extends LinearLayoutManager and would otherwise get linear
            // directions. A grid allows dragging in all four directions and no swipe.
            return if (layoutManager !== null && layoutManager is GridLayoutManager) {
                Logger.logError("adapter", "getMovementFlags0")
                makeMovementFlags(UP or DOWN or LEFT or RIGHT, 0)
            } else if (layoutManager is LinearLayoutManager) {
                // 根据布局管理器的类型来设置不同的拉动方向
                when (layoutManager.orientation) {
                    LinearLayoutManager.VERTICAL -> {
                        makeMovementFlags(
                            UP or DOWN, // 竖向布局的可拉动方向
                            LEFT or RIGHT // 可滑动删除的方向
                        )
                    }

                    LinearLayoutManager.HORIZONTAL -> {
                        makeMovementFlags(
                            LEFT or RIGHT, // 横向布局的可拉动方向
                            UP or DOWN // 可滑动删除的方向
                        )
                    }

                    else -> {
                        // Any other orientation value gives 0, so the card cannot move.
                        0
                    }
                }
            } else {
                0
            }
        }

        /**
         * 选中状态变化时回调
         */
        override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
            // Only the idle and drag states reach the listener; the start of a swipe is not
            // reported.
            when (actionState) {
                ItemTouchHelper.ACTION_STATE_IDLE -> {
                    if (listener != null) listener!!.onDragIdle()
                }

                ItemTouchHelper.ACTION_STATE_SWIPE -> {
                    // called after user swipes on an item
                }

                ItemTouchHelper.ACTION_STATE_DRAG -> {
                    //called when user starts dragging an item
                    if (viewHolder != null && listener != null) {
                        listener!!.onDragStarted(viewHolder)
                    }
                }
            }
        }

        /**
         * onMove receives each step of a drag and onDragFinished the final adapter position;
         * onDragStarted and onDragIdle bracket the gesture.
         */
        interface DragListener {
            fun onDragFinished(pos: Int)

            fun onDragStarted(start: RecyclerView.ViewHolder?)

            fun onDragIdle()

            fun onMove(fromPos: Int, toPos: Int)
        }

        /**
         * 是否长拖拽模式
         */
        override fun isLongPressDragEnabled(): Boolean {
            return longPressDragEnabled
        }

        /**
         * 是否滑动模式
         */
        override fun isItemViewSwipeEnabled(): Boolean {
            return swipeEnabled
        }

        /**
         * 拖拽过程中回调  移动
         */
        override fun onMove(
            recyclerView: RecyclerView,
            target: RecyclerView.ViewHolder,
            dstHolder: RecyclerView.ViewHolder
        ): Boolean {
            // Positions are binding adapter positions at the moment of the step and may be
            // NO_POSITION (-1). Returning true tells ItemTouchHelper the card has moved to the
            // target, even when no listener is set to move the data.
            if (listener != null)
                listener!!.onMove(target.bindingAdapterPosition, dstHolder.bindingAdapterPosition)
            return true
        }

        /** A swipe reaches the listener only through clearView, as onDragFinished. */
        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {}

        /**
         * 拖拽结束回调
         */
        override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
            // Runs when the drag or swipe interaction ends; the position is read now, so it
            // reflects moves made through onMove, and it is -1 if the holder no longer has a
            // position.
            if (listener != null) listener!!.onDragFinished(viewHolder.bindingAdapterPosition)
        }
    }
}
