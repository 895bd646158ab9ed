/*
 * Turns a hex param string into nine control-center slots and shows them in a list, each slot
 * holding a looked-up DevicePanel or nothing. The constructor runs refresh, which rebuilds
 * dataList from param, panelType and mid. getView then binds each slot to either a filled layout
 * or an empty layout. Deleting a filled slot writes zeros into that slot of param, clears the
 * slot's panel and reports the new string through SubPanelListener. Clicks act only while editable
 * is true.
 */
package app.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import app.text.Logger
import app.ui.onClick
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.bean.ControlCenterSubPanel
import com.lorrotor.homgar.bean.DevicePanel

class ControlCenterSubdeviceAdapter(
    private val context: Context,
    private val panelType: Int,
    private val mid: String,
    param: String
) : BaseAdapter() {
    /**
     * Read on every bind to show or hide the delete icon, and on every click to decide whether to
     * act; a change reaches rows already on screen only after they are rebound.
     */
    var editable = false

    val tag: String = ControlCenterSubdeviceAdapter::class.java.simpleName
    /**
     * Assigning a new string does not rebuild the list, so refresh must be called afterwards; the
     * delete action rewrites it here directly.
     */
    var param = param
    /**
     * Holds nine entries after a refresh whose param is long enough, and none otherwise or when
     * panelType is neither 0 nor 1.
     */
    private val dataList = ArrayList<ControlCenterSubPanel>()
    /**
     * While null, the delete icon does nothing and slot clicks are dropped.
     */
    var listener: SubPanelListener? = null

    init {
        refresh()
    }

    /**
     * Rebuilds the slots from scratch; the caller must call notifyDataSetChanged for shown rows to
     * follow.
     */
    fun refresh() {
        dataList.clear()
        if (panelType == 0) {
            // 9 slots of 4 hex chars each: 2 for the type, 2 for the position
            if (param.length >= 36) {
                for (i in 0 until 9) {
                    var type = 0
                    var pos = 0
                    try {
                        // For i = 2 the type is chars 8-9 and the position chars 10-11, so a slot
                        // "0103" gives type 1 and position 3. A bad hex pair leaves the remaining
                        // values at 0, which marks the slot empty below.
                        type = param.substring(i * 4, i * 4 + 2).toInt(16)
                        pos = param.substring(i * 4 + 2, i * 4 + 4).toInt(16)
                    } catch (e: NumberFormatException) {
                        e.printStackTrace()
                    }
                    var panel: DevicePanel? = null
                    // Only types 1 to 40 with a position above 0 are looked up; anything else,
                    // including "0000", stays an empty slot.
                    if (type in 1..40 && pos > 0) {
                        panel =
                            Business.getSubDevicePanel(
                                Business.deviceList,
                                mid,
                                type,
                                pos,
                                1
                            )
                    }
                    // Slot numbers start at 1, while list indexes start at 0.
                    dataList.add(
                        ControlCenterSubPanel(
                            i + 1,
                            panel
                        )
                    )
                }
            }
        } else if (panelType == 1) {
            // 9 slots of 2 hex chars each holding the type
            if (param.length >= 18) {
                for (i in 0 until 9) {
                    var type = 0
                    try {
                        // Slot i is chars i*2 and i*2+1; with no position field, the lookup passes
                        // 1 as the position.
                        type = param.substring(i * 2, i * 2 + 2).toInt(16)
                    } catch (e: NumberFormatException) {
                        e.printStackTrace()
                    }
                    var panel: DevicePanel? = null
                    if (type in 1..40) {
                        panel = Business.getSubDevicePanel(Business.deviceList, mid, type, 1, 1)
                    }
                    dataList.add(ControlCenterSubPanel(i + 1, panel))
                }
            }
        }
        Logger.logError(tag, dataList.toString())
    }

    override fun getCount(): Int {
        return dataList.size
    }

    override fun getItem(position: Int): Any {
        return dataList[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view: View
        val holder: ViewHolder
        if (convertView == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_control_center_subdevice, null, false)
            holder = ViewHolder(view)
            view.tag = holder
        } else {
            view = convertView
            holder = convertView.tag as ViewHolder
        }
        val subPanel = dataList[position]
        if (subPanel.panel != null) {
            holder.llChoose.visibility = View.VISIBLE
            holder.rlNotChoose.visibility = View.GONE

            holder.ivDelete.visibility = if (editable) View.VISIBLE else View.GONE

            // Picks the image named after the 1-based slot number, so slot 3 shows img_position_3.
            val resId = context.resources.getIdentifier(
                "img_position_${subPanel.position}",
                "mipmap",
                context.packageName
            )
            holder.ivPositionChoose.setImageResource(resId)
            holder.tvName.text = subPanel.panel?.getDisplayName(true)

            // Handlers are set again on every bind so a recycled row never keeps the handlers of
            // the slot it showed before.
            holder.ivDelete.onClick {
                listener?.let {
                    val position = position
                    if (editable) {
                        var p = param
                        // subPanel is this same object, so the slot binds as empty next time.
                        dataList[position].panel = null

                        // clear the slot of the removed panel in the param string
                        if (panelType == 0) {
                            if (position < 9) {
                                // For index 2, chars 8 to 11 become "0000", which refresh reads as
                                // type 0, an empty slot.
                                p =
                                    p.substring(0, position * 4) +
                                            "0000" +
                                            p.substring(position * 4 + 4, p.length)
                            }
                        } else if (panelType == 1) {
                            if (position < 9) {
                                // For index 2, chars 4 and 5 become "00".
                                p =
                                    p.substring(0, position * 2) +
                                            "00" +
                                            p.substring(position * 2 + 2, p.length)
                            }
                        }
                        param = p
                        // Rebinds the rows first, then hands the whole rewritten string to the
                        // listener.
                        notifyDataSetChanged()
                        it.onParamChanged(param)
                    }
                }
            }
            holder.llChoose.onClick {
                if (editable) {
                    // Passes the 1-based slot number and the current panel.
                    listener?.onPanelClicked(subPanel.position, subPanel.panel)
                }
            }
        } else {
            holder.llChoose.visibility = View.GONE
            holder.rlNotChoose.visibility = View.VISIBLE
            holder.ivDelete.visibility = View.GONE
            val resId = context.resources.getIdentifier(
                "img_position_${subPanel.position}",
                "mipmap",
                context.packageName
            )
            holder.ivPositionNotChoose.setImageResource(resId)
            holder.rlNotChoose.onClick {
                if (editable) {
                    // An empty slot reports a null panel.
                    listener?.onPanelClicked(subPanel.position, subPanel.panel)
                }
            }
        }
        return view
    }

    class ViewHolder(itemView: View) {
        val llChoose: LinearLayout = itemView.findViewById(R.id.llChoose)
        val ivPositionChoose: ImageView = itemView.findViewById(R.id.ivPositionChoose)
        val tvName: TextView = itemView.findViewById(R.id.tvName)
        val rlNotChoose: RelativeLayout = itemView.findViewById(R.id.rlNotChoose)
        val ivPositionNotChoose: ImageView = itemView.findViewById(R.id.ivPositionNotChoose)
        val ivDelete: ImageView = itemView.findViewById(R.id.ivDelete)
    }

    interface SubPanelListener {
        fun onPanelClicked(position: Int, panel: DevicePanel?)
        fun onParamChanged(param: String)
    }
}
