/*
 * Lets the user choose which sub-devices (panels) belong to a room, reorder them, and rename the
 * room when allowed. onCreate reads the room and home type from the arguments and builds prefKey.
 * initView binds the views, loads the room's devices in their stored order plus the other devices
 * into two PanelAdapters, and attaches the touch helper to the selected list. initData wires the
 * clicks that move panels between the lists; each move is recorded through updateSelectedState.
 * saveRoom sends the order and, when membership changed, the device list through the presenter,
 * and the back key and back button ask to save when membership or order differs.
 */
package com.lorrotor.homgar.smartPlus.ui.fragment

import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import adapter.PanelAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.device.RoomSettingsPresenter
import app.device.mvp.RoomSettingsView
import app.dialog.MiscUtils
import app.dispatch2.EventMsgFactory
import app.text.PreferenceDelegate
import text.StringKey
import app.text.StringResources
import app.ui.adapter.ViewUtilsKt.setTextFromResult
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.Room
import com.lorrotor.homgar.msg.Action
import app.devicedata.SubDeviceInfo
import com.lorrotor.homgar.ui.widget.dialog.EditDialog
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.greenrobot.eventbus.EventBus
import java.util.Collections
import listener.bindClick

/**
 * Implements RoomSettingsView so the presenter can call onSaveFinished and setRoomName, and
 * PanelMoveListener so drag moves from the touch callback reach onMove.
 */
class SpRoomSettingsFragment : BaseMvpFragment<RoomSettingsPresenter>(), RoomSettingsView, PanelAdapter.PanelTouchCallback.PanelMoveListener {

    /**
     * Read from the arguments in onCreate; while null the lists stay empty and saveRoom does
     * nothing.
     */
    @JvmField var room: Room? = null
    /**
     * Set in initView from the home's owner and rightCode, and checked before opening the rename
     * dialog.
     */
    var editable = false
    /**
     * True only while changedDevices is non-empty; it decides whether exiting prompts to save and
     * whether saveRoom sends the device list.
     */
    var changed = false
    lateinit var selectAdapter: PanelAdapter
    lateinit var unSelectAdapter: PanelAdapter
    lateinit var panelTouchHelper: PanelAdapter.PanelTouchCallbackHolder
    /**
     * Built in onCreate and read by sortPanel during initView, so onCreate must run first or the
     * lateinit access throws.
     */
    lateinit var prefKey: String

    lateinit var ivChevron2: ImageView
    lateinit var tvTitle: TextView
    lateinit var tvName: TextView
    lateinit var tvNameTitle: TextView
    lateinit var tvUnselected: TextView

    lateinit var clvSelected: RecyclerView
    lateinit var clvUnselected: RecyclerView

    lateinit var btnBack: ImageButton
    lateinit var btnSave: ImageButton

    lateinit var rlName: RelativeLayout
    lateinit var vSelected: View

    /**
     * The room's devices in stored order when the screen opened; on exit they are compared
     * position by position, by deviceId, with selectAdapter.panels to detect reordering.
     */
    var initialDevices: ArrayList<SubDeviceInfo> = ArrayList()
    /**
     * initView gives the adapter the new list from sortPanel rather than this one; each click
     * handler then reassigns this from selectAdapter.panels.
     */
    var selectDeviceBeans: ArrayList<SubDeviceInfo> = ArrayList()
    var unSelectDeviceBeans: ArrayList<SubDeviceInfo> = ArrayList()
    /**
     * Devices moved an odd number of times, matched by deviceId; moving a device out and back in
     * removes it again.
     */
    var changedDevices: ArrayList<SubDeviceInfo> = ArrayList()

    /**
     * 0 selects Business.mSettingHome and 1 selects Business.mHome; the default here is replaced
     * by the "type" argument in onCreate.
     */
    @JvmField var homeType: Int = if (Business.mSettingHome != null) 0 else 1

    /**
     * Handles only the back key and consumes it. It prompts to save when membership changed or the
     * order differs; discard pops the back stack and save runs saveRoom.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (changed) {
                val builder = HintDialog.DialogBuilder(appContext)
                MiscUtils.showHintDialog(StringResources, StringKey.SAVE_HINT, builder)
                builder.setCancelListener(StringResources.getText(StringKey.BUTTON_DISCARD_TEXT)) { dialog ->
                    dialog.dismiss()
                    popBackStack()
                }
                builder.setConfirmListener(StringResources.getText(StringKey.BUTTON_SAVE_TEXT)) { saveRoom(this) }
                builder.fitHintGravity(false).show()
            } else {
                // true when the selected panels differ in count or order from the initial ones
                val canExit = if (initialDevices.size == selectAdapter.panels.size) {
                    var orderChanged = false
                    // Example: initial [A, B] and panels [B, A] differ at index 0, so orderChanged
                    // is true and the save prompt is shown.
                    for (i in 0 until initialDevices.size) {
                        if (initialDevices[i].deviceId != selectAdapter.panels[i].deviceId) {
                            orderChanged = true
                            break
                        }
                    }
                    orderChanged
                } else {
                    true
                }
                if (canExit) {
                    val builder = HintDialog.DialogBuilder(appContext)
                    MiscUtils.showHintDialog(StringResources, StringKey.SAVE_HINT, builder)
                    builder.setCancelListener(StringResources.getText(StringKey.BUTTON_DISCARD_TEXT)) { dialog ->
                        dialog.dismiss()
                        popBackStack()
                    }
                    builder.setConfirmListener(StringResources.getText(StringKey.BUTTON_SAVE_TEXT)) { saveRoom(this) }
                    builder.fitHintGravity(false).show()
                } else {
                    popBackStack()
                }
            }
            // Returning true consumes the back key whether a dialog was shown or the fragment was
            // popped.
            return true
        }
        return false
    }

    /**
     * Posts a "multi" message with UPDATE_HOME_FRAGMENT on the default EventBus so subscribers can
     * refresh, then leaves the screen. saveRoom calls it directly when membership is unchanged.
     */
    override fun onSaveFinished() {
        var msg = EventMsgFactory.create("multi")
        msg.action = Action.UPDATE_HOME_FRAGMENT
        EventBus.getDefault().post(msg)
        popBackStack()
    }

    /**
     * Needs the views and adapters that initView creates, because every handler here reads those
     * lateinit fields.
     */
    override fun initData() {
        btnBack.bindClick {
            // Mirrors onKeyDown, but the dialog actions go through the listener classes instead of
            // lambdas.
            if (changed) {
                val builder = HintDialog.DialogBuilder(appContext)
                MiscUtils.showHintDialog(StringResources, StringKey.SAVE_HINT, builder)
                builder.setCancelListener(StringResources.getText(StringKey.BUTTON_DISCARD_TEXT), SpRoomExitConfirmListener(this))
                builder.setConfirmListener(StringResources.getText(StringKey.BUTTON_SAVE_TEXT), SpRoomDeleteConfirmListener(this))
                builder.fitHintGravity(false).show()
            } else {
                // true when the selected panels differ in count or order from the initial ones
                val canExit = if (initialDevices.size == selectAdapter.panels.size) {
                    var orderChanged = false
                    for (i in 0 until initialDevices.size) {
                        if (initialDevices[i].deviceId != selectAdapter.panels[i].deviceId) {
                            orderChanged = true
                            break
                        }
                    }
                    orderChanged
                } else {
                    true
                }
                if (canExit) {
                    val builder = HintDialog.DialogBuilder(appContext)
                    MiscUtils.showHintDialog(StringResources, StringKey.SAVE_HINT, builder)
                    builder.setCancelListener(StringResources.getText(StringKey.BUTTON_DISCARD_TEXT), SpRoomExitConfirmAltListener(this))
                    builder.setConfirmListener(StringResources.getText(StringKey.BUTTON_SAVE_TEXT), SpRoomDeleteConfirmAltListener(this))
                    builder.fitHintGravity(false).show()
                } else {
                    popBackStack()
                }
            }
        }
        // The rename dialog opens only when initView granted editing; it starts with the current
        // room name, or empty when room is null.
        rlName.bindClick {
            if (editable) {
                val builder = EditDialog.DialogBuilder(appContext)
                builder.dialog.nameView.text = StringResources.getText(StringKey.COMMON_NAME)
                builder.setHint(StringResources.getText(StringKey.ROOM_MANAGEMENT_ROOM_NAME_HINT))
                builder.setAllowedChars()
                builder.setText(room?.roomName ?: "")
                builder.setConfirmListener(StringResources.getText(StringKey.BUTTON_SAVE_TEXT), SpRoomRenameListener(this))
                builder.dialog.show()
            }
        }
        btnSave.bindClick { saveRoom(this) }
        // Tapping a selected panel removes it from the selected list, appends it to the end of the
        // unselected list, refreshes both adapters and records the move.
        selectAdapter.listener = object : PanelAdapter.PanelListener {
            override fun onStartDrag(holder: PanelAdapter.PanelViewHolder) {
                panelTouchHelper.startDrag(holder)
            }

            override fun onItemClick(position: Int) {
                selectDeviceBeans = selectAdapter.panels
                val but = selectDeviceBeans[position]
                selectDeviceBeans.remove(but)
                unSelectDeviceBeans.add(but)
                selectAdapter.panels = selectDeviceBeans
                selectAdapter.notifyDataSetChanged()
                unSelectAdapter.panels = unSelectDeviceBeans
                unSelectAdapter.notifyDataSetChanged()
                updateSelectedState(but)
            }
        }
        // Tapping an unselected panel appends it to the end of the selected list, so it takes the
        // last position in the saved order.
        unSelectAdapter.listener = object : PanelAdapter.PanelListener {
            override fun onStartDrag(holder: PanelAdapter.PanelViewHolder) {}

            override fun onItemClick(position: Int) {
                val but = unSelectDeviceBeans[position]
                unSelectDeviceBeans.remove(but)
                selectAdapter.panels.add(but)
                selectAdapter.notifyDataSetChanged()
                selectDeviceBeans = selectAdapter.panels
                unSelectAdapter.panels = unSelectDeviceBeans
                unSelectAdapter.notifyDataSetChanged()
                updateSelectedState(but)
            }
        }
    }

    /**
     * Creates the presenter, binds the views, loads both device lists and sets up the touch
     * helper. The touch helper's dragging starts disabled.
     */
    override fun initView() {
        presenter = RoomSettingsPresenter()

        ivChevron2 = requireView().findViewById(R.id.ivChevron2)
        tvTitle = requireView().findViewById(R.id.tvTitle)
        tvName = requireView().findViewById(R.id.tvName)
        tvNameTitle = requireView().findViewById(R.id.tvNameTitle)
        tvUnselected = requireView().findViewById(R.id.tvUnselected)
        clvSelected = requireView().findViewById(R.id.clvSelected)
        clvUnselected = requireView().findViewById(R.id.clvUnselected)
        btnBack = requireView().findViewById(R.id.btnBack)
        btnSave = requireView().findViewById(R.id.btnSave)
        rlName = requireView().findViewById(R.id.rlName)
        vSelected = requireView().findViewById(R.id.vSelected)

        val home = if (homeType == 0) Business.mSettingHome else Business.mHome

        // Editing requires owner or rightCode to equal 1; a null home fails both tests, so the
        // chevron is hidden and renaming is blocked.
        if (home?.owner == 1 || home?.rightCode == 1) {
            ivChevron2.visibility = View.VISIBLE
            editable = true
        } else {
            ivChevron2.visibility = View.INVISIBLE
            editable = false
        }
        // The local copy lets the null check smart-cast the mutable property.
        val room = this.room
        if (room != null) {
            tvName.text = room.roomName
            if (homeType == 0) {
                initialDevices = sortPanel(Business.getRoomDeviceBeans(room))
                // A copy, so later edits to the selected list leave initialDevices untouched for
                // the exit comparison.
                selectDeviceBeans = ArrayList(initialDevices)
                // Falls back to an empty room list when the chosen home is null.
                unSelectDeviceBeans = Business.getUnassignedDeviceBeans(Business.mSettingHome?.rooms ?: ArrayList())
            } else if (homeType == 1) {
                initialDevices = sortPanel(Business.getRoomDeviceBeans(room))
                selectDeviceBeans = ArrayList(initialDevices)
                unSelectDeviceBeans = Business.getUnassignedDeviceBeans(Business.mHome?.rooms ?: ArrayList())
            }
        }
        // sortPanel returns a new list here too, so the adapter does not hold selectDeviceBeans
        // itself.
        selectAdapter = PanelAdapter(appContext, sortPanel(selectDeviceBeans))
        unSelectAdapter = PanelAdapter(appContext, unSelectDeviceBeans)
        selectAdapter.mode = 2
        selectAdapter.notifyDataSetChanged()
        unSelectAdapter.mode = 1
        unSelectAdapter.notifyDataSetChanged()
        clvSelected.adapter = selectAdapter
        clvSelected.layoutManager = LinearLayoutManager(appContext)
        clvUnselected.adapter = unSelectAdapter
        clvUnselected.layoutManager = LinearLayoutManager(appContext)

        // The callback reports moves to onMove on this fragment and is attached only to the
        // selected list.
        var callback = PanelAdapter.PanelTouchCallback().apply { listener = this@SpRoomSettingsFragment }
        panelTouchHelper = PanelAdapter.PanelTouchCallbackHolder(callback)
        panelTouchHelper.callback.dragEnabled = false
        panelTouchHelper.attachToRecyclerView(clvSelected)
        // A null device resets changed to false and sets vSelected's visibility from the selected
        // count.
        updateSelectedState(null)
    }

    // Orders the list by the device ids stored under prefKey; devices not stored there go last.
    fun sortPanel(list: ArrayList<SubDeviceInfo>?): ArrayList<SubDeviceInfo> {
        // Null or empty input yields a new empty list.
        if (list == null || list.isEmpty()) {
            return ArrayList()
        }
        // Works on a copy, so removing matched items never touches the caller's list.
        val sortable = ArrayList(list)
        if (sortable.isEmpty()) {
            return ArrayList()
        }
        val deviceSort: String by PreferenceDelegate(prefKey, "")
        val deviceSorts = Gson().fromJson<ArrayList<String>>(deviceSort, object : TypeToken<ArrayList<String>>() {}.type)
        // When nothing parses from the stored value, the copy comes back in input order.
        if (deviceSorts == null || deviceSorts.isEmpty()) {
            return sortable
        }
        val sorted = ArrayList<SubDeviceInfo>()
        // Example: stored ["b", "a"] and list [a, c, b] give [b, a], then the leftover c is
        // appended, giving [b, a, c].
        for (str in deviceSorts) {
            var k = 0
            // k is not advanced after removeAt because the next item shifts into index k; this
            // also collects every item sharing one id.
            while (k < sortable.size) {
                if (str == sortable[k].deviceId) {
                    sorted.add(sortable[k])
                    sortable.removeAt(k)
                } else {
                    k++
                }
            }
        }
        sorted.addAll(sortable)
        return sorted
    }

    /**
     * Toggles the device in changedDevices by deviceId. Example: moving A out gives [A] and
     * changed becomes true; moving A back gives [] and changed becomes false. A null device sets
     * changed to false but leaves changedDevices as it is.
     */
    fun updateSelectedState(device: SubDeviceInfo?) {
        changed = if (device != null) {
            var addNew = true
            var k = 0
            while (k < changedDevices.size) {
                if (changedDevices[k].deviceId == device.deviceId) {
                    addNew = false
                    changedDevices.removeAt(k)
                } else {
                    k++
                }
            }
            if (addNew) {
                changedDevices.add(device)
            }
            changedDevices.size > 0
        } else {
            false
        }
        // vSelected is hidden when no devices are selected and shown otherwise.
        if (selectDeviceBeans.size == 0) {
            vSelected.visibility = View.GONE
        } else {
            vSelected.visibility = View.VISIBLE
        }
    }

    /**
     * Reads the "room" parcel and the "type" int, keeping the current homeType when "type" is
     * absent. It then builds a key from SHARE_TARGET, UID, the home hid and the room rid, with "X"
     * in place of the rid when there is no room.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        room = requireArguments().getParcelable("room")
        homeType = requireArguments().getInt("type", homeType)
        val id = if (homeType == 0) Business.mSettingHome?.hid else Business.mHome?.hid

        prefKey = if (room != null) {
            "${Business.SHARE_TARGET}-room_device_sort_${Business.UID}_${id}_${room?.rid}"
        } else {
            "${Business.SHARE_TARGET}-room_device_sort_${Business.UID}_${id}_X"
        }
    }

    /**
     * Swaps the two entries in the adapter's list and animates the move; the new order is detected
     * on exit and saved by saveRoom.
     */
    override fun onMove(fromPosition: Int, toPosition: Int) {
        Collections.swap(selectAdapter.panels, fromPosition, toPosition)
        selectAdapter.notifyItemMoved(fromPosition, toPosition)
    }

    override fun onItemSwiped(position: Int) {}

    override fun onResume() {
        super.onResume()
        // Setting the view on every resume keeps presenter callbacks pointed at this fragment.
        getPresenter().view = this
        setTextFromResult(StringResources, StringKey.SETTINGS_TITLE, tvTitle)
        tvNameTitle.text = StringResources.getText(StringKey.COMMON_NAME)
        tvUnselected.text = StringResources.getText(StringKey.ROOM_SETTINGS_UNSELECTED)
    }

    override fun getLayoutId2(): Int {
        return R.layout.fragment_room_setting
    }

    /**
     * Only updates the label; room.roomName is not changed here.
     */
    override fun setRoomName(roomName: String) {
        tvName.text = roomName
    }

    companion object {
        @JvmStatic
        fun saveRoom(dialog: SpRoomSettingsFragment) {
            if (dialog.room != null) {
                val ids = ArrayList<String>()
                for (panel in dialog.selectAdapter.panels) {
                    ids.add(panel.deviceId.toString())
                }
                val gson = Gson()
                // Example: panels with ids 3 and 7 produce the JSON array ["3","7"].
                val json = gson.toJson(ids)
                if (dialog.homeType == 0) {
                    // A null home sends an empty hid.
                    dialog.getPresenter().saveRoomSort(json, Business.mSettingHome?.hid ?: "", dialog.room!!.rid)
                } else {
                    dialog.getPresenter().saveRoomSort(json, Business.mHome?.hid ?: "", dialog.room!!.rid)
                }
                if (dialog.changed) {
                    var devicesStr = ""
                    for (i3 in dialog.selectDeviceBeans.indices) {
                        val info = dialog.selectDeviceBeans[i3]
                        // Only the last id gets no trailing comma. Example: ids 3 and 7 build "3,"
                        // and then "3,7"; the ids come from selectDeviceBeans, not from the
                        // adapter's list.
                        devicesStr = if (i3 == dialog.selectDeviceBeans.size - 1) {
                            StringBuilder(devicesStr).append(info.deviceId).toString()
                        } else {
                            StringBuilder(devicesStr).append(info.deviceId).append(',').toString()
                        }
                    }
                    val hid = if (dialog.homeType == 0) {
                        Business.mSettingHome?.hid ?: ""
                    } else {
                        Business.mHome?.hid ?: ""
                    }
                    // The presenter's returned disposable is kept in the fragment's disposable
                    // field.
                    dialog.disposable = dialog.getPresenter().setRoomDevices(hid, dialog.room!!, devicesStr, dialog.homeType)
                } else {
                    dialog.onSaveFinished()
                }
            }
        }
    }
}
