/*
 * Shows a RecyclerView list of SubDeviceInfo rows, with status icons for each row and an optional
 * trailing "add" row, and reports taps and drag gestures to callers. The caller fills list and
 * calls refreshList, which copies it into dealList and may append a placeholder whose channel is
 * -1. getItemViewType picks the row kind from that channel, and onCreateViewHolder inflates a grid
 * or linear layout based on the layout manager captured in onAttachedToRecyclerView, so attaching
 * must come before the first view is created. onBindViewHolder first clears a recycled row's
 * icons, then sets them from product codes and from device state looked up through Business, and
 * routes clicks to OnItemClickListener. DragCallback turns ItemTouchHelper gestures into
 * DragListener calls and leaves reordering the data to the listener.
 */
package adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.glide.checkLoad
import com.lorrotor.homgar.bean.WarningBean
import com.lorrotor.homgar.constant.ProductModel
import com.lorrotor.homgar.utils.GlobalModelUtils
import com.lorrotor.homgar.R
import com.bumptech.glide.Glide
import app.ui.click.setNoDoubleClickListener
import text.StringKey
import app.text.StringResources
import app.devicedata.SubDeviceInfo
import java.math.BigDecimal

/**
 * Keeps two lists. list is the caller's source data, and dealList is what is actually displayed.
 * They are only brought in line by refreshList. showAddItem is read only by refreshList, to decide
 * whether the add placeholder is appended.
 */
class DeviceListAdapter(
    private val mContext: Context,
    var list: ArrayList<SubDeviceInfo>,
    private var showAddItem: Boolean
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Receives row taps. While it is null, the safe calls in the click handler do nothing.
     */
    var listener: OnItemClickListener? = null
    /**
     * Every displayed row comes from this list: getItemCount, getItemViewType, binding and the
     * click handler all index into it. Changing list alone has no effect on the screen until
     * refreshList rebuilds this copy.
     */
    var dealList = ArrayList<SubDeviceInfo>()
    /**
     * Set in onAttachedToRecyclerView and read in onCreateViewHolder. As a lateinit property,
     * reading it before it has been assigned throws UninitializedPropertyAccessException.
     */
    private lateinit var mLayoutManager: RecyclerView.LayoutManager

    /**
     * Any row whose channel is -1 becomes the add row, whatever its other fields hold. refreshList
     * builds its placeholder this way. Every other channel value gives a device row.
     */
    override fun getItemViewType(position: Int): Int {
        // A channel of -1 marks the trailing "add" item
        return if (dealList[position].channel != -1) {
            ITEM_DEVICE
        } else {
            ITEM_ADD
        }
    }

    /**
     * Records the layout manager so that row layouts can match it. If the RecyclerView has none
     * yet, the field is left as it was, either unset or holding a manager from an earlier attach.
     */
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        val layoutManager = recyclerView.layoutManager
        if (layoutManager != null) {
            mLayoutManager = layoutManager
        }
    }

    /**
     * Device rows get an image, a name, and a status worked out from the product codes. Add rows
     * only get their label. Both kinds then get the same click handler, which is replaced on every
     * bind.
     */
    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int
    ) {
        if (holder is DeviceViewHolder) {
            val subDevice = dealList[position]
            // The model is found by modelCode. When no model matches, the branch below shows the
            // default image instead.
            val model = GlobalModelUtils.findModelByModelCode(subDevice.modelCode)
            if (model != null) {
                // The default mipmap is the Glide placeholder, so it shows until the model's image
                // has loaded.
                Glide.with(mContext).checkLoad(model.realImage)
                    .placeholder(R.mipmap.img_device_default).into(holder.deviceImage)
            } else {
                // Clearing cancels any load still pending from this view's earlier row. Without
                // it, that older image could arrive and replace the default set on the next line.
                Glide.with(mContext).clear(holder.deviceImage)
                holder.deviceImage.setImageResource(R.mipmap.img_device_default)
            }
            val deviceName = subDevice.name
            // An empty name falls back to the model string, so the name field is never left blank
            // by a missing custom name.
            if (deviceName.isNotEmpty()) {
                holder.nameView.text = deviceName
            } else {
                holder.nameView.text = subDevice.model
            }
            // This reset must come before any status decision because the holder is recycled. The
            // branches below only ever make icons VISIBLE, so icons left over from the previous
            // row would stay on without it. Because the text was just cleared, the isEmpty checks
            // in the first group always pass on this bind.
            holder.clearStatusIcons()

            // Two rule sets are used. For the pCodes of ProductModel.m, v and t, online status
            // comes from the sub-device's own isTakeOn. For every other pCode, the main device
            // found by mid must also be online.
            when (subDevice.pCode) {
                ProductModel.m.pCode, ProductModel.v.pCode, ProductModel.t.pCode -> {
                    when (subDevice.modelCode) {
                        // Rules for these model codes: a battery value of 3 shows noBattery in any
                        // state. When offline, wifiOffline and the offline text are shown. When
                        // online, the online text is shown and a battery value of 2 adds
                        // lowBattery. The lowBattery icon only ever appears while the device is
                        // online.
                        ProductModel.m.modelCode, ProductModel.l.modelCode, ProductModel.n.modelCode, ProductModel.o.modelCode, ProductModel.p.modelCode, ProductModel.t.modelCode -> {
                            if (subDevice.battery == 3) {
                                holder.noBattery.visibility = View.VISIBLE
                            }
                            if (!subDevice.isTakeOn) {
                                holder.wifiOffline.visibility = View.VISIBLE
                                if (holder.tvStatus.text.isEmpty()) {
                                    holder.tvStatus.text =
                                        StringResources.getString(StringKey.STATUS_OFFLINE).replace("\n", "")
                                }
                            } else {
                                if (holder.tvStatus.text.isEmpty()) {
                                    holder.tvStatus.text =
                                        StringResources.getString(StringKey.STATUS_ONLINE).replace("\n", " ")
                                }
                                if (subDevice.battery == 2) {
                                    holder.lowBattery.visibility = View.VISIBLE
                                }
                            }
                        }

                        // The leak, shortage and battery-3 icons do not depend on connectivity.
                        // The offline icon depends on the pCode: ProductModel.v shows offline4g,
                        // and the other pCodes in this group show wifiOffline.
                        ProductModel.s.modelCode, ProductModel.v.modelCode, ProductModel.u.modelCode -> {
                            if (subDevice.hasWaterLeak) {
                                holder.waterLeak.visibility = View.VISIBLE
                            }
                            if (subDevice.battery == 3) {
                                holder.noBattery.visibility = View.VISIBLE
                            }
                            if (subDevice.hasWaterShortage) {
                                holder.noWater.visibility = View.VISIBLE
                            }

                            if (!subDevice.isTakeOn) {
                                if (subDevice.pCode == ProductModel.v.pCode) {
                                    holder.offline4g.visibility = View.VISIBLE
                                } else {
                                    holder.wifiOffline.visibility = View.VISIBLE
                                }
                                if (holder.tvStatus.text.isEmpty()) {
                                    holder.tvStatus.text =
                                        StringResources.getString(StringKey.STATUS_OFFLINE).replace("\n", " ")
                                }
                            } else {
                                if (holder.tvStatus.text.isEmpty()) {
                                    holder.tvStatus.text =
                                        StringResources.getString(StringKey.STATUS_ONLINE).replace("\n", " ")
                                }
                                if (subDevice.battery == 2) {
                                    holder.lowBattery.visibility = View.VISIBLE
                                }
                                // A chargeStatus of 1 shows typeCCharge, and any other positive
                                // value shows solarCharge. Zero or a negative value shows neither.
                                // For example, 2 shows the solar icon only.
                                val chargeStatus = subDevice.chargeStatus
                                if (chargeStatus == 1) {
                                    holder.typeCCharge.visibility = View.VISIBLE
                                } else if (chargeStatus > 0) {
                                    holder.solarCharge.visibility = View.VISIBLE
                                }
                            }
                        }

                        else -> {
                            // Any other modelCode under these pCodes gets its rules from a panel
                            // looked up by the same mid, using fixed arguments. If the lookup
                            // returns null, mainPCode is null and matches no branch, so the row
                            // keeps the cleared state: no icons and empty status text.
                            val mainDevicePanel = Business.getSubDevicePanel(
                                Business.getDeviceList(),
                                subDevice.mid,
                                1,
                                1,
                                0
                            )
                            val mainPCode = mainDevicePanel?.pCode
                            // For these panel pCodes the rules match the first model group:
                            // noBattery, then wifiOffline or the online text, with lowBattery only
                            // while online.
                            if (mainPCode == ProductModel.V.pCode || mainPCode == ProductModel.a0.pCode || mainPCode == ProductModel.I().pCode) {
                                if (subDevice.battery == 3) {
                                    holder.noBattery.visibility = View.VISIBLE
                                }
                                if (!subDevice.isTakeOn) {
                                    holder.wifiOffline.visibility = View.VISIBLE
                                    if (holder.tvStatus.text.isEmpty()) {
                                        holder.tvStatus.text =
                                            StringResources.getString(StringKey.STATUS_OFFLINE).replace("\n", " ")
                                    }
                                } else {
                                    if (holder.tvStatus.text.isEmpty()) {
                                        holder.tvStatus.text =
                                            StringResources.getString(StringKey.STATUS_ONLINE).replace("\n", " ")
                                    }
                                    if (subDevice.battery == 2) {
                                        holder.lowBattery.visibility = View.VISIBLE
                                    }
                                }
                            } else if (mainPCode == ProductModel.E().pCode) {
                                if (!subDevice.isTakeOn) {
                                    holder.wifiOffline.visibility = View.VISIBLE
                                    if (holder.tvStatus.text.isEmpty()) {
                                        holder.tvStatus.text =
                                            StringResources.getString(StringKey.STATUS_OFFLINE).replace("\n", " ")
                                    }
                                } else {
                                    if (holder.tvStatus.text.isEmpty()) {
                                        holder.tvStatus.text =
                                            StringResources.getString(StringKey.STATUS_ONLINE).replace("\n", " ")
                                    }
                                    if (subDevice.battery == 2) {
                                        holder.lowBattery.visibility = View.VISIBLE
                                    }
                                }
                            } else if (mainPCode == ProductModel.J().pCode) {
                                // Under a ProductModel.J() panel, only the modelCodes J, L and K
                                // get status. Any other panel modelCode leaves the row blank.
                                when (mainDevicePanel?.modelCode) {
                                    ProductModel.J().modelCode, ProductModel.L().modelCode, ProductModel.K().modelCode -> {
                                        if (subDevice.battery == 3) {
                                            holder.noBattery.visibility = View.VISIBLE
                                        }
                                        // The zone icon is shown whatever the connectivity, just
                                        // like noBattery.
                                        if (subDevice.hasUndetectedZone) {
                                            holder.zoneNotDetected.visibility = View.VISIBLE
                                        }
                                        if (!subDevice.isTakeOn) {
                                            holder.wifiOffline.visibility = View.VISIBLE
                                            if (holder.tvStatus.text.isEmpty()) {
                                                holder.tvStatus.text =
                                                    StringResources.getString(StringKey.STATUS_OFFLINE).replace("\n", " ")
                                            }
                                        } else {
                                            if (holder.tvStatus.text.isEmpty()) {
                                                holder.tvStatus.text =
                                                    StringResources.getString(StringKey.STATUS_ONLINE).replace("\n", " ")
                                            }
                                            if (subDevice.battery == 2) {
                                                holder.lowBattery.visibility = View.VISIBLE
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                else -> {
                    // The main device is found from the same device list by mid. A null result
                    // makes isMainOnline false, so every branch in this group then shows the
                    // offline state.
                    val mainDevice = Business.getMainDevicePanel(
                        Business.getDeviceList(),
                        subDevice.mid
                    )
                    // This is computed once and shared by all the pCode branches below. The ==
                    // true comparison turns a null device into false.
                    val isMainOnline = mainDevice?.isTakeOn == true

                    // Unlike the first group, the status text here is set without any isEmpty
                    // check, and offline shows rfOffline, except for y, z and A, which use the BLE
                    // icons. A pCode not listed here matches no branch and leaves the row with
                    // blank status.
                    when (subDevice.pCode) {
                        ProductModel.w.pCode, ProductModel.C.pCode, ProductModel.E.pCode, ProductModel.F.pCode -> {
                            if (subDevice.hasWaterLeak) {
                                holder.waterLeak.visibility = View.VISIBLE
                            }
                            if (subDevice.battery == 3) {
                                holder.noBattery.visibility = View.VISIBLE
                            }
                            if (subDevice.hasWaterShortage) {
                                holder.noWater.visibility = View.VISIBLE
                            }

                            // Both devices must be online. For example, a main device that is
                            // offline with a sub-device that is online still gives rfOffline and
                            // the offline text.
                            if (isMainOnline && subDevice.isTakeOn) {
                                holder.tvStatus.text = StringResources.getString(StringKey.STATUS_ONLINE).replace(
                                    "\n",
                                    ""
                                )
                                if (subDevice.battery == 2) {
                                    holder.lowBattery.visibility = View.VISIBLE
                                }
                            } else {
                                holder.rfOffline.visibility = View.VISIBLE
                                holder.tvStatus.text =
                                    StringResources.getString(StringKey.STATUS_OFFLINE).replace("\n", " ")
                            }
                        }

                        ProductModel.X.pCode -> {
                            if (subDevice.battery == 3) {
                                holder.noBattery.visibility = View.VISIBLE
                            }
                            if (isMainOnline && subDevice.isTakeOn) {
                                holder.tvStatus.text = StringResources.getString(StringKey.STATUS_ONLINE).replace(
                                    "\n",
                                    ""
                                )
                                if (subDevice.battery == 2) {
                                    holder.lowBattery.visibility = View.VISIBLE
                                }
                            } else {
                                holder.rfOffline.visibility = View.VISIBLE
                                holder.tvStatus.text =
                                    StringResources.getString(StringKey.STATUS_OFFLINE).replace("\n", " ")
                            }
                        }

                        ProductModel.H.pCode -> {
                            if (subDevice.battery == 3) {
                                holder.noBattery.visibility = View.VISIBLE
                            }
                            if (subDevice.hasWaterShortage) {
                                holder.noWater.visibility = View.VISIBLE
                            }

                            if (isMainOnline && subDevice.isTakeOn) {
                                holder.tvStatus.text = StringResources.getString(StringKey.STATUS_ONLINE).replace(
                                    "\n",
                                    ""
                                )
                                if (subDevice.battery == 2) {
                                    holder.lowBattery.visibility = View.VISIBLE
                                }
                                // For ProductModel.H, any positive chargeStatus shows solarCharge.
                                // There is no separate typeCCharge case as in the earlier group.
                                if (subDevice.chargeStatus > 0) {
                                    holder.solarCharge.visibility = View.VISIBLE
                                }
                            } else {
                                holder.rfOffline.visibility = View.VISIBLE
                                holder.tvStatus.text =
                                    StringResources.getString(StringKey.STATUS_OFFLINE).replace("\n", " ")
                            }
                        }

                        ProductModel.Q.pCode, ProductModel.P.pCode -> {
                            if (subDevice.battery == 3) {
                                holder.noBattery.visibility = View.VISIBLE
                            }
                            if (isMainOnline && subDevice.isTakeOn) {
                                holder.tvStatus.text = StringResources.getString(StringKey.STATUS_ONLINE).replace(
                                    "\n",
                                    ""
                                )
                                if (subDevice.battery == 2) {
                                    holder.lowBattery.visibility = View.VISIBLE
                                }
                            } else {
                                holder.rfOffline.visibility = View.VISIBLE
                                holder.tvStatus.text =
                                    StringResources.getString(StringKey.STATUS_OFFLINE).replace("\n", " ")
                            }
                        }

                        ProductModel.y.pCode, ProductModel.z.pCode, ProductModel.A.pCode -> {
                            if (subDevice.hasWaterLeak) {
                                holder.waterLeak.visibility = View.VISIBLE
                            }
                            if (subDevice.battery == 3) {
                                holder.noBattery.visibility = View.VISIBLE
                            }
                            if (subDevice.hasWaterShortage) {
                                holder.noWater.visibility = View.VISIBLE
                            }

                            // The zone icon needs both the flag on the sub-device and a main
                            // device whose pCode equals ProductModel.q().pCode.
                            if (mainDevice?.pCode == ProductModel.q().pCode && subDevice.hasUndetectedZone) {
                                holder.zoneNotDetected.visibility = View.VISIBLE
                            }

                            // This group shows bleOn while online and bleOffline otherwise,
                            // instead of the rfOffline icon used by the neighbouring branches.
                            if (isMainOnline && subDevice.isTakeOn) {
                                holder.bleOn.visibility = View.VISIBLE
                                holder.tvStatus.text = StringResources.getString(StringKey.STATUS_ONLINE).replace(
                                    "\n",
                                    ""
                                )
                                if (subDevice.battery == 2) {
                                    holder.lowBattery.visibility = View.VISIBLE
                                }
                            } else {
                                holder.bleOffline.visibility = View.VISIBLE
                                holder.tvStatus.text =
                                    StringResources.getString(StringKey.STATUS_OFFLINE).replace("\n", " ")
                            }
                        }

                        ProductModel.b0.pCode -> {
                            if (subDevice.battery == 3) {
                                holder.noBattery.visibility = View.VISIBLE
                            }
                            if (isMainOnline && subDevice.isTakeOn) {
                                holder.tvStatus.text = StringResources.getString(StringKey.STATUS_ONLINE).replace(
                                    "\n",
                                    ""
                                )
                                if (subDevice.battery == 2) {
                                    holder.lowBattery.visibility = View.VISIBLE
                                }
                            } else {
                                holder.rfOffline.visibility = View.VISIBLE
                                holder.tvStatus.text =
                                    StringResources.getString(StringKey.STATUS_OFFLINE).replace("\n", " ")
                            }

                            // After the usual status, this branch works out the freeze icon. The
                            // extra device found by mid and channel decides isSensor through its
                            // modelCode and supplies the warning parameters. When it is null,
                            // isSensor is false, so no branch below can make the freeze icon
                            // visible.
                            val extraDevice = Business.getSubDevice(
                                subDevice.mid,
                                subDevice.channel
                            )
                            val isSensor = extraDevice != null && (extraDevice.modelCode == ProductModel.d().modelCode || extraDevice.modelCode == ProductModel.i()
                                .modelCode || extraDevice.modelCode == ProductModel.n().modelCode || extraDevice.modelCode == ProductModel.e()
                                .modelCode || extraDevice.modelCode == ProductModel.f().modelCode)
                            val warningParam = extraDevice?.weatherSensorWarningParam ?: ""
                            val warningBean = WarningBean.getWarningBeanByParam(warningParam)

                            // The freeze icon is only evaluated while both devices are online and
                            // a panel is found. Otherwise this bind does not set the freeze icon's
                            // visibility at all.
                            if (isMainOnline && subDevice.isTakeOn) {
                                val panel = Business.getSubDevicePanel(
                                    Business.getDeviceList(),
                                    subDevice.mid,
                                    subDevice.channel,
                                    1,
                                    0
                                )
                                if (panel != null) {
                                    val displayTemperature = panel.displayTemperature
                                    // Special readings: 5000 and 32767 hide the freeze icon, -32768 ignores the threshold
                                    when (displayTemperature) {
                                        // 5000 hides the freeze icon whatever the warning settings
                                        // are.
                                        5000.0f -> {
                                            holder.freeze.visibility = View.GONE
                                        }

                                        32767.0f -> {
                                            holder.freeze.visibility = View.GONE
                                        }

                                        -32768.0f -> {
                                            // At -32768 the reading is not compared with the
                                            // threshold, so the icon follows only the freeze
                                            // switch and isSensor.
                                            holder.freeze.visibility =
                                                if (warningBean.isFreezeOn && isSensor) View.VISIBLE else View.GONE
                                        }

                                        else -> {
                                            // Both values are rounded to one decimal with HALF_UP,
                                            // passing through the float's string form, so the
                                            // comparison uses the precision that is displayed. For
                                            // example, a reading of 2.05 becomes 2.1 and a
                                            // threshold of 2.1 stays 2.1, so 2.1 <= 2.1 and the
                                            // icon shows.
                                            val tempShow = BigDecimal(
                                                panel
                                                    .displayTemperature
                                                    .toString()
                                            )
                                                .setScale(1, BigDecimal.ROUND_HALF_UP)
                                                .toString()
                                                .toFloat()

                                            val tempSet = BigDecimal(
                                                warningBean
                                                    .displayFreezeTemp
                                                    .toString()
                                            )
                                                .setScale(1, BigDecimal.ROUND_HALF_UP)
                                                .toString()
                                                .toFloat()

                                            // The icon is visible at or below the threshold, and
                                            // only while the freeze warning is on and the extra
                                            // device is a sensor.
                                            holder.freeze.visibility =
                                                if (warningBean.isFreezeOn && isSensor && tempShow <= tempSet) View.VISIBLE else View.GONE
                                        }
                                    }
                                }
                            }
                        }

                        // For ProductModel.i0, the branch gives noBattery, then rfOffline or the
                        // online text, with lowBattery only while both devices are online.
                        ProductModel.i0.pCode -> {
                            if (subDevice.battery == 3) {
                                holder.noBattery.visibility = View.VISIBLE
                            }
                            if (isMainOnline && subDevice.isTakeOn) {
                                holder.tvStatus.text = StringResources.getString(StringKey.STATUS_ONLINE).replace(
                                    "\n",
                                    ""
                                )
                                if (subDevice.battery == 2) {
                                    holder.lowBattery.visibility = View.VISIBLE
                                }
                            } else {
                                holder.rfOffline.visibility = View.VISIBLE
                                holder.tvStatus.text =
                                    StringResources.getString(StringKey.STATUS_OFFLINE).replace("\n", " ")
                            }
                        }

                        // This branch is the same as the i0 one, and also shows waterLeak whatever
                        // the connectivity.
                        ProductModel.k0.pCode -> {
                            if (subDevice.battery == 3) {
                                holder.noBattery.visibility = View.VISIBLE
                            }
                            if (subDevice.hasWaterLeak) {
                                holder.waterLeak.visibility = View.VISIBLE
                            }

                            if (isMainOnline && subDevice.isTakeOn) {
                                holder.tvStatus.text = StringResources.getString(StringKey.STATUS_ONLINE).replace(
                                    "\n",
                                    ""
                                )
                                if (subDevice.battery == 2) {
                                    holder.lowBattery.visibility = View.VISIBLE
                                }
                            } else {
                                holder.rfOffline.visibility = View.VISIBLE
                                holder.tvStatus.text =
                                    StringResources.getString(StringKey.STATUS_OFFLINE).replace("\n", " ")
                            }
                        }

                        // This branch uses the same rules as i0, with no extra icons.
                        ProductModel.h0.pCode -> {
                            if (subDevice.battery == 3) {
                                holder.noBattery.visibility = View.VISIBLE
                            }
                            if (isMainOnline && subDevice.isTakeOn) {
                                holder.tvStatus.text = StringResources.getString(StringKey.STATUS_ONLINE).replace(
                                    "\n",
                                    ""
                                )
                                if (subDevice.battery == 2) {
                                    holder.lowBattery.visibility = View.VISIBLE
                                }
                            } else {
                                holder.rfOffline.visibility = View.VISIBLE
                                holder.tvStatus.text =
                                    StringResources.getString(StringKey.STATUS_OFFLINE).replace("\n", " ")
                            }
                        }

                        // There is no battery-3 check here, so noBattery never appears for this
                        // pCode. Only lowBattery while online, or rfOffline, can show.
                        ProductModel.c().pCode -> {
                            if (isMainOnline && subDevice.isTakeOn) {
                                holder.tvStatus.text = StringResources.getString(StringKey.STATUS_ONLINE).replace(
                                    "\n",
                                    ""
                                )
                                if (subDevice.battery == 2) {
                                    holder.lowBattery.visibility = View.VISIBLE
                                }
                            } else {
                                holder.rfOffline.visibility = View.VISIBLE
                                holder.tvStatus.text =
                                    StringResources.getString(StringKey.STATUS_OFFLINE).replace("\n", " ")
                            }
                        }

                        // This branch is the same as the one above: only lowBattery while online,
                        // or rfOffline with the offline text.
                        ProductModel.h().pCode -> {
                            if (isMainOnline && subDevice.isTakeOn) {
                                holder.tvStatus.text = StringResources.getString(StringKey.STATUS_ONLINE).replace(
                                    "\n",
                                    ""
                                )
                                if (subDevice.battery == 2) {
                                    holder.lowBattery.visibility = View.VISIBLE
                                }
                            } else {
                                holder.rfOffline.visibility = View.VISIBLE
                                holder.tvStatus.text =
                                    StringResources.getString(StringKey.STATUS_OFFLINE).replace("\n", " ")
                            }
                        }
                    }
                }
            }
        } else if (holder is DeviceAddViewHolder) {
            // The placeholder carries the mid passed to refreshList, and that mid is used to find
            // its main device. A null device makes the model lookup use modelCode 0.
            val device = Business.getMainDevice(dealList[position].mid)
            val model = GlobalModelUtils.findModelByModelCode(device?.modelCode ?: 0)
            // The first default sub-device chooses the label. If its modelCode is M, O or N, the
            // label is ADD_SENSOR. Any other modelCode, and an empty or null default list, give
            // ADD_DEVICE.
            if (model?.defaultSubDevice?.isNotEmpty() == true) {
                val isSensorOrRemote = model.defaultSubDevice?.get(0)?.modelCode == ProductModel.M.modelCode ||
                        model.defaultSubDevice?.get(0)?.modelCode == ProductModel.O.modelCode ||
                        model.defaultSubDevice?.get(0)?.modelCode == ProductModel.N.modelCode

                if (isSensorOrRemote) {
                    holder.addText.text = StringResources.getString(StringKey.ADD_SENSOR)
                } else {
                    holder.addText.text = StringResources.getString(StringKey.ADD_DEVICE)
                }
            } else {
                holder.addText.text = StringResources.getString(StringKey.ADD_DEVICE)
            }
        }

        // The position is read when the click happens, not captured at bind time, so rows that
        // moved after binding still report the right item. RecyclerView gives NO_POSITION (-1) for
        // a holder no longer in the adapter, so the bounds check skips such clicks, and also any
        // stale index beyond dealList.
        holder.itemView.setNoDoubleClickListener {
            if (holder.absoluteAdapterPosition < 0 || holder.absoluteAdapterPosition >= dealList.size) {
                return@setNoDoubleClickListener
            }

            // The add row reports no position. Every other holder reports its index and its
            // dealList item.
            if (holder is DeviceAddViewHolder) {
                listener?.onAddClick()
            } else {
                listener?.onDeviceClick(holder.absoluteAdapterPosition, dealList[holder.absoluteAdapterPosition])
            }
        }
    }

    /**
     * The view type and the captured layout manager together pick one of four layouts: grid or
     * linear, for an add row or a device row. This depends on onAttachedToRecyclerView having set
     * mLayoutManager.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(mContext)
        return if (viewType == ITEM_ADD) {
            val view = if (mLayoutManager is GridLayoutManager) {
                inflater.inflate(R.layout.item_sp_grid_device_add, parent, false)
            } else {
                inflater.inflate(R.layout.item_sp_linear_device_add, parent, false)
            }
            DeviceAddViewHolder(view)
        } else {
            val view = if (mLayoutManager is GridLayoutManager) {
                inflater.inflate(R.layout.item_sp_grid_device, parent, false)
            } else {
                inflater.inflate(R.layout.item_sp_linear_device, parent, false)
            }
            DeviceViewHolder(view)
        }
    }

    override fun getItemCount(): Int {
        return dealList.size
    }

    /**
     * Rebuilds the displayed rows from list and appends the placeholder when showAddItem is set.
     * For example, 3 devices with showAddItem give 4 rows, the last being the add row. The adapter
     * is not notified here, so callers must signal the change themselves.
     */
    fun refreshList(mid: String?) {
        dealList.clear()
        dealList.addAll(list)

        if (showAddItem) {
            // Class.newInstance calls the no-argument constructor. Only mid and channel are set,
            // and the -1 channel is what makes getItemViewType treat this row as the add row.
            val device = SubDeviceInfo::class.java.newInstance()
            device.mid = mid
            device.channel = -1
            dealList.add(device)
        }
    }

    /**
     * Implemented by the screen using this adapter. The device position is an index into dealList,
     * not into list, although the two line up whenever refreshList has copied list in order.
     */
    interface OnItemClickListener {
        fun onDeviceClick(position: Int, subDevice: SubDeviceInfo)
        fun onAddClick()
    }

    /**
     * Each view is looked up once, when the holder is created. clearStatusIcons resets the
     * holder's icons on every bind.
     */
    inner class DeviceViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        val deviceImage: ImageView = view.findViewById(R.id.ivDevice)

        val nameView: TextView = view.findViewById(R.id.tvName)
        val tvStatus: TextView = view.findViewById(R.id.tvStatus)
        /**
         * clearStatusIcons hides every direct child of this layout. An icon placed outside it
         * would not be reset between rows.
         */
        val statusLayout: LinearLayout = view.findViewById(R.id.llStatus)

        val offline4g: ImageView = view.findViewById(R.id.iv4gOffline)
        val wifiOffline: ImageView = view.findViewById(R.id.ivWifiOffline)
        val rfOffline: ImageView = view.findViewById(R.id.ivRfOffline)
        val bleOffline: ImageView = view.findViewById(R.id.ivBleOffline)
        val bleOn: ImageView = view.findViewById(R.id.ivBleOn)

        val waterLeak: ImageView = view.findViewById(R.id.ivWaterLeak)
        val noWater: ImageView = view.findViewById(R.id.ivNoWater)

        val solarCharge: ImageView = view.findViewById(R.id.ivSolarCharge)
        val typeCCharge: ImageView = view.findViewById(R.id.ivTypeCCharge)
        val lowBattery: ImageView = view.findViewById(R.id.ivLowBat)
        val noBattery: ImageView = view.findViewById(R.id.ivNoBat)

        val zoneNotDetected: ImageView = view.findViewById(R.id.ivZoneNotDetected)

        val freeze: ImageView = view.findViewById(R.id.ivFreeze)

        /**
         * Hides every direct child of statusLayout and empties the status text, so that each bind
         * starts from the same blank state.
         */
        fun clearStatusIcons() {
            for (i in 0 until statusLayout.childCount) {
                statusLayout.getChildAt(i).visibility = View.GONE
            }
            tvStatus.text = ""
        }
    }

    /**
     * Holder for the placeholder row. Binding only sets addText.
     */
    inner class DeviceAddViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        val addIcon: ImageView = view.findViewById(R.id.ivAdd)
        val addText: TextView = view.findViewById(R.id.tvAdd)
    }

    /**
     * Keeps the callback as a property, so the caller can switch its flags and set its listener
     * after the helper has been created.
     */
    class DragTouchHelper(val callback: DragCallback) : ItemTouchHelper(callback)

    /**
     * All behaviours start disabled, and the flags are read during each gesture, so changing them
     * takes effect for the next touch. The callback only reports gestures through listener. Moving
     * or removing data is left to that listener.
     */
    class DragCallback : ItemTouchHelper.Callback() {

        var longPressEnabled = false
        var swipeEnabled = false
        var dragEnabled = false
        var listener: DragListener? = null

        override fun getMovementFlags(
            recyclerView: RecyclerView,
            viewHolder: RecyclerView.ViewHolder
        ): Int {
            // When drag is disabled this returns 0, which blocks swiping as well, even if
            // swipeEnabled is true. Grids allow dragging in all four directions and no swiping.
            if (dragEnabled) {
                val layoutManager = recyclerView.layoutManager
                if (layoutManager is GridLayoutManager) {
                    return ItemTouchHelper.Callback.makeMovementFlags(
                        ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT,
                        0
                    )
                }
                // Orientation 0 is horizontal and 1 is vertical in LinearLayoutManager, so a
                // vertical list drags up and down and swipes left and right. Layout managers that
                // are neither grid nor linear fall through to 0.
                if (layoutManager is LinearLayoutManager) {
                    // Drag along the list's orientation, swipe across it
                    return when ((recyclerView.layoutManager as LinearLayoutManager).orientation) {
                        0 -> ItemTouchHelper.Callback.makeMovementFlags(
                            ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT,
                            ItemTouchHelper.UP or ItemTouchHelper.DOWN
                        )
                        1 -> ItemTouchHelper.Callback.makeMovementFlags(
                            ItemTouchHelper.UP or ItemTouchHelper.DOWN,
                            ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT
                        )
                        else -> ItemTouchHelper.Callback.makeMovementFlags(0, 0)
                    }
                }
            }
            return 0
        }

        /**
         * Returns true for every move. The listener is expected to reorder its data and notify the
         * adapter.
         */
        override fun onMove(
            recyclerView: RecyclerView,
            viewHolder: RecyclerView.ViewHolder,
            target: RecyclerView.ViewHolder
        ): Boolean {
            listener?.onMove(viewHolder.absoluteAdapterPosition, target.absoluteAdapterPosition)
            return true
        }

        /**
         * IDLE arrives when any drag or swipe ends, and becomes onDragEnded. A drag start is
         * reported with its holder. A swipe start is not reported.
         */
        override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
            when (actionState) {
                ItemTouchHelper.ACTION_STATE_IDLE -> listener?.onDragEnded()
                ItemTouchHelper.ACTION_STATE_DRAG -> if (viewHolder != null) {
                    listener?.onDragStarted(viewHolder)
                }
            }
        }

        override fun isLongPressDragEnabled() = longPressEnabled

        override fun isItemViewSwipeEnabled() = swipeEnabled

        /**
         * The swipe direction is ignored. Only the swiped row's adapter position is passed on.
         */
        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
            listener?.onItemReleased(viewHolder.absoluteAdapterPosition)
        }

        interface DragListener {

            fun onDragStarted(viewHolder: RecyclerView.ViewHolder)
            fun onItemReleased(position: Int)
            fun onDragEnded()
            fun onMove(fromPosition: Int, toPosition: Int)
        }
    }

    /**
     * Any two distinct ints would work as view types. getItemViewType and onCreateViewHolder only
     * compare against these two values.
     */
    companion object {

        private const val ITEM_DEVICE = -1
        private const val ITEM_ADD = -2
    }
}
