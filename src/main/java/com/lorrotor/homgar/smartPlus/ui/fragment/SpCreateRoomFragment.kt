/*
 * Shows a form for naming a new room and sends the name to RoomCreatePresenter for the chosen
 * home. initView looks up every view and creates the presenter, so it must run before initData,
 * which binds the clicks and the text watcher; reading a lateinit field before it is set throws.
 * onCreate reads the room type from the arguments. onResume re-attaches the presenter view and
 * fills every label from TextManager. onRoomCreated closes the screen, and five suggestion labels
 * copy their text into the name field.
 */
package com.lorrotor.homgar.smartPlus.ui.fragment

import app.ui.adapter.UtilityHelper
import app.ui.adapter.ViewUtilsKt.setTextFromResult
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseMvpFragment
import app.device.RoomCreatePresenter
import app.device.mvp.RoomCreateView
import text.StringKey
import app.text.TextManager
import app.ui.ClickBinder

class SpCreateRoomFragment :
    BaseMvpFragment<RoomCreatePresenter>(), RoomCreateView {

    lateinit var backButton: ImageButton
    lateinit var saveButton: ImageButton
    lateinit var nameEditText: EditText
    lateinit var livingRoomTextView: TextView
    lateinit var bedroomTextView: TextView
    lateinit var balconyTextView: TextView
    lateinit var forecourtTextView: TextView
    lateinit var gardenTextView: TextView
    lateinit var titleTextView: TextView
    lateinit var commonItemsTextView: TextView
    lateinit var roomNameTextView: TextView

    // 0 when a settings home is selected, otherwise 1
    var roomType = Business.mSettingHome?.let { 0 } ?: 1

    override fun initData() {
        ClickBinder.bind(
            view = backButton,
            action = { popBackStack() }
        )
        // Checks the name and submits it, keeping the presenter call's result in disposable.
        ClickBinder.bind(
            view = saveButton,
            action = {
                val name = nameEditText.text.toString()
                if (name.trim().isEmpty()) {
                    // A name of only spaces passes the save button's enable check below, because
                    // that check does not trim. For example, "  " enables the button but lands
                    // here and only shows the create-home hint.
                    UtilityHelper.dispatchResult(
                        TextManager.lookup,
                        StringKey.CREATE_HOME_EDIT_HINT
                    )
                } else {
                    // Type 0 targets the settings home and any other type the current home. A
                    // missing home sends an empty id, and the type itself is passed on unchanged.
                    disposable = if (roomType == 0) {
                        presenter.addRoom(
                            roomType,
                            Business.mSettingHome?.hid ?: "",
                            name
                        )
                    } else {
                        presenter.addRoom(
                            roomType,
                            Business.mHome?.hid ?: "",
                            name
                        )
                    }
                }
            }
        )
        nameEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {
            }

            override fun afterTextChanged(s: Editable?) {
                // The button is enabled for any non-empty text, whitespace included; text set by
                // the suggestion labels also passes through here.
                saveButton.isEnabled = !(s == null || s.isEmpty())
            }
        })

        // Each suggestion copies its label as it currently reads, which onResume sets from
        // TextManager, so the saved name is that localized text.
        ClickBinder.bind(
            view = livingRoomTextView,
            action = {
                nameEditText.setText(livingRoomTextView.text)
            }
        )

        ClickBinder.bind(
            view = bedroomTextView,
            action = {
                nameEditText.setText(bedroomTextView.text)
            }
        )

        ClickBinder.bind(
            view = balconyTextView,
            action = {
                nameEditText.setText(balconyTextView.text)
            }
        )

        ClickBinder.bind(
            view = forecourtTextView,
            action = {
                nameEditText.setText(forecourtTextView.text)
            }
        )

        ClickBinder.bind(
            view = gardenTextView,
            action = {
                nameEditText.setText(gardenTextView.text)
            }
        )
    }

    override fun initView() {
        presenter = RoomCreatePresenter()
        presenter.view = this
        backButton = requireView().findViewById(R.id.btnBack)
        saveButton = requireView().findViewById(R.id.btnSave)
        nameEditText = requireView().findViewById(R.id.etName)
        livingRoomTextView = requireView().findViewById(R.id.tvOne)
        bedroomTextView = requireView().findViewById(R.id.tvTwo)
        balconyTextView = requireView().findViewById(R.id.tvThree)
        forecourtTextView = requireView().findViewById(R.id.tvFour)
        gardenTextView = requireView().findViewById(R.id.tvFive)
        titleTextView = requireView().findViewById(R.id.tvTitle)
        commonItemsTextView = requireView().findViewById(R.id.tvCommonItems)
        roomNameTextView = requireView().findViewById(R.id.tvRoomName)
    }

    /**
     * requireArguments throws if the fragment was created without an arguments bundle; a bundle
     * without "type" keeps the default from the field initializer.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requireArguments().let {
            roomType = it.getInt("type", roomType)
        }
    }

    override fun onResume() {
        super.onResume()
        // The view is attached again on every resume, not only when the presenter is created in
        // initView.
        presenter.view = this
        setTextFromResult(
            TextManager.lookup,
            StringKey.CREATE_ROOM_TITLE,
            titleTextView
        )
        // All texts are looked up again on each resume, so a change in TextManager's strings while
        // the fragment was paused shows when it returns.
        roomNameTextView.text = TextManager.textLookup.getText(StringKey.COMMON_NAME)
        nameEditText.hint = TextManager.textLookup.getText(StringKey.ROOM_MANAGEMENT_ROOM_NAME_HINT)
        commonItemsTextView.text =
            TextManager.textLookup.getText(StringKey.CREATE_COMMON_ITEMS)
        livingRoomTextView.text =
            TextManager.textLookup.getText(StringKey.CREATE_ROOM_LIVING_ROOM)
        bedroomTextView.text =
            TextManager.textLookup.getText(StringKey.CREATE_ROOM_BEDROOM)
        balconyTextView.text =
            TextManager.textLookup.getText(StringKey.CREATE_ROOM_BALCONY)
        forecourtTextView.text =
            TextManager.textLookup.getText(StringKey.CREATE_ROOM_FORECOURT)
        gardenTextView.text =
            TextManager.textLookup.getText(StringKey.ROOM_MANAGEMENT_DEFAULT_GARDEN_NAME)
    }

    override fun getLayoutId2(): Int = R.layout.fragment_sp_create_room

    /**
     * Presenter callback after the room is added; it leaves this screen through popBackStack.
     */
    override fun onRoomCreated() {
        popBackStack()
    }
}
