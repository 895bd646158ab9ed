/*
 * Lets the user name a new room and submit it. The name comes from the text field, from an edit
 * dialog, or from one of five preset labels. The save button sends the trimmed name to
 * RoomCreatePresenter.addRoom, together with a home id and a type flag. The fragment registers
 * itself as the presenter's view, and onRoomCreated closes the screen when the presenter reports
 * the room created. roomType is first set at construction from whether Business.mSettingHome is
 * present, and the "type" argument in onCreate can override it; that flag decides which home's id
 * is sent.
 */
package com.lorrotor.homgar.ui.fragment.home

import app.ui.adapter.dispatchResult
import app.ui.adapter.ViewUtilsKt.setTextFromResult
import android.os.Bundle
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.ui.widget.dialog.EditDialog
import app.device.mvp.RoomCreateView
import app.device.RoomCreatePresenter
import text.StringKey
import app.text.StringResources
import app.ui.ClickBinder

class CreateRoomFragment: BaseMvpFragment<RoomCreatePresenter>(),
    RoomCreateView{
    override fun getLayoutId2(): Int {
        return R.layout.fragment_create_room
    }

    override fun onRoomCreated() {
        popBackStack()
    }

    // 0: the room goes into the home being edited, otherwise into the current home
    private var roomType=if (Business.mSettingHome != null)
        DEFAULT_FLAG else 1

    companion object {
        const val DEFAULT_FLAG = 0
    }

    override fun onCreate(savedInstance: Bundle?) {
        super.onCreate(savedInstance)
        // requireArguments throws if the fragment was created without arguments. When arguments
        // exist but have no "type" key, the value chosen at construction is kept.
        roomType = requireArguments().getInt("type", roomType)
    }

    override fun initView() {
        // initData and onResume use the presenter and the lateinit views assigned here, so this
        // must run first; reading a lateinit view earlier throws
        // UninitializedPropertyAccessException.
        presenter = RoomCreatePresenter()
        presenter.view = this
        llName=requireView().findViewById(R.id.llName)
        btnBack=requireView().findViewById(R.id.btnBack)
        btnSave=requireView().findViewById(R.id.btnSave)
        tvName=requireView().findViewById(R.id.tvName)
        tvOne=requireView().findViewById(R.id.tvOne)
        tvTwo=requireView().findViewById(R.id.tvTwo)
        tvThree=requireView().findViewById(R.id.tvThree)
        tvFour=requireView().findViewById(R.id.tvFour)
        tvFive=requireView().findViewById(R.id.tvFive)
        tvTitle=requireView().findViewById(R.id.tvTitle)
        tvCommonItems=requireView().findViewById(R.id.tvCommonItems)
        tvRoomName=requireView().findViewById(R.id.tvRoomName)
    }

    override fun onResume() {
        super.onResume()
        // Reassigning the view on each resume keeps the presenter pointing at this fragment every
        // time it returns to the foreground.
        presenter.view=this
        // All labels are reloaded from StringResources on every resume, so any text change made
        // while the screen was hidden shows when the user returns.
        setTextFromResult(StringResources, StringKey.CREATE_ROOM_TITLE, tvTitle)
        tvRoomName.setText(StringResources.getText(StringKey.COMMON_NAME))
        tvName.setHint(StringResources.getText(StringKey.ROOM_MANAGEMENT_ROOM_NAME_HINT))
        tvCommonItems.setText(StringResources.getText(StringKey.CREATE_COMMON_ITEMS))
        tvOne.setText(StringResources.getText(StringKey.CREATE_ROOM_LIVING_ROOM))
        tvTwo.setText(StringResources.getText(StringKey.CREATE_ROOM_BEDROOM))
        tvThree.setText(StringResources.getText(StringKey.CREATE_ROOM_BALCONY))
        tvFour.setText(StringResources.getText(StringKey.CREATE_ROOM_FORECOURT))
        tvFive.setText(StringResources.getText(StringKey.ROOM_MANAGEMENT_DEFAULT_GARDEN_NAME))
    }

    override fun initData() {
        ClickBinder.bindClick(btnBack) {
            popBackStack()
        }

        ClickBinder.bindClick(btnSave) {
            val name = tvName.text.toString().trim()
            // Blank and whitespace-only names are rejected. The name is sent trimmed, so "  Den
            // " is sent as "Den".
            if (name.isEmpty()) {
                StringResources.dispatchResult(StringKey.ROOM_MANAGEMENT_ROOM_NAME_HINT)
                return@bindClick
            }
            // The disposable from addRoom is stored in disposable. Example: roomType 0 sends the
            // hid of Business.mSettingHome; roomType 1 sends the hid of Business.mHome, even while
            // a home is being edited.
            disposable = when (roomType) {
                DEFAULT_FLAG -> presenter.addRoom(roomType, Business.mSettingHome?.hid ?: "", name)
                else -> presenter.addRoom(roomType, Business.mHome?.hid ?: "", name)
            }
        }
        ClickBinder.bindClick(llName){
            // The dialog opens with whatever the name field holds, so editing starts from a tapped
            // preset's label. The confirmed text goes to CreateRoomNameHandler, which is given
            // this fragment.
            val builder: EditDialog.DialogBuilder = EditDialog.DialogBuilder(appContext)
            builder.dialog.tvTitle.setText(StringResources.getText(StringKey.COMMON_NAME))
            builder.setText(tvName.text.toString())
            builder.setHint(StringResources.getText(StringKey.ROOM_MANAGEMENT_ROOM_NAME_HINT))
            // The input filter (length cap of 50) the other room and home name dialogs set.
            builder.setAllowedChars()
            builder.setConfirmListener(
                StringResources.getText(StringKey.BUTTON_CONFIRM_TEXT),
                CreateRoomNameHandler(this@CreateRoomFragment)
            )
            builder.dialog.show()
        }
        // Each preset copies its label into the name field and becomes the only selected preset.
        // clearSelection must run before isSelected is set, or the preset tapped before would stay
        // highlighted.
        ClickBinder.bindClick(tvOne) {
            tvName.setText(tvOne.text)
            clearSelection()
            tvOne.isSelected = true
        }
        ClickBinder.bindClick(tvTwo) {
            tvName.setText(tvTwo.text)
            clearSelection()
            tvTwo.isSelected = true
        }
        ClickBinder.bindClick(tvThree) {
            tvName.setText(tvThree.text)
            clearSelection()
            tvThree.isSelected = true
        }
        ClickBinder.bindClick(tvFour) {
            tvName.setText(tvFour.text)
            clearSelection()
            tvFour.isSelected = true
        }
        ClickBinder.bindClick(tvFive) {
            tvName.setText(tvFive.text)
            clearSelection()
            tvFive.isSelected = true
        }

    }

    lateinit var llName    : LinearLayout
    lateinit var btnBack: ImageButton
    lateinit var btnSave: ImageButton
    lateinit var tvName: TextView
    lateinit var tvOne: TextView
    lateinit var tvTwo: TextView
    lateinit var tvThree: TextView
    lateinit var tvFour: TextView
    lateinit var tvFive: TextView
    lateinit var tvTitle: TextView
    lateinit var tvCommonItems: TextView
    lateinit var tvRoomName: TextView

    /**
     * Clears the highlight on all five preset labels; each preset's click handler calls it before
     * marking itself.
     */
    fun clearSelection() {
        tvOne.isSelected = false
        tvTwo.isSelected = false
        tvThree.isSelected = false
        tvFour.isSelected = false
        tvFive.isSelected = false
    }
}
