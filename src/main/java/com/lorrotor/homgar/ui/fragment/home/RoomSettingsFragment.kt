/*
 * Shows the settings screen for one room: which device panels belong to it, their order, and the
 * room's name. The screen reads either the settings home or the current home, picked by `type`.
 * onCreate must run before initView, because it builds the preference key that sortPanel reads.
 * initView loads the assigned and unassigned panels into two adapters. Taps move panels between
 * the two lists, and updateSelection records each move. Back navigation compares the current list
 * with the loaded one and asks before leaving with unsaved edits, while saveRoom sends the new
 * order and, if needed, the new membership through the presenter.
 */
package com.lorrotor.homgar.ui.fragment.home

import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.device.RoomSettingsPresenter
import app.device.mvp.RoomSettingsView
import app.dialog.MiscUtils
import app.dispatch2.EventMsgFactory
import app.text.PreferenceDelegate
import text.StringKey
import app.text.TextManager
import app.ui.bind
import app.ui.adapter.DevicePanelAdapter
import app.ui.adapter.DevicePanelAdapter.DragCallback
import app.ui.adapter.DevicePanelAdapter.DragCallbackWrapper
import app.ui.adapter.DevicePanelAdapter.PanelHolder
import app.ui.adapter.DevicePanelAdapter.PanelListener
import app.ui.adapter.ViewUtilsKt.setTextFromResult
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.DevicePanel
import com.lorrotor.homgar.bean.Room
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.ui.widget.dialog.EditDialog
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.Collections

import org.greenrobot.eventbus.EventBus
class RoomSettingsFragment : BaseMvpFragment<RoomSettingsPresenter>(), RoomSettingsView,
    DragCallback.DragListener {
    /**
     * Per-user, per-home, per-room preference name under which a JSON list of panel sort keys is
     * read; set in onCreate.
     */
    private lateinit var prefKey: String
    private lateinit var selectAdapter: DevicePanelAdapter
    private lateinit var unSelectAdapter: DevicePanelAdapter
    /**
     * 0 selects Business.mSettingHome and mSettingsDevices, 1 selects Business.mHome and
     * deviceList; onCreate may replace it with the "type" argument.
     */
    @JvmField var type = if (Business.mSettingHome != null) 0 else 1
    private var canEdit = false
    /**
     * True only while changedPanels is non-empty, so moving a panel out and back again clears it.
     */
    private var hasChanges = false
    private var selectPanels: ArrayList<DevicePanel> = ArrayList()
    private var unSelectPanels: ArrayList<DevicePanel> = ArrayList()
    /**
     * Panels moved between the lists since loading, matched by ID and port; each move toggles an
     * entry in or out.
     */
    private var changedPanels: ArrayList<DevicePanel> = ArrayList()
    @JvmField var room: Room? = null
    /**
     * Ordered snapshot of the room's panels at load time; the back checks compare the live
     * selected list against it.
     */
    private var roomPanels: ArrayList<DevicePanel> = ArrayList()
    private lateinit var ivChevron2: ImageView
    private lateinit var tvTitle: TextView
    private lateinit var tvName: TextView
    private lateinit var tvNameTitle: TextView
    private lateinit var tvUnselected: TextView
    private lateinit var clvSelected: RecyclerView
    private lateinit var clvUnselected: RecyclerView
    private lateinit var btnBack: ImageButton
    private lateinit var btnSave: ImageButton
    private lateinit var rlName: RelativeLayout
    private lateinit var vSelected: View

    override fun getLayoutId(): Int {
        return R.layout.fragment_room_setting
    }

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

        // Only an owner (owner == 1) or a holder of rightCode 1 may rename the room; the chevron
        // shows that the name row is editable.
        val home = if (type == 0) Business.mSettingHome else Business.mHome
        if (home?.owner == 1 || home?.rightCode == 1) {
            ivChevron2.visibility = View.VISIBLE
            canEdit = true
        } else {
            ivChevron2.visibility = View.INVISIBLE
            canEdit = false
        }
        // With a null room, every list stays empty and both adapters start blank.
        room?.let { currentRoom ->
            tvName.text = currentRoom.roomName
            when (type) {
                0 -> {
                    roomPanels = sortPanel(Business.getRoomDevicePanels(
                        Business.mSettingsDevices,
                        currentRoom,
                        1
                    ))
                    // Copied so that later edits to selectPanels cannot reach the roomPanels
                    // baseline.
                    selectPanels = ArrayList(roomPanels)
                    unSelectPanels = Business.getUnassignedDevicePanels(
                        Business.mSettingsDevices,
                        Business.mSettingHome?.rooms ?: ArrayList(),
                        1
                    )
                }
                1 -> {
                    roomPanels = sortPanel(Business.getRoomDevicePanels(
                        Business.deviceList,
                        currentRoom,
                        1
                    ))
                    selectPanels = ArrayList(roomPanels)
                    unSelectPanels = Business.getUnassignedDevicePanels(
                        Business.deviceList,
                        Business.mHome?.rooms ?: ArrayList(),
                        1
                    )
                }
            }
        }
        // sortPanel returns a new list, so the adapter does not start out holding selectPanels
        // itself.
        selectAdapter = DevicePanelAdapter(appContext, sortPanel(selectPanels))
        unSelectAdapter = DevicePanelAdapter(appContext, unSelectPanels)
        selectAdapter.mode = 2
        selectAdapter.notifyDataSetChanged()
        unSelectAdapter.mode = 1
        unSelectAdapter.notifyDataSetChanged()
        clvSelected.adapter = selectAdapter
        clvSelected.layoutManager = LinearLayoutManager(appContext)
        clvUnselected.adapter = unSelectAdapter
        clvUnselected.layoutManager = LinearLayoutManager(appContext)

        val dragCallback = DragCallback()
        dragCallback.dragListener = this
        panelTouchHelper = DragCallbackWrapper(dragCallback)
        // Long press does not start a drag; drags begin only through onStartDrag from the selected
        // adapter's listener.
        panelTouchHelper.dragCallback.longPressDragEnabled = false
        panelTouchHelper.attachToRecyclerView(clvSelected)
        // Null means no panel moved: hasChanges resets to false and only the visibility of
        // vSelected is updated.
        updateSelection(null)
    }

    private lateinit var panelTouchHelper: DragCallbackWrapper

    /**
     * Handles only key code 4 (KEYCODE_BACK) and returns true to consume it. It prompts on any
     * membership change, on a length mismatch, or on the first ID that differs in order. Otherwise
     * it leaves the screen directly.
     */
    override fun onKeyDown(i: Int, keyEvent: KeyEvent): Boolean {
        if (i == 4) {
            if (hasChanges) {
                val hintBuilder = HintDialog.DialogBuilder(appContext)
                MiscUtils.showHintDialog(
                    TextManager,
                    StringKey.SAVE_HINT,
                    hintBuilder
                )
                hintBuilder.setCancelListener(
                    TextManager.getText(StringKey.BUTTON_DISCARD_TEXT)
                ) { hintDialog ->
                    hintDialog.dismiss()
                    popBackStack()
                }
                hintBuilder
                    .setConfirmListener(
                        TextManager.getText(StringKey.BUTTON_SAVE_TEXT)
                    ) { saveRoom() }
                    .fitHintGravity(false)
                    .show()
            } else if (roomPanels.size == selectAdapter.panels.size) {
                // Compares the lists position by position, so a drag-only reorder such as [A,B] to
                // [B,A] is caught here even though hasChanges is false.
                for (i2 in roomPanels.indices) {
                    if (roomPanels[i2].ID != selectAdapter.panels[i2].ID) {
                        val hintBuilder2 = HintDialog.DialogBuilder(appContext)
                        MiscUtils.showHintDialog(
                            TextManager,
                            StringKey.SAVE_HINT,
                            hintBuilder2
                        )
                        hintBuilder2
                            .setCancelListener(
                                TextManager.getText(StringKey.BUTTON_DISCARD_TEXT)
                            ) { hintDialog2 ->
                                hintDialog2.dismiss()
                                popBackStack()
                            }
                            .setConfirmListener(
                                TextManager.getText(StringKey.BUTTON_SAVE_TEXT)
                            ) { saveRoom() }
                            .fitHintGravity(false)
                            .show()
                        // Stops after the first mismatch, so only one dialog is shown.
                        return true
                    }
                }
                // Lengths and order match, so there is nothing to save.
                popBackStack()
            } else {
                val hintBuilder3 = HintDialog.DialogBuilder(appContext)
                MiscUtils.showHintDialog(
                    TextManager,
                    StringKey.SAVE_HINT,
                    hintBuilder3
                )
                hintBuilder3
                    .setCancelListener(
                        TextManager.getText(StringKey.BUTTON_DISCARD_TEXT)
                    ) { hintDialog3 ->
                        hintDialog3.dismiss()
                        popBackStack()
                    }
                    .setConfirmListener(
                        TextManager.getText(StringKey.BUTTON_SAVE_TEXT)
                    ) { saveRoom() }
                    .fitHintGravity(false)
                    .show()
            }
            return true
        }
        return false
    }

    /**
     * Does nothing when room is null. The sort order is always sent. Membership is sent only when
     * hasChanges is set. Otherwise the home screen is notified and the screen closes at once.
     */
    fun saveRoom() {
        room?.let { currentRoom ->
            //Save the room sort
            val adapterPanels = selectAdapter.panels
            // Keys are newId values in adapter order, so a dragged order is what gets stored.
            val sortKeys = ArrayList<String>()
            for (panel in adapterPanels) {
                sortKeys.add(panel.newId.toString())
            }
            val json = Gson().toJson(sortKeys)
            if (type == 0) {
                presenter.saveRoomSort(
                    json,
                    Business.mSettingHome?.hid ?: "",
                    currentRoom.rid
                )
            } else {
                presenter.saveRoomSort(
                    json,
                    Business.mHome?.hid ?: "",
                    currentRoom.rid
                )
            }

            when {
                hasChanges -> {
                    // Builds a comma-separated id list with no trailing comma; newIds 5, 7 and 9
                    // give "5,7,9", and an empty selection gives "".
                    var pids = ""
                    for (i in selectPanels.indices) {
                        pids = if (i == selectPanels.size - 1) {
                            pids + selectPanels[i].newId
                        } else {
                            "$pids${selectPanels[i].newId},"
                        }
                    }
                    // Kept in disposable; this branch does not pop the screen itself.
                    disposable = if (type == 0) {
                        presenter.setRoomDevices(
                            Business.mSettingHome?.hid ?: "",
                            currentRoom,
                            pids,
                            type
                        )
                    } else {
                        presenter.setRoomDevices(
                            Business.mHome?.hid ?: "",
                            currentRoom,
                            pids,
                            type
                        )
                    }
                }
                else -> {
                    notifyHomeUpdate()
                }
            }
        }
    }

    /**
     * Posts UPDATE_HOME_FRAGMENT on the default EventBus, then leaves the screen.
     */
    override fun notifyHomeUpdate() {
        val eventMsgFactory = EventMsgFactory
        val eventMsg = eventMsgFactory.create("multi")
        eventMsg.action = Action.UPDATE_HOME_FRAGMENT
        EventBus.getDefault().post(eventMsg)
        popBackStack()
    }

    /**
     * Wires the click handlers; the adapters must already exist from initView.
     */
    override fun initData() {
        // Same decision as the back key: prompt on any membership change, a size mismatch or a
        // reordered ID, otherwise leave.
        btnBack.bind {
            if (hasChanges) {
                val hintBuilder = HintDialog.DialogBuilder(appContext)
                MiscUtils.showHintDialog(
                    TextManager,
                    StringKey.SAVE_HINT,
                    hintBuilder
                )
                hintBuilder
                    .setCancelListener(
                        TextManager.getText(StringKey.BUTTON_DISCARD_TEXT),
                        { hintDialog ->
                            hintDialog.dismiss()
                            popBackStack()
                        }
                    )
                    .setConfirmListener(
                        TextManager.getText(StringKey.BUTTON_SAVE_TEXT),
                        { saveRoom() }
                    )
                    .fitHintGravity(false)
                    .show()
                return@bind
            }
            // Checked before the index loop so that selectAdapter.panels[i] cannot go out of
            // range.
            if (roomPanels.size != selectAdapter.panels.size) {
                val hintBuilder2 = HintDialog.DialogBuilder(appContext)
                MiscUtils.showHintDialog(
                    TextManager,
                    StringKey.SAVE_HINT,
                    hintBuilder2
                )
                hintBuilder2
                    .setCancelListener(
                        TextManager.getText(StringKey.BUTTON_DISCARD_TEXT),
                        { hintDialog ->
                            hintDialog.dismiss()
                            popBackStack()
                        }
                    )
                    .setConfirmListener(
                        TextManager.getText(StringKey.BUTTON_SAVE_TEXT),
                        { saveRoom() }
                    )
                    .fitHintGravity(false)
                    .show()
                return@bind
            }
            for (i in roomPanels.indices) {
                if (roomPanels[i].ID != selectAdapter.panels[i].ID) {
                    val hintBuilder3 = HintDialog.DialogBuilder(appContext)
                    MiscUtils.showHintDialog(
                        TextManager,
                        StringKey.SAVE_HINT,
                        hintBuilder3
                    )
                    hintBuilder3
                        .setCancelListener(
                            TextManager.getText(StringKey.BUTTON_DISCARD_TEXT),
                            { hintDialog ->
                                hintDialog.dismiss()
                                popBackStack()
                            }
                        )
                        .setConfirmListener(
                            TextManager.getText(StringKey.BUTTON_SAVE_TEXT),
                            { saveRoom() }
                        )
                        .fitHintGravity(false)
                        .show()
                    return@bind
                }
            }
            popBackStack()
        }
        // Ignored without edit rights; the dialog starts with the current room name, or "" when
        // room is null.
        rlName.bind {
            if (canEdit) {
                val dialog = EditDialog.DialogBuilder(appContext)
                dialog.dialog.nameView.text = TextManager.getText(StringKey.COMMON_NAME)
                dialog.setHint(
                    TextManager.getText(
                        StringKey.ROOM_MANAGEMENT_ROOM_NAME_HINT
                    )
                )
                dialog.setAllowedChars()
                val roomName = room?.roomName ?: ""
                dialog.setText(roomName)
                dialog.setConfirmListener(
                    TextManager.getText(StringKey.BUTTON_SAVE_TEXT),
                    RoomNameEditHandler(this@RoomSettingsFragment)
                )
                dialog.dialog.show()
            }
        }
        btnSave.bind { saveRoom() }
        selectAdapter.listener = object : PanelListener {
            override fun onStartDrag(d: PanelHolder) {
                panelTouchHelper.startDrag(d)
            }

            override fun onItemClick(position: Int) {
                // The selected list is taken from the adapter so that dragged order carries over
                // when the panel is removed.
                selectPanels = selectAdapter.panels
                val temp = selectPanels[position]
                selectPanels.remove(temp)
                unSelectPanels.add(temp)
                selectAdapter.panels = selectPanels
                selectAdapter.notifyDataSetChanged()
                unSelectAdapter.panels = unSelectPanels
                unSelectAdapter.notifyDataSetChanged()
                updateSelection(temp)
            }
        }
        unSelectAdapter.listener = object : PanelListener {
            // Unselected panels cannot be dragged.
            override fun onStartDrag(d: PanelHolder) {}
            override fun onItemClick(position: Int) {
                val temp = unSelectPanels[position]
                unSelectPanels.remove(temp)
                // A panel added to the selection goes to the end of the selected list.
                selectAdapter.panels.add(temp)
                selectAdapter.notifyDataSetChanged()
                // Afterwards selectPanels refers to the adapter's list, so saveRoom's pids follow
                // the shown order.
                selectPanels = selectAdapter.panels
                unSelectAdapter.panels = unSelectPanels
                unSelectAdapter.notifyDataSetChanged()
                updateSelection(temp)
            }
        }
    }

    /**
     * Reorders a copy of panels using the stored key list. Matched panels come first, in stored
     * order, and unmatched ones follow in their original order. For example, stored ["b","a"] and
     * panels [a,b,c] give [b,a,c]. A null or empty input, or a missing or empty stored list,
     * returns the input order unchanged.
     */
    private fun sortPanel(panels: ArrayList<DevicePanel>?): ArrayList<DevicePanel> {
        if (panels.isNullOrEmpty()) return ArrayList()
        val list = panels.clone() as ArrayList<DevicePanel>//Let's not change the passed list...
        if (list.isEmpty()) return ArrayList()
        var deviceSort by PreferenceDelegate(
            prefKey,
            ""
        )
        // A stored string with no "-" anywhere is matched against newId; otherwise it is matched
        // against ID.
        val old = !deviceSort.contains("-")
        val deviceSorts =
            Gson().fromJson<ArrayList<String>?>(deviceSort, object : TypeToken<ArrayList<String>?>() {}.type)
        if (deviceSorts == null || deviceSorts.isEmpty()) return list
        val sortedList = ArrayList<DevicePanel>()

        for (sortKey in deviceSorts) {
            var j = 0
            while (j < list.size) {
                if (sortKey == if (old) list[j].newId else list[j].ID) {
                    sortedList.add(list[j])
                    list.removeAt(j)
                    // Skips the increment after removeAt because the next element has shifted into
                    // index j; every panel that matches the same key is taken.
                    continue
                }
                j++
            }
        }
        sortedList.addAll(list)
        return sortedList
    }

    /**
     * Toggles panel in changedPanels and then recomputes hasChanges. Moving A out adds A, and
     * moving A back removes it, so the count is 0 and hasChanges becomes false.
     */
    private fun updateSelection(panel: DevicePanel?) {
        var hasChanges = false
        if (panel != null) {
            hasChanges = true
            var canAdd = true
            var i = 0
            while (i < changedPanels.size) {
                // Both ID and port must match, so panels that share an ID but differ in port count
                // as different changes.
                if (changedPanels[i].ID == panel.ID &&
                    changedPanels[i].port == panel.port) {
                    changedPanels.removeAt(i)
                    canAdd = false
                    continue
                }
                i++
            }
            if (canAdd) {
                changedPanels.add(panel)
            }
            // Reached after removing the last recorded change.
            if (changedPanels.size <= 0) {
                hasChanges = false
            }
        }
        this.hasChanges = hasChanges
        // vSelected is hidden while nothing is selected.
        if (selectPanels.size == 0) {
            vSelected.visibility = View.GONE
        } else {
            vSelected.visibility = View.VISIBLE
        }
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        // A missing "room" argument leaves room null; a missing "type" keeps the value chosen at
        // construction.
        room = requireArguments().getParcelable("room") as Room?
        type = requireArguments().getInt("type", type)
        val home = if (type == 0) Business.mSettingHome else Business.mHome
        // For example, SHARE_TARGET "s", UID "u", hid "h" and rid "r" give
        // "s-room_device_sort_u_h_r". Without a room the key ends in "_X".
        prefKey = if (room != null) {
            Business.SHARE_TARGET + "-room_device_sort_" + Business.UID + "_" + home?.hid + "_" + room?.rid
        } else {
            Business.SHARE_TARGET + "-room_device_sort_" + Business.UID + "_" + home?.hid + "_X"
        }
    }

    override fun setRoomName(name: String) {
        tvName.text = name
    }

    /**
     * Called on each drag step; swapping the neighbouring entries keeps the adapter data in step
     * with the moved row.
     */
    override fun onMove(fromPosition: Int, toPosition: Int) {
        Collections.swap(selectAdapter.panels, fromPosition, toPosition)
        selectAdapter.notifyItemMoved(fromPosition, toPosition)
    }

    override fun onItemSwiped(i: Int) {}

    override fun onResume() {
        super.onResume()
        // The presenter's view is set again on each resume, before texts are refreshed.
        presenter.view = this
        setTextFromResult(TextManager, StringKey.SETTINGS_TITLE, tvTitle)
        tvNameTitle.text = TextManager.getText(StringKey.COMMON_NAME)
        tvUnselected.text = TextManager.getText(StringKey.ROOM_SETTINGS_UNSELECTED)
    }
}
