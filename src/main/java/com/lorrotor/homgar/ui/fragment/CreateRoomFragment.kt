/*
 * Screen for naming a new room and asking CreateRoomPresenter to create it in either the settings
 * home or the current home. initViews creates the presenter and looks up the views, bindListeners
 * wires the buttons and the name field, and onResume fills every label from TextManager. On save,
 * the trimmed name, the type and the chosen home's HID go to presenter.createRoom, whose handle is
 * kept in requestHandle. The onRoomCreated callback closes the screen.
 */
package com.lorrotor.homgar.ui.fragment

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import app.ui.ClickBinder
import com.lorrotor.homgar.HomgarApp
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseMvpFragment
import contract.RoomView
import app.text.TextManager
import text.StringKey
import presenter.CreateRoomPresenter
import app.text.ToastUtil

class CreateRoomFragment : BaseMvpFragment<CreateRoomPresenter>(), RoomView {
    companion object {
        /**
         * The initializer of type picks 1 whenever Business.mSettingHome is null, so a fragment
         * opened without a "type" argument never targets a missing settings home.
         */
        const val DEFAULT_TYPE = 0
    }

    /**
     * Its entries are untyped, and the only place it is touched here is clearCache, which
     * onDestroyView runs.
     */
    val cache = LinkedHashMap<Any, Any>()

    // 0 creates the room in the settings home, otherwise in the current home
    var type: Int = if (Business.mSettingHome == null) 1 else DEFAULT_TYPE

    /**
     * These lateinit views are assigned in initViews, and reading one earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var btnBack: ImageButton
    lateinit var btnSave: ImageButton
    lateinit var tvTitle: TextView
    lateinit var etName: EditText
    lateinit var tvOne: TextView
    lateinit var tvTwo: TextView
    lateinit var tvThree: TextView
    lateinit var tvFour: TextView
    lateinit var tvFive: TextView
    lateinit var tvRoomName: TextView
    lateinit var tvCommonItems: TextView


    /**
     * Every listener here reads the lateinit views, so initViews must already have run.
     */
    override fun bindListeners() {
        ClickBinder.setOnClick(this.btnBack) {
            this.popBackStack()
        }

        ClickBinder.setOnClick(this.btnSave) {
            val name = this.etName.text.toString().trim()

            // Because name was trimmed above, input such as "   " counts as blank and no request
            // is sent.
            if (name.trim().isEmpty()) {
                val hint = TextManager.TextLookup.getText(StringKey.HOME_MANAGEMENT_ROOM_NAME_HINT)
                // Show the hint as a centered toast, replacing any previous one
                if (HomgarApp.getInstance().activityCount > 0 && hint.isNotEmpty()) {
                    // Cancelling the stored toast first means repeated taps replace the message
                    // instead of queueing several.
                    ToastUtil.toast?.cancel()
                    val toast = Toast.makeText(HomgarApp.getContext(), hint, Toast.LENGTH_SHORT)
                    ToastUtil.toast = toast
                    toast?.setGravity(Gravity.CENTER, 0, 0)
                    ToastUtil.toast?.show()
                }
            } else {
                val presenter = this.requirePresenter()
                // The trimmed name is used both for the blank check and for what gets sent
                // to createRoom.
                this.requestHandle = if (this.type == DEFAULT_TYPE) {
                    // A null home does not block the request, because its HID falls back to an
                    // empty string here and in the else branch.
                    val hid = Business.mSettingHome?.HID ?: ""
                    presenter.createRoom(this.type, hid, name)
                } else {
                    val hid = Business.mHome?.HID ?: ""
                    presenter.createRoom(this.type, hid, name)
                }
            }

        }

        this.etName.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                // Whitespace-only text still enables Save, which is why the click handler checks
                // for a blank name again.
                this@CreateRoomFragment.btnSave.isEnabled = !s.isNullOrEmpty()
            }
        })

        // Each of the five preset labels copies its own text into etName, which fires
        // afterTextChanged and so enables Save.
        ClickBinder.setOnClick(this.tvOne) {
            val text = this.tvOne.text

            this.etName.setText(text)
        }

        ClickBinder.setOnClick(this.tvTwo) {
            val text = this.tvTwo.text

            this.etName.setText(text)
        }

        ClickBinder.setOnClick(this.tvThree) {
            val text = this.tvThree.text

            this.etName.setText(text)
        }

        ClickBinder.setOnClick(this.tvFour) {
            val text = this.tvFour.text

            this.etName.setText(text)
        }

        ClickBinder.setOnClick(this.tvFive) {
            val text = this.tvFive.text

            this.etName.setText(text)
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A "type" value in the arguments overrides the default computed at construction, and a
        // missing key keeps it. requireArguments throws IllegalStateException if the fragment has
        // no arguments bundle.
        this.type = this.requireArguments().getInt("type", this.type)
    }

    override fun onResume() {
        super.onResume()

        // The view is reassigned on every resume, and all labels are re-read from TextManager,
        // so a changed language shows when the screen returns.
        val presenter = this.requirePresenter()
        presenter.view = this

        tvTitle.text = TextManager.TextLookup.getText(StringKey.CREATE_ROOM_TITLE)

        tvRoomName.text = TextManager.TextLookup.getText(StringKey.ROOM_SETTINGS_ROOM_NAME)
        tvCommonItems.text = TextManager.TextLookup.getText(StringKey.CREATE_COMMON_ITEMS)
        etName.hint = TextManager.TextLookup.getText(StringKey.ROOM_MANAGEMENT_ROOM_NAME_HINT)
        tvOne.text = TextManager.TextLookup.getText(StringKey.CREATE_ROOM_LIVING_ROOM)
        tvTwo.text = TextManager.TextLookup.getText(StringKey.CREATE_ROOM_BEDROOM)
        tvThree.text = TextManager.TextLookup.getText(StringKey.CREATE_ROOM_BALCONY)
        tvFour.text = TextManager.TextLookup.getText(StringKey.CREATE_ROOM_FORECOURT)
        tvFive.text = TextManager.TextLookup.getText(StringKey.ROOM_MANAGEMENT_DEFAULT_GARDEN_NAME)
    }

    override fun initViews() {
        // Each call to initViews replaces mPresenter with a fresh instance and attaches this
        // fragment as its view, so a recreated view never talks to the old presenter.
        this.mPresenter = CreateRoomPresenter()
        val presenter = this.requirePresenter()
        presenter.view = this

        // requireView throws if the fragment's view has not been created yet.
        btnBack = this.requireView().findViewById(R.id.btnBack)
        btnSave = this.requireView().findViewById(R.id.btnSave)
        etName = this.requireView().findViewById(R.id.etName)
        tvOne = this.requireView().findViewById(R.id.tvOne)
        tvTwo = this.requireView().findViewById(R.id.tvTwo)
        tvThree = this.requireView().findViewById(R.id.tvThree)
        tvFour = this.requireView().findViewById(R.id.tvFour)
        tvFive = this.requireView().findViewById(R.id.tvFive)
        tvTitle = this.requireView().findViewById(R.id.tvTitle)
        tvCommonItems = this.requireView().findViewById(R.id.tvCommonItems)
        tvRoomName = this.requireView().findViewById(R.id.tvRoomName)
    }

    override fun clearCache() {
        cache.clear()
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_create_room
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // The cache is cleared after super.onDestroyView(), so its entries do not outlive the
        // view.
        this.clearCache()
    }

    override fun onRoomCreated() {
        // A created room leaves the screen through the same popBackStack() call as the back button.
        this.popBackStack()
    }
}
