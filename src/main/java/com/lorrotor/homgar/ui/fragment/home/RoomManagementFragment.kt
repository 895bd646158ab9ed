/*
 * Lists the rooms of either the settings home or the current home, lets users whose home has owner
 * or rightCode equal to 1 add, delete and open rooms, and lets any user reorder them. Rooms come
 * from Business, are reordered by sortRoom using a JSON list of room ids stored under prefKey, and
 * are handed to RoomAdapter. The adapter reports user actions back through onDelete, onItemClick,
 * onMenuClick and onMove. Edit mode allows dragging, and leaving it sends the adapter's current
 * order to the presenter's saveRoomSort. initView must run before initData and onResume, because
 * both use the lateinit views and adapter it assigns.
 */
package com.lorrotor.homgar.ui.fragment.home

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.device.RoomPresenter
import app.device.mvp.RoomManagementView
import app.dialog.MiscUtils
import app.text.PreferenceDelegate
import text.StringKey
import app.text.TextManager
import app.ui.adapter.RoomAdapter
import app.ui.adapter.UtilityHelper
import app.ui.adapter.ViewUtilsKt.matchesMode
import app.ui.adapter.setActionAndPost
import app.ui.adapter.ViewUtilsKt.setTextFromResult
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.Room
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.greenrobot.eventbus.Subscribe
import app.dispatch2.EventMsgFactory
import app.ui.ClickBinder.bindClick

/**
 * Serves as the MVP view for RoomPresenter and as the adapter's action and drag listener, so every
 * list event is handled in this class.
 */
class RoomManagementFragment : BaseMvpFragment<RoomPresenter>(), RoomManagementView,
    RoomAdapter.OnRoomActionListener, RoomAdapter.RoomTouchCallback.OnItemMoveListener {
    lateinit var btnAdd: Button
    lateinit var btnBack: ImageButton
    lateinit var btnEdit: ImageButton
    private lateinit var roomAdapter: RoomAdapter
    private lateinit var roomTouchHelper: RoomAdapter.TouchCallbackWrapper
    internal lateinit var rlButton: RelativeLayout
    internal lateinit var rvRoom: RecyclerView
    /**
     * 0 selects Business.mSettingHome and 1 selects Business.mHome in every later branch; initView
     * overwrites this default with the "type" argument when one is given.
     */
    private var roomType: Int = if (Business.mSettingHome != null) 0 else 1 // 0: setHome, 1: home

    /**
     * Preference key for the saved room order, scoped by SHARE_TARGET, UID and the selected home's
     * hid; a null home contributes the text "null" through string concatenation.
     */
    private lateinit var prefKey: String
    /**
     * 1 is normal mode and 2 is edit mode; toggleEditMode switches between them, and both back
     * paths leave edit mode before closing.
     */
    private var editState: Int = 1

    internal lateinit var tvTitle: TextView

    override fun getLayoutId2(): Int {
        return R.layout.fragment_room_management
    }

    override fun initView() {
        presenter = RoomPresenter()
        rvRoom = requireView().findViewById<RecyclerView>(R.id.rvRoom)
        btnBack = requireView().findViewById<ImageButton>(R.id.btnBack)
        btnEdit = requireView().findViewById<ImageButton>(R.id.btnEdit)
        btnAdd = requireView().findViewById<Button>(R.id.btnAdd)
        tvTitle = requireView().findViewById<TextView>(R.id.tvTitle)
        rlButton = requireView().findViewById<RelativeLayout>(R.id.rlButton)
        // requireArguments throws if no argument bundle was set; a missing "type" keeps the
        // field's current value.
        roomType = requireArguments().getInt("type", roomType)
        prefKey = if (roomType == 0) {
            Business.SHARE_TARGET + "-" + "room_sort_" + Business.UID + "_" + Business.mSettingHome?.hid
        } else {
            Business.SHARE_TARGET + "-" + "room_sort_" + Business.UID + "_" + Business.mHome?.hid
        }
        // Editing is allowed when owner or rightCode equals 1; with no home loaded, the adapter
        // gets an empty, non-editable list.
        if (roomType == 0) {
            if (Business.mSettingHome != null) {
                val isCanEdit =
                    (Business.mSettingHome!!.owner == 1 || Business.mSettingHome!!.rightCode == 1)
                roomAdapter = RoomAdapter(
                    appContext,
                    sortRoom(Business.mSettingHome!!.rooms),
                    isCanEdit
                )
            } else {
                roomAdapter = RoomAdapter(appContext, java.util.ArrayList<Room>(), false)
            }
        } else {
            if (Business.mHome != null) {
                val isCanEdit =
                    (Business.mHome!!.owner == 1 || Business.mHome!!.rightCode == 1)
                roomAdapter = RoomAdapter(
                    appContext,
                    sortRoom(Business.mHome!!.rooms),
                    isCanEdit
                )
            } else {
                roomAdapter = RoomAdapter(appContext, java.util.ArrayList<Room>(), false)
            }
        }
        val Event = roomAdapter
        Event.listener = this
        rvRoom.layoutManager = LinearLayoutManager(appContext)
        rvRoom.adapter = roomAdapter
        // Automatic long-press drag is turned off, so dragging begins only when onMenuClick calls
        // startDrag.
        val callback = RoomAdapter.RoomTouchCallback()
        callback.listener = this
        roomTouchHelper = RoomAdapter.TouchCallbackWrapper(callback)
        roomTouchHelper.callback.longPressDragEnabled = false
        roomTouchHelper.attachToRecyclerView(rvRoom)
        // A null home makes both comparisons true, so the button is hidden; INVISIBLE hides it but
        // still keeps its space in the layout.
        if (roomType == 0) {
            if (Business.mSettingHome?.owner != 1
                && Business.mSettingHome?.rightCode != 1
            ) {
                btnAdd.visibility = View.INVISIBLE
            } else {
                btnAdd.visibility = View.VISIBLE
            }
        } else {
            if (Business.mHome?.owner != 1
                && Business.mHome?.rightCode != 1
            ) {
                btnAdd.visibility = View.INVISIBLE
            } else {
                btnAdd.visibility = View.VISIBLE
            }
        }
    }

    override fun initData() {
        bindClick(btnAdd) {
            // Permission is checked again on every click against the current Business state; if
            // the home is null, the click does nothing.
            if (roomType == 0) {
                if (Business.mSettingHome != null) {
                    if (Business.mSettingHome!!.owner != 1
                        && Business.mSettingHome!!.rightCode != 1
                    ) {
                        return@bindClick
                    }
                    val rooms = Business.mSettingHome!!.rooms
                    val roomsSize = if (rooms == null) 0 else rooms.size
                    // Adding is capped at 20 rooms: with 19 rooms CreateRoomFragment opens, and
                    // with 20 or more only ROOM_SIZE_MAX_HINT is dispatched.
                    if ((rooms == null || rooms.isEmpty()) || roomsSize < 20) {
                        val args = Bundle()
                        args.putInt("type", roomType)
                        startFragment(
                            CreateRoomFragment().apply { setArguments(args) })
                    } else {
                        UtilityHelper.dispatchResult(TextManager.lookup, StringKey.ROOM_SIZE_MAX_HINT)
                    }
                }
            } else {
                if (Business.mHome != null) {
                    if (Business.mHome!!.owner != 1
                        && Business.mHome!!.rightCode != 1
                    ) {
                        return@bindClick
                    }
                    val rooms = Business.mHome!!.rooms
                    val roomsSize: Int = rooms?.size ?: 0
                    if ((rooms == null || rooms.isEmpty()) || roomsSize < 20) {
                        val args = Bundle()
                        args.putInt("type", roomType)
                        startFragment(
                            CreateRoomFragment().apply { setArguments(args) })
                    } else {
                        UtilityHelper.dispatchResult(TextManager.lookup, StringKey.ROOM_SIZE_MAX_HINT)
                    }
                }
            }
        }
        bindClick(btnBack) {
            // Back in edit mode saves the order and leaves edit mode instead of closing the
            // fragment.
            if (editState == 2) {
                toggleEditMode()
            } else {
                popBackStack()
            }
        }
        bindClick(btnEdit) { toggleEditMode() }
    }

    @Subscribe
    fun dealMessage(msg: EventMsg) {
        if (matchesMode(msg, "msg", "multi")) {
            if (msg.action === Action.UPDATE_SETTINGS_HOME) {
                if (roomType == 0) {
                    roomAdapter.setRooms(sortRoom(Business.mSettingHome?.rooms))
                    if (Business.mSettingHome?.owner == 1 ||
                        Business.mSettingHome?.rightCode == 1
                    ) {
                        roomAdapter.editable = true
                        roomAdapter.notifyDataSetChanged()
                    } else {
                        roomAdapter.editable = false
                        roomAdapter.notifyDataSetChanged()
                    }
                }
            } else if (msg.action === Action.UPDATE_HOME_FRAGMENT) {
                if (roomType == 1) {
                    roomAdapter.setRooms(sortRoom(Business.mHome?.rooms))
                    if (Business.mHome?.owner == 1 ||
                        Business.mHome?.rightCode == 1
                    ) {
                        roomAdapter.editable = true
                        roomAdapter.notifyDataSetChanged()
                    } else {
                        roomAdapter.editable = false
                        roomAdapter.notifyDataSetChanged()
                    }
                }
            }
        }
    }

    /**
     * Drops the row locally after a deletion; removeAt throws if position is outside roomList.
     */
    override fun removeRoom(position: Int) {
        roomAdapter.roomList.removeAt(position)
        roomAdapter.notifyDataSetChanged()
    }

    /**
     * Returns a new list and leaves the input unchanged. Example: rooms A,B,C with saved ids
     * ["C","A"] give C,A,B, because rooms named in the saved list come first in that order and the
     * rest follow in their original order. Saved ids that match no room are ignored.
     */
    fun sortRoom(rooms: java.util.ArrayList<Room>?): java.util.ArrayList<Room> {
        if (rooms == null || rooms.isEmpty()) {
            return java.util.ArrayList<Room>()
        }
        val result: java.util.ArrayList<Room> = java.util.ArrayList<Room>(rooms)
        if (result == null || result.size == 0) return java.util.ArrayList<Room>()
        // The delegate reads the preference stored under prefKey, so prefKey must already be set
        // by initView.
        val roomSort: String by PreferenceDelegate(prefKey, "")
        val gson = Gson()
        // Gson returns null for the empty default string, so with no saved order the copied list
        // is returned as is.
        val roomSorts: kotlin.collections.ArrayList<String>? = gson.fromJson<kotlin.collections.ArrayList<String>>(
            roomSort,
            object : TypeToken<java.util.ArrayList<String?>?>() {
            }.type
        )
        if (roomSorts == null || roomSorts.size == 0) return result
        val result2 = java.util.ArrayList<Room>()
        for (rid in roomSorts) {
            // Matched rooms are removed from result, so a room can land in result2 only once;
            // continue skips i++ because the removal shifts the next room into index i, and every
            // room sharing that rid is moved.
            run {
                var i = 0
                while (i < result.size) {
                    if (rid == result.get(i).rid) {
                        result2.add(result.get(i))
                        result.removeAt(i)
                        continue
                    }
                    i++
                }
            }
        }
        // Rooms absent from the saved order, such as newly created ones, are appended at the end.
        result2.addAll(result)
        return result2
    }

    /**
     * Entering edit mode switches the adapter to mode 2, shows the save icon, stretches the list
     * to full height and hides rlButton; leaving it reverses all of these and persists the order.
     */
    fun toggleEditMode() {
        if (editState == 1) {
            editState = 2
            roomAdapter.mode = 2
            roomAdapter.notifyDataSetChanged()
            btnEdit.setImageResource(R.mipmap.btn_save_new)

            val lp = rvRoom.layoutParams
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT
            rvRoom.layoutParams = lp
            rlButton.visibility = View.GONE
        } else {
            editState = 1
            // A null home falls back to an empty hid, which is still passed to saveRoomSort.
            val hId = if (roomType == 0) {
                Business.mSettingHome?.hid ?: ""
            } else {
                Business.mHome?.hid ?: ""
            }
            // presenter!! throws if the presenter is null; initView assigns it and onResume
            // attaches this view.
            presenter!!.saveRoomSort(hId, roomAdapter.roomList)
            // Posts UPDATE_HOME_FRAGMENT on a "multi" event so that subscribers of that action
            // refresh.
            val event = EventMsgFactory.create("multi")
            event.setActionAndPost(Action.UPDATE_HOME_FRAGMENT, event)
            roomAdapter.mode = 1
            roomAdapter.notifyDataSetChanged()
            btnEdit.setImageResource(R.mipmap.btn_room_edit)
            val lp = rvRoom.layoutParams
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT
            rvRoom.layoutParams = lp
            rlButton.visibility = View.VISIBLE
        }
    }

    /**
     * Shows a confirmation dialog, and deletion runs only on confirm, after permission is checked
     * again.
     */
    override fun onDelete(position: Int) {
        val builder = HintDialog.DialogBuilder(appContext)
        MiscUtils.showHintDialog(
            TextManager.lookup, StringKey.ROOM_MANAGEMENT_DELETE_ROOM_HINT, builder
        )
        builder.setConfirmListener(TextManager.lookup.getText(StringKey.BUTTON_CONFIRM_TEXT)) {
            if (roomType == 0) {
                if (Business.mSettingHome != null) {
                    if (Business.mSettingHome!!.owner != 1
                        && Business.mSettingHome!!.rightCode != 1
                    ) {
                        return@setConfirmListener
                    }
                    // The list may have changed while the dialog was open, so an out-of-range
                    // position is caught and printed instead of crashing.
                    try {
                        val room = roomAdapter.roomList.get(position)
                        presenter!!.deleteRoom(
                            position, roomType,
                            Business.mSettingHome?.hid ?: "",
                            room.rid
                        )
                    } catch (e: IndexOutOfBoundsException) {
                        e.printStackTrace()
                    }
                }
            } else {
                if (Business.mHome != null) {
                    if (Business.mHome!!.owner != 1
                        && Business.mHome!!.rightCode != 1
                    ) {
                        return@setConfirmListener
                    }
                    try {
                        val room = roomAdapter.roomList.get(position)
                        presenter!!.deleteRoom(
                            position, roomType,
                            Business.mHome?.hid ?: "",
                            room.rid
                        )
                    } catch (e: IndexOutOfBoundsException) {
                        e.printStackTrace()
                    }
                }
            }
        }
        builder.fitHintGravity(false).show()
    }

    /**
     * Opens RoomSettingsFragment with the tapped Room as a Parcelable and the same roomType, so it
     * edits the same home.
     */
    override fun onItemClick(position: Int) {
        val args = Bundle()
        args.putParcelable("room", roomAdapter.roomList.get(position))
        args.putInt("type", roomType)
        startFragment(
            RoomSettingsFragment().apply { setArguments(args) })
    }

    /**
     * Swaps the two rows in roomList so the adapter's data matches the screen during a drag; the
     * new order is saved only when toggleEditMode leaves edit mode.
     */
    override fun onMove(fromPosition: Int, toPosition: Int) {
        java.util.Collections.swap(roomAdapter.roomList, fromPosition, toPosition)
        roomAdapter.notifyItemMoved(fromPosition, toPosition)
    }

    /**
     * Swipes are ignored.
     */
    override fun onSwiped(position: Int) {}
    override fun onBackPressed() {
        // Mirrors btnBack: the system back action in edit mode first leaves edit mode, which also
        // saves the order.
        if (editState == 2) {
            toggleEditMode()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Runs on every return to this screen, for example from CreateRoomFragment or
     * RoomSettingsFragment. It re-attaches the presenter view, reapplies the texts and reloads the
     * sorted rooms from Business so that changes made elsewhere appear.
     */
    override fun onResume() {
        super.onResume()
        presenter!!.view = this
        setTextFromResult(TextManager.lookup, StringKey.HOME_SETTINGS_ROOM, tvTitle)
        btnAdd.setText(TextManager.lookup.getText(StringKey.BUTTON_ADD_TEXT))
        if (roomType == 0) {
            roomAdapter.setRooms(sortRoom(Business.mSettingHome?.rooms))
        } else {
            roomAdapter.setRooms(sortRoom(Business.mHome?.rooms))
        }
    }

    /**
     * Called from a row's handle; this is the only place where a drag starts, because long-press
     * drag is disabled in initView.
     */
    override fun onMenuClick(viewHolder: RoomAdapter.RoomViewHolder) {
        roomTouchHelper.startDrag(viewHolder!!)
    }

    companion object
}
