/*
 * Shows the rooms of one home in a list and lets a user whose home has owner == 1 or rightCode ==
 * 1 add, delete, open and reorder rooms. The type argument picks the home: 0 reads
 * Business.mSettingHome and 1 reads Business.mHome, and that choice is repeated in each handler at
 * the moment it runs. A saved order of room ids, stored under prefKey, is applied each time rooms
 * are loaded, so initViews must assign prefKey before sortRoom runs. Leaving edit mode hands the
 * adapter's current order to the presenter and posts an UPDATE_HOME_FRAGMENT message, and
 * dealMessage reloads the list when a matching update message arrives.
 */
package com.lorrotor.homgar.ui.fragment

import app.ui.adapter.RoomAdapter
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ui.ClickBinder
import com.lorrotor.homgar.HomgarApp
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.Home
import com.lorrotor.homgar.bean.Room
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import common.MsgFactory
import common.ToastHolder
import app.device.mvp.RoomManagementView
import ext.CharUtils
import app.dialog.MiscUtils
import app.util.ViewUtils
import mvp.RoomManagementPresenter
import util.LongPreference
import text.StringKey
import app.text.TextManager
import java.util.Collections

import org.greenrobot.eventbus.Subscribe
import app.ui.adapter.ViewUtilsKt
class RoomManagementFragment : BaseMvpFragment<RoomManagementPresenter>(), RoomManagementView,
    RoomAdapter.RoomAdapterListener, RoomAdapter.RoomAdapterCallbacks.ItemMoveListener {

    companion object

    private val cache = mutableMapOf<Any?, Any?>()

    private lateinit var rvRoom: RecyclerView
    lateinit var roomAdapter: RoomAdapter
    private lateinit var btnBack: ImageButton
    private lateinit var btnAdd: Button
    private lateinit var btnEdit: ImageButton
    private lateinit var rlButton: RelativeLayout
    private lateinit var tvTitle: TextView
    /**
     * 1 is the normal list and 2 is edit mode, where the adapter runs in mode 2 and the button bar
     * is hidden; while in mode 2, back leaves edit mode instead of leaving the screen.
     */
    var editMode = 1
    /**
     * The default is 0 when a settings home is set and 1 otherwise; initViews replaces it with the
     * "type" argument and uses this value only when that key is absent.
     */
    private var type = if (Business.mSettingHome != null) 0 else 1
    private lateinit var roomTouchHelper: RoomAdapter.RoomTouchHelper
    private lateinit var prefKey: String

    override fun getLayoutId(): Int {
        return R.layout.fragment_room_management
    }

    override fun initViews() {
        presenter = RoomManagementPresenter()
        rvRoom = requireView().findViewById(R.id.rvRoom)
        btnBack = requireView().findViewById(R.id.btnBack)
        btnEdit = requireView().findViewById(R.id.btnEdit)
        btnAdd = requireView().findViewById(R.id.btnAdd)
        tvTitle = requireView().findViewById(R.id.tvTitle)
        rlButton = requireView().findViewById(R.id.rlButton)
        // requireArguments throws if the fragment was started without an arguments bundle.
        type = requireArguments().getInt("type", type)
        // The key holds the user id and the chosen home's HID, so each user and home keeps its own
        // order; a null home leaves the text "null" at the end through the string template.
        prefKey = if (type == 0) {
            "${Business.SHARE_TARGET}-room_sort_${Business.UID}_${Business.mSettingHome?.HID}"
        } else {
            "${Business.SHARE_TARGET}-room_sort_${Business.UID}_${Business.mHome?.HID}"
        }
        val home = if (type == 0) {
            Business.mSettingHome
        } else {
            Business.mHome
        }
        // A null home counts as having no rights, so rooms cannot be edited.
        val rightCode = home?.let { it.owner == 1 || it.rightCode == 1 } ?: false
        // sortRoom reads prefKey, which is why prefKey is assigned above this line.
        roomAdapter = RoomAdapter(mContext, sortRoom(home?.rooms), rightCode)
        roomAdapter.listener = this
        rvRoom.layoutManager = LinearLayoutManager(mContext)
        rvRoom.adapter = roomAdapter
        val roomAdapterCallbacks = RoomAdapter.RoomAdapterCallbacks()
        roomAdapterCallbacks.moveListener = this
        roomTouchHelper = RoomAdapter.RoomTouchHelper(roomAdapterCallbacks)
        // Reordering goes through onStartDrag, which calls roomTouchHelper.startDrag, and onMove
        // then swaps list entries.
        roomTouchHelper.callback.dragEnabled = false
        roomTouchHelper.attachToRecyclerView(rvRoom)
        val home1 = if (type == 0) {
            Business.mSettingHome
        } else{
            Business.mHome
        }
        val owner = home1?.let { it.owner == 1 || it.rightCode == 1 } ?: false
        // INVISIBLE hides the add button but keeps its space in the layout.
        if (owner) {
            btnAdd.visibility = View.VISIBLE
        } else {
            btnAdd.visibility = View.INVISIBLE
        }
    }

    // Orders the rooms by the RID list saved under prefKey; rooms not in that list keep their order at the end.
    fun sortRoom(arrayList: ArrayList<Room>?): ArrayList<Room> {
        // A null or empty input gives a new empty list, never the home's own list.
        if (arrayList == null || arrayList.isEmpty()) {
            return arrayListOf()
        } else {
            @Suppress("UNCHECKED_CAST")
            val arrayRoom = arrayList.clone() as ArrayList<Room>
            if (arrayRoom.size == 0) {
                return arrayListOf()
            } else {
                val roomSort: String by LongPreference(prefKey, "")
                val roomSorts: ArrayList<String>? =
                    Gson().fromJson(roomSort, object : TypeToken<ArrayList<String>>() {}.type)
                // With no saved ids, or an empty saved list, the rooms keep their original order.
                if (roomSorts != null && roomSorts.size != 0) {
                    val arrayList1 = ArrayList<Room>()
                    val iterator = roomSorts.iterator()
                    while (iterator.hasNext()) {
                        // The index does not advance after a match because removeAt shifts the
                        // next room into the same slot, so every room with that RID is moved.
                        // Example: saved ["b","a"] and rooms [a,b,c] give [b,a], then c is
                        // appended to make [b,a,c]. A saved id that matches no room is skipped.
                        var index = 0
                        val rid = iterator.next()
                        while (index < arrayRoom.size) {
                            if (rid == arrayRoom[index].RID) {
                                arrayList1.add(arrayRoom[index])
                                arrayRoom.removeAt(index)
                            } else {
                                index++
                                continue
                            }
                        }
                    }
                    arrayList1.addAll(arrayRoom)
                    return arrayList1
                } else {
                    return arrayRoom
                }
            }
        }
    }

    override fun bindListeners() {
        ClickBinder.bind(btnAdd) {
            // Rights are checked again at click time because the chosen home may have changed
            // since initViews ran.
            val rightCode = if (type == 0) {
                Business.mSettingHome
            } else {
                Business.mHome
            }
            val home = rightCode?.let { it.owner == 1 || it.rightCode == 1 } ?: false
            if (home) {
                val rooms = rightCode?.rooms
                val size = rooms?.size ?: 0
                // The limit is 20 rooms: with 20 or more the hint toast is shown, and with 19
                // CreateRoomFragment opens.
                if (!rooms.isNullOrEmpty() && size >= 20) {
                    val text =
                        TextManager.TextLookup.getText(StringKey.ROOM_SIZE_MAX_HINT)
                    // The toast is shown only while the app counts a started activity and the hint
                    // text is not empty.
                    val hasActivity = HomgarApp.getInstance().activityCount > 0
                    if (hasActivity && text.isNotEmpty()) {
                        // The previous shared toast is cancelled so that repeated taps replace it
                        // instead of queuing.
                        ToastHolder.toast?.cancel()
                        ToastHolder.toast = Toast.makeText(
                            HomgarApp.getContext(),
                            text,
                            Toast.LENGTH_SHORT
                        )
                        ToastHolder.toast?.setGravity(Gravity.CENTER, 0, 0)
                        ToastHolder.toast?.show()
                    }
                } else {
                    val arguments = Bundle()
                    // Passing type lets CreateRoomFragment work on the same home as this list.
                    arguments.putInt("type", type)
                    val fragment = CreateRoomFragment()
                    fragment.setArguments(arguments)
                    startFragment(fragment)
                }
            }
        }
        ClickBinder.bind(btnBack) {
            if (editMode == 2) {
                toggleEditMode()
            } else {
                popBackStack()
            }
        }
        ClickBinder.bind(btnEdit) {
            toggleEditMode()
        }
    }

    override fun onBackPressed() {
        if (editMode == 2) {
            toggleEditMode()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Switches between modes 1 and 2; leaving mode 2 saves the order and restores the normal
     * layout.
     */
    fun toggleEditMode() {
        if (editMode == 1) {
            editMode = 2
            roomAdapter.mode = 2
            roomAdapter.notifyDataSetChanged()
            btnEdit.setImageResource(R.mipmap.btn_save_black)
            val layoutParams = rvRoom.layoutParams
            // -1 is the value of MATCH_PARENT, so the list fills the screen while the button bar
            // is gone.
            layoutParams.height = -1
            layoutParams.width = -1
            rvRoom.layoutParams = layoutParams
            rlButton.visibility = View.GONE
        } else {
            editMode = 1
            val home = if (type == 0) {
                Business.mSettingHome
            } else {
                Business.mHome
            }
            // Without a home the presenter is given an empty HID.
            val hid = home?.HID?:""
            // roomAdapter.roomList already holds the order produced by the onMove swaps.
            presenter.saveSort(hid, roomAdapter.roomList)
            val obtainMsg = MsgFactory.obtain("multi")
            // The message targets "multi" with action UPDATE_HOME_FRAGMENT, the same pair that
            // dealMessage handles for type 1.
            CharUtils.updateMsg(obtainMsg, Action.UPDATE_HOME_FRAGMENT, obtainMsg)
            roomAdapter.mode = 1
            roomAdapter.notifyDataSetChanged()
            btnEdit.setImageResource(R.mipmap.btn_room_edit)
            val layoutParams = rvRoom.layoutParams
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
            rvRoom.layoutParams = layoutParams
            rlButton.visibility = View.VISIBLE
        }
    }

    override fun clearCache() {
        cache.clear()
    }

    override fun onResume() {
        super.onResume()
        // The view is attached to the presenter again on every resume.
        presenter.view = this
        ViewUtilsKt.setTextFromResult(
            TextManager.TextLookup,
            StringKey.HOME_SETTINGS_ROOM,
            tvTitle
        )
        btnAdd.setText(TextManager.TextLookup.getText(StringKey.BUTTON_ADD_TEXT))
        // Each resume rereads the chosen home's rooms and applies the saved order again.
        if (type == 0) {
            val home1 = Business.mSettingHome
            roomAdapter.updateRooms(sortRoom(home1?.rooms))
        } else {
            val home2 = Business.mHome
            roomAdapter.updateRooms(sortRoom(home2?.rooms))
        }
    }

    @Subscribe
    fun dealMessage(msg: EventMsg) {
        // Only messages for "multi" are handled. Type 0 reacts only to UPDATE_SETTINGS_HOME and
        // type 1 only to UPDATE_HOME_FRAGMENT, and any other pairing is ignored. canEdit is then
        // reset from the current rights.
        if (ViewUtils.isTarget(msg, "msg", "multi")) {
            if (msg.action == Action.UPDATE_SETTINGS_HOME) {
                if (type == 0) {
                    val home = Business.mSettingHome
                    roomAdapter.updateRooms(sortRoom(home?.rooms))

                    if (home != null && (home.owner == 1 || home.rightCode == 1)) {
                        roomAdapter.canEdit = true
                        roomAdapter.notifyDataSetChanged()
                    } else {
                        roomAdapter.canEdit = false
                        roomAdapter.notifyDataSetChanged()
                    }
                }
            } else if (msg.action == Action.UPDATE_HOME_FRAGMENT) {
                if (type == 1) {
                    val home = Business.mHome
                    roomAdapter.updateRooms(sortRoom(home?.rooms))

                    if (home != null && (home.owner == 1 || home.rightCode == 1)) {
                        roomAdapter.canEdit = true
                        roomAdapter.notifyDataSetChanged()
                    } else {
                        roomAdapter.canEdit = false
                        roomAdapter.notifyDataSetChanged()
                    }
                }
            }
        }
    }

    override fun onMove(fromPosition: Int, toPosition: Int) {
        // Swaps the two entries so that saveSort later sees the new order; for example, [a,b,c]
        // moved from 0 to 1 becomes [b,a,c].
        Collections.swap(roomAdapter.roomList, fromPosition, toPosition)
        roomAdapter.notifyItemMoved(fromPosition, toPosition)
    }

    override fun onStartDrag(viewHolder: RoomAdapter.RoomViewHolder) {
        roomTouchHelper.startDrag(viewHolder)
    }

    /**
     * Asks for confirmation before deleting. On confirm, rights are checked again and the room is
     * looked up by position; if the position no longer exists, the exception is logged and nothing
     * is deleted.
     */
    override fun onDeleteRoom(position: Int) {
        val builder = HintDialog.DialogBuilder(mContext)

        MiscUtils.showHintDialog(
            TextManager.TextLookup,
            StringKey.ROOM_MANAGEMENT_DELETE_ROOM_HINT,
            builder
        )

        builder.setPositiveButton(TextManager.TextLookup.getText(StringKey.BUTTON_CONFIRM_TEXT)) {
            val home: Home?
            val hid: String
            // Copies the field when confirm is tapped, so the presenter gets the type in effect at
            // that moment.
            val type = type
            if (type == 0) {
                home = Business.mSettingHome
                hid = home?.HID ?: ""
            } else {
                home = Business.mHome
                hid = home?.HID ?: ""
            }

            if (home != null) {
                if (home.owner == 1 || home.rightCode == 1) {
                    try {
                        val room = roomAdapter.roomList[position]
                        val rid = room.RID
                        presenter.deleteRoom(position, type, hid, rid)
                    } catch (e: IndexOutOfBoundsException) {
                        e.printStackTrace()
                    }
                }
            }
        }

        builder.create().show()
    }

    override fun onRoomClick(position: Int) {
        val arguments = Bundle()
        // The room is passed as a Parcelable together with type, so RoomSettingsFragment works on
        // the same home.
        arguments.putParcelable("room", roomAdapter.roomList[position])
        arguments.putInt("type", type)
        val fragment = RoomSettingsFragment()
        fragment.setArguments(arguments)
        startFragment(fragment)
    }

    override fun onCountChanged(count: Int) {
    }

    override fun onRoomRemoved(position: Int) {
        // Removes the entry by position and redraws the whole list.
        roomAdapter.roomList.removeAt(position)
        roomAdapter.notifyDataSetChanged()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The cache is emptied once the view is destroyed.
        clearCache()
    }
}
