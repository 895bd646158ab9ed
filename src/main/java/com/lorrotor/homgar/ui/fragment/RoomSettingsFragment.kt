/*
 * Edits one room. The user can rename it, choose which device panels belong to it by moving them
 * between a selected list and an unselected list, and drag selected panels into a new order.
 * homeType chooses which home and device list the screen works on: the settings home
 * (mSettingHome, mSettingsDevices) or the current home (mHome, deviceList). onCreate must build
 * prefKey before bindViews loads and sorts the panels. bindViews must create the adapters before
 * initListeners wires the buttons and the list taps. Taps between the lists are logged in
 * changedPanels, and drags are logged in isReordered. The back paths use this state to ask before
 * discarding, and save uses it to decide whether an order is sent along with the room's panels.
 */
package com.lorrotor.homgar.ui.fragment

import adapter.PanelAdapter
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import events.MessageBus
import app.ui.ClickBinder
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
import app.device.mvp.RoomSettingsView
import events.ImageLoader
import helpers.LabelUtils
import app.ui.adapter.ViewUtilsKt
import app.device.RoomSettingsPresenter
import util.LongPreference
import text.StringKey
import app.text.TextManager
import java.util.Collections

/**
 * Also implements ItemMoveListener, so the drag helper attached to the selected list reports each
 * move to onMove.
 */
class RoomSettingsFragment
    : BaseMvpFragment<RoomSettingsPresenter>(), RoomSettingsView, PanelAdapter.PanelTouchCallback.ItemMoveListener {

    // Comes from the "room" argument. While it is null, no panels are loaded and the save button
    // does nothing.
    private var room: Room? = null
    // Set in bindViews from the home's owner and rightCode. It gates the rename dialog.
    private var isNameEditable = false
    // Mirrors whether changedPanels is non-empty after the last call to refreshSelectedState.
    private var hasPendingChanges = false
    // Set by any drag and never reset, so dragging a panel back to where it started still counts
    // as a reorder at save time.
    private var isReordered = false

    // The selected list's adapter. Its items are what save sends and what the back checks compare
    // against originalPanels.
    private lateinit var selectAdapter: PanelAdapter
    private lateinit var unSelectAdapter: PanelAdapter
    private lateinit var panelTouchHelper: PanelAdapter.PanelTouchHelper

    // Preference key under which sortPanel looks up a stored id order for this user, home and
    // room.
    private lateinit var prefKey: String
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

    // Emptied by clearCache, which onDestroyView calls.
    private val cache = mutableMapOf<Any, Any>()

    // The room's panels as first loaded and sorted. This is the baseline the back checks compare
    // the current order against.
    private var originalPanels = ArrayList<DevicePanel>()
    private var selectPanels = ArrayList<DevicePanel>()
    private var unSelectPanels = ArrayList<DevicePanel>()
    // Panels moved between the lists and not yet moved back, matched by ID and port.
    private var changedPanels = ArrayList<DevicePanel>()

    // 0 works on the settings home, 1 on the current home
    private var homeType = if (Business.mSettingHome != null) 0 else 1

    override fun getLayoutId(): Int = R.layout.fragment_room_setting

    // requireArguments throws when the fragment was created without arguments, so "room" and
    // "type" must be supplied through a Bundle.
    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        room = requireArguments().getParcelable<Room>("room")
        // If no "type" is passed, the default from the field initializer stays.
        homeType = requireArguments().getInt("type", homeType)
        // If the chosen home is null, hId is null and the key below contains the text "null" in
        // that spot.
        val hId = if (homeType == 0) Business.mSettingHome?.HID else Business.mHome?.HID
        val currentRoom = room
        // Example: UID u1, HID h2 and RID r3 give SHARE_TARGET + "-room_device_sort_u1_h2_r3".
        // Without a room the key ends in "_X".
        prefKey = if (currentRoom != null) {
            Business.SHARE_TARGET + "-room_device_sort_" + Business.UID + "_" + hId + "_" + currentRoom.RID
        } else {
            Business.SHARE_TARGET + "-room_device_sort_" + Business.UID + "_" + hId + "_X"
        }
    }

    // Swaps the two rows in the adapter's list. For neighbouring positions, such as onMove(0,1) on
    // [A,B,C], this gives [B,A,C], which is the same order that notifyItemMoved animates.
    override fun onMove(fromPosition: Int, toPosition: Int) {
        Collections.swap(selectAdapter.items, fromPosition, toPosition)
        selectAdapter.notifyItemMoved(fromPosition, toPosition)
        selectPanels = selectAdapter.items
        isReordered = true
    }

    override fun onResume() {
        super.onResume()
        // The presenter created in bindViews gets this fragment as its view on every resume.
        presenter.view = this

        // The labels are read from TextLookup again each time the screen resumes.
        LabelUtils.setTextByKey(TextManager.TextLookup, StringKey.ROOM_SETTINGS_TITLE, tvTitle)
        tvNameTitle.text = TextManager.TextLookup.getText(StringKey.ROOM_SETTINGS_ROOM_NAME)
        tvUnselected.text = TextManager.TextLookup.getText(StringKey.ROOM_SETTINGS_UNSELECTED)
    }

    // Uses requireView, so it can only run once the layout exists. The presenter is created here,
    // before any listener can call it.
    override fun bindViews() {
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

        // The name is editable when owner is 1 or rightCode is 1. Example: owner 2 and rightCode 0
        // give a hidden chevron and no rename. A null home yields null for both, which is also not
        // editable.
        val owner: Int?
        val rightCode: Int?
        if (homeType == 0) {
            owner = Business.mSettingHome?.owner
            if (owner != 1) {
                rightCode = Business.mSettingHome?.rightCode
                if (rightCode == 1) {
                    ivChevron2.visibility = View.VISIBLE
                    this.isNameEditable = true
                } else {
                    // INVISIBLE rather than GONE keeps the chevron's space in the row.
                    ivChevron2.visibility = View.INVISIBLE
                    this.isNameEditable = false
                }
            } else {
                ivChevron2.visibility = View.VISIBLE
                this.isNameEditable = true
            }
        } else {
            owner = Business.mHome?.owner
            if (owner == 1) {
                ivChevron2.visibility = View.VISIBLE
                this.isNameEditable = true
            } else {
                rightCode = Business.mHome?.rightCode
                if (rightCode == 1) {
                    ivChevron2.visibility = View.VISIBLE
                    this.isNameEditable = true
                } else {
                    ivChevron2.visibility = View.INVISIBLE
                    this.isNameEditable = false
                }
            }
        }

        // With a null room, originalPanels, selectPanels and unSelectPanels stay as empty lists.
        room?.let {
            tvName.text = it.room
            if (homeType == 0) {
                originalPanels = sortPanel(Business.getRoomDevicePanels(Business.mSettingsDevices, it, 1))
                // ArrayList.clone is a shallow copy. Changing selectPanels later does not change
                // the baseline list, though both share the same panel objects.
                selectPanels = originalPanels.clone() as ArrayList<DevicePanel>
                unSelectPanels = Business.getUnassignedDevicePanels(
                    Business.mSettingsDevices, Business.mSettingHome?.rooms ?: ArrayList(), 1)
            } else if (homeType == 1) {
                originalPanels = sortPanel(Business.getRoomDevicePanels(Business.deviceList, it, 1))
                selectPanels = originalPanels.clone() as ArrayList<DevicePanel>
                unSelectPanels = Business.getUnassignedDevicePanels(
                    Business.deviceList, Business.mHome?.rooms ?: ArrayList(), 1)
            }
        }

        // sortPanel always returns a new list, so the adapter starts with its own list rather than
        // selectPanels. Applying the stored order again leaves an already sorted list unchanged.
        selectAdapter = PanelAdapter(hostContext(), sortPanel(selectPanels))
        unSelectAdapter = PanelAdapter(hostContext(), unSelectPanels)

        selectAdapter.panelType = 2
        selectAdapter.notifyDataSetChanged()
        unSelectAdapter.panelType = 1
        unSelectAdapter.notifyDataSetChanged()

        clvSelected.adapter = selectAdapter
        clvSelected.layoutManager = LinearLayoutManager(hostContext())
        clvUnselected.adapter = unSelectAdapter
        clvUnselected.layoutManager = LinearLayoutManager(hostContext())

        val touchCallback = PanelAdapter.PanelTouchCallback()
        touchCallback.itemMoveListener = this
        panelTouchHelper = PanelAdapter.PanelTouchHelper(touchCallback)
        // Long press does not start a drag. Drags begin only when the selected adapter calls
        // onStartDrag, which forwards to startDrag.
        panelTouchHelper.callback.longPressDragEnabled = false
        panelTouchHelper.attachToRecyclerView(clvSelected)

        // Passing null clears hasPendingChanges and only sets the visibility of the selected
        // list's view.
        refreshSelectedState(null)
    }

    // Orders panels by the saved id order; panels missing from it keep their order at the end
    fun sortPanel(panels: ArrayList<DevicePanel>?): ArrayList<DevicePanel> {
        // The result is always a fresh list, so callers may change it without touching the input.
        if (panels == null || panels.isEmpty()) return ArrayList()
        val dedupedPanels = panels.clone() as ArrayList<DevicePanel>
        if (dedupedPanels.isEmpty()) return ArrayList()
        // Reads the stored value under prefKey. It is parsed as a JSON array of id strings.
        var deviceSort by LongPreference(prefKey, "")
        val deviceSorts = Gson().fromJson<ArrayList<String>?>(deviceSort,
            object : TypeToken<ArrayList<String>>() {}.type)
        if (deviceSorts == null || deviceSorts.isEmpty()) {
            return dedupedPanels
        }
        val sortedPanels = ArrayList<DevicePanel>()
        // Example: stored ["b","a"] with panels [a,b,c] gives [b,a,c]. The inner loop removes
        // every panel with a matching ID, so panels that share an ID end up together at that id's
        // place.
        for (id in deviceSorts) {
            var i = 0
            while (i < dedupedPanels.size) {
                if (id == dedupedPanels[i].ID) {
                    sortedPanels.add(dedupedPanels[i])
                    dedupedPanels.removeAt(i)
                } else {
                    i++
                }
            }
        }
        sortedPanels.addAll(dedupedPanels)
        return sortedPanels
    }

    // Toggles a panel in changedPanels. Example: tapping panel (ID 5, port 1) out of the room adds
    // it and sets the flag. Tapping it back in removes the entry and, if nothing else changed,
    // clears the flag.
    fun refreshSelectedState(panel: DevicePanel?) {
        if (panel != null) {
            var isNew = true
            var i = 0
            while (i < changedPanels.size) {
                if (changedPanels[i].ID == panel.ID && changedPanels[i].port == panel.port) {
                    isNew = false
                    changedPanels.removeAt(i)
                } else {
                    i++
                }
            }
            if (isNew) changedPanels.add(panel)
            hasPendingChanges = changedPanels.size > 0
        } else {
            hasPendingChanges = false
        }
        // The selected list's view is hidden whenever the room has no selected panels.
        if (selectPanels.size == 0) {
            vSelected.visibility = View.GONE
        } else {
            vSelected.visibility = View.VISIBLE
        }
    }

    // Needs bindViews to have run first, because both adapters and all views are lateinit.
    override fun initListeners() {
        // Shows the discard dialog when taps are still pending or when the order differs from the
        // baseline. Otherwise it leaves the screen directly.
        ClickBinder.bind(btnBack) { _ ->
            if (hasPendingChanges) {
                val builder = HintDialog.DialogBuilder(hostContext())
                ViewUtilsKt.setTextFromResult(TextManager.TextLookup, StringKey.DISCARD_HINT, builder)
                builder.setButton(TextManager.TextLookup.getText(StringKey.BUTTON_DISCARD_TEXT),
                    {dialog -> dialog.dismiss(); popBackStack()})
                builder.create().show()
                return@bind
            }
            // Compares IDs by position. Example: baseline [a,b,c], then a is tapped out and back
            // in. changedPanels is empty again, but the items are now [b,c,a], so index 0 differs
            // and the dialog still shows.
            val needsDiscard = originalPanels.size != selectAdapter.items.size ||
                run {
                    val originalPanels = originalPanels
                    var differs = false
                    for (i in originalPanels.indices) {
                        if (originalPanels[i].ID != selectAdapter.items[i].ID) {
                            differs = true
                            break
                        }
                    }
                    differs
                }
            if (needsDiscard) {
                val builder = HintDialog.DialogBuilder(hostContext())
                ViewUtilsKt.setTextFromResult(TextManager.TextLookup, StringKey.DISCARD_HINT, builder)
                builder.setButton(TextManager.TextLookup.getText(StringKey.BUTTON_DISCARD_TEXT),
                    {dialog -> dialog.dismiss(); popBackStack()})
                builder.create().show()
                return@bind
            }
            popBackStack()
        }
        ClickBinder.bind(rlName) { _ ->
            if (isNameEditable) {
                val builder = EditDialog.DialogBuilder(hostContext())
                builder.dialog.titleView.text = TextManager.TextLookup.getText(StringKey.ROOM_SETTINGS_ROOM_NAME)
                builder.setHint(TextManager.TextLookup.getText(StringKey.ROOM_MANAGEMENT_ROOM_NAME_HINT))
                builder.create()
                // The default text is set after create() and before show.
                builder.setDefaultText(room?.room ?: "")
                builder.setButton(TextManager.TextLookup.getText(StringKey.BUTTON_SAVE_TEXT), {
                    val roomName = it.editText.text.toString()
                    // The label changes at once. setRoomName can overwrite it later when the
                    // presenter reports back.
                    tvName.text = roomName
                    presenter.updateRoom(roomName, room?.RID ?: "", "")
                    it.dismiss()
                })
                builder.dialog.show()
            }
        }
        // Only acts when a room was loaded.
        ClickBinder.bind(btnSave) { _ ->
            room?.let {
                if (homeType == 0) {
                    // Room membership is saved on every tap; the sort is only sent when panels
                    // were moved in or out or reordered.
                    presenter.saveRoomPanels(Business.mSettingHome?.HID ?: "", it.RID, selectAdapter.items)
                } else {
                    presenter.saveRoomPanels(Business.mHome?.HID ?: "", it.RID, selectAdapter.items)
                }
                // Builds a comma-joined string of panelIds. Example: p1, p2, p3 give "p1,p2,p3".
                // By this point selectPanels has been reassigned from selectAdapter.items by the
                // move or tap that set these flags.
                if (hasPendingChanges || isReordered) {
                    var sort = ""
                    for (index in 0 until selectPanels.size) {
                        sort = if (index == selectPanels.size - 1) {
                            sort + selectPanels[index].panelId
                        } else {
                            sort + selectPanels[index].panelId + ","
                        }
                    }
                    // The call's return value is stored in request. In this path the handler does
                    // not call onSaveSuccess itself.
                    request = if (homeType == 0) {
                        presenter.saveRoomPanelsSort(Business.mSettingHome?.HID ?: "", it, sort, homeType)
                    } else {
                        presenter.saveRoomPanelsSort(Business.mHome?.HID ?: "", it, sort, homeType)
                    }
                    return@let
                }
                onSaveSuccess()
            }
        }

        selectAdapter.onItemListener = object : PanelAdapter.PanelActionListener {
            // The only way a drag starts, because long-press dragging is disabled in bindViews.
            override fun onStartDrag(holder: PanelAdapter.PanelViewHolder) {
                panelTouchHelper.startDrag(holder)
            }

            // Reads the adapter's current list first so the removal works on the on-screen order.
            // The removed panel is appended to the end of the unselected list.
            override fun onItemClicked(position: Int) {
                selectPanels = selectAdapter.items
                selectPanels[position].let { item ->
                    selectPanels.remove(item)
                    unSelectPanels.add(item)
                    selectAdapter.items = selectPanels
                    selectAdapter.notifyDataSetChanged()
                    unSelectAdapter.items = unSelectPanels
                    unSelectAdapter.notifyDataSetChanged()
                    refreshSelectedState(item)
                }
            }
        }

        unSelectAdapter.onItemListener = object : PanelAdapter.PanelActionListener {
            override fun onStartDrag(holder: PanelAdapter.PanelViewHolder) {}

            // The panel is appended to the end of the selected list. Re-adding a panel therefore
            // moves it to the bottom, and the back checks count that as an order change.
            override fun onItemClicked(position: Int) {
                unSelectPanels[position].let { item ->
                    unSelectPanels.remove(item)
                    selectAdapter.items.add(item)
                    selectAdapter.notifyDataSetChanged()
                    selectPanels = selectAdapter.items
                    unSelectAdapter.items = unSelectPanels
                    unSelectAdapter.notifyDataSetChanged()
                    refreshSelectedState(item)
                }
            }
        }
    }

    // Repeats the back-button checks for the hardware back key. Other keys return false so they
    // pass through, and back always returns true because it is handled here either way.
    override fun keyEventHandled(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode != KeyEvent.KEYCODE_BACK) return false
        if (hasPendingChanges) {
            val builder = HintDialog.DialogBuilder(hostContext())
            ViewUtilsKt.setTextFromResult(TextManager.TextLookup, StringKey.DISCARD_HINT, builder)
            builder.setButton(TextManager.TextLookup.getText(StringKey.BUTTON_DISCARD_TEXT),
                {dialog -> dialog.dismiss(); popBackStack()})
            builder.create().show()
            return true
        }
        val needsDiscard = originalPanels.size != selectAdapter.items.size ||
            run {
                val originalPanels = originalPanels
                var differs = false
                for (i in originalPanels.indices) {
                    if (originalPanels[i].ID != selectAdapter.items[i].ID) {
                        differs = true
                        break
                    }
                }
                differs
            }
        if (needsDiscard) {
            val builder = HintDialog.DialogBuilder(hostContext())
            ViewUtilsKt.setTextFromResult(TextManager.TextLookup, StringKey.DISCARD_HINT, builder)
            builder.setButton(TextManager.TextLookup.getText(StringKey.BUTTON_DISCARD_TEXT),
                {dialog -> dialog.dismiss(); popBackStack()})
            builder.create().show()
            return true
        }
        popBackStack()
        return true
    }

    // Posts an event with UPDATE_HOME_FRAGMENT on the default MessageBus before leaving the
    // screen.
    override fun onSaveSuccess() {
        val msg = ImageLoader.newEventMsg("multi")
        msg.setAction(Action.UPDATE_HOME_FRAGMENT)
        MessageBus.getDefault().post(msg)
        popBackStack()
    }

    override fun setRoomName(name: String?) {
        tvName.text = name
    }

    override fun clearCache() {
        cache.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearCache()
    }

    override fun onCountChanged(count: Int) {}

    companion object {
    }
}
