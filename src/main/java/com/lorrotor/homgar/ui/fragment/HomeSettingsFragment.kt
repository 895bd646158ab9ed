/*
 * Shows and edits the settings of one home, chosen by the "HID" argument and kept in
 * Business.mSettingHome while the fragment lives. onCreate loads that home, initViews finds the
 * views and creates the HomeLoader presenter, and onResume sets the labels and calls updateViews.
 * updateViews fills in the name, the remove button and the timezone label, then either asks the
 * presenter to reload the home or fills Business.mSettingsDevices. Taps on a row open dialogs or
 * child fragments, and a "multi" event for the same home triggers a reload. onDestroy clears the
 * shared home and device list.
 */
package com.lorrotor.homgar.ui.fragment

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.configuration
import com.lorrotor.homgar.api.http.request.MIDsRequest
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.ui.widget.dialog.EditDialog
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import com.google.gson.Gson
import app.device.mvp.HomeSettingsView
import app.device.HomeLoader
import mvp.PresenterErrorCallback
import presenter.PresenterSuccessCallback
import org.greenrobot.eventbus.Subscribe
import app.ui.bind
import text.StringKey
import app.text.TextManager
import i18n.TimezoneNames
import repository.CountryRepository
import java.util.TimeZone
import okhttp3.MediaType
import okhttp3.RequestBody

class HomeSettingsFragment : BaseMvpFragment<HomeLoader>(), HomeSettingsView {

  /**
   * ID of the home shown. It is read from the "HID" argument in onCreate and is empty when the
   * argument is absent.
   */
  private var homeId = ""

  /**
   * Read from the "not_show_delete" argument. When true, the remove button is hidden and initViews
   * prompts once to set the home's location.
   */
  private var notShowDelete = false

  private lateinit var tvTitle: TextView
  private lateinit var tvName: TextView
  private lateinit var tvNameTitle: TextView
  private lateinit var tvLocation: TextView
  private lateinit var tvMembers: TextView
  private lateinit var tvRoom: TextView
  private lateinit var tvTimezoneName: TextView
  private lateinit var tvTZ: TextView
  private lateinit var tvUnits: TextView
  private lateinit var ivChevron1: ImageView
  private lateinit var ivChevron6: ImageView

  private lateinit var btnBack: ImageButton

  lateinit var rlName: RelativeLayout
  lateinit var rlLocation: RelativeLayout
  lateinit var rlMembers: RelativeLayout
  lateinit var rlRoom: RelativeLayout
  lateinit var rlTZ: RelativeLayout
  lateinit var rlUnit: RelativeLayout

  lateinit var btnRemove: Button

  /**
   * Only "multi" events with action HOME_CHANGE_PUSH are handled. data1 and data2 are cast to
   * String, so a payload of another type throws ClassCastException.
   */
  @Subscribe
  fun dealMessage(param: EventMsg) {
    if (param.type != "multi") return
    val action = param.action
    if (action == Action.HOME_CHANGE_PUSH) {
      val hid = param.data1 as String
      val data2 = param.data2 as String

      // The reload happens only for the home shown here. When mSettingHome is null, the comparison
      // is false and nothing loads.
      if (hid == Business.mSettingHome?.HID) {
        presenter.loadHome()
      }
    }
  }

  /**
   * Stores the new name on the shared home before showing it, so later calls to updateViews read
   * the same value.
   */
  override fun onHomeNameUpdated(newName: String) {
    Business.mSettingHome?.homeName = newName
    tvName.text = Business.mSettingHome?.homeName
  }

  override fun initListeners() {
    btnBack.bind {
      popBackStack()
    }

    // Editing needs a loaded home whose owner or rightCode equals 1. The same test controls the
    // chevrons in updateViews.
    rlName.bind {
      if (Business.mSettingHome == null) return@bind
      if (Business.mSettingHome?.owner != 1 && Business.mSettingHome?.rightCode != 1) return@bind

      EditDialog.DialogBuilder(mContext).apply {
        dialog.tvTitle.text = TextManager.TextLookup.getText(StringKey.HOME_MANAGEMENT_HOME_NAME)
        setHint(TextManager.TextLookup.getText(StringKey.HOME_MANAGEMENT_ROOM_NAME_HINT))
        build()
        // The input is prefilled after build(). A home with no name gets an empty field.
        setInputText(Business.mSettingHome?.homeName ?: "")
        setPositiveButton(TextManager.TextLookup.getText(StringKey.BUTTON_CONFIRM_TEXT), HomeNameConfirmListener(this@HomeSettingsFragment))
        dialog.show()
      }
    }
    rlRoom.bind {
      val bundle = Bundle()
      bundle.putInt("type", 0)
      startFragment(RoomManagementFragment().apply { 
        arguments = bundle 
      })
    }
    rlLocation.bind {
      val bundle = Bundle()
      var latitude = 0.0
      var longitude = 0.0
      // Coordinates are stored in millionths of a degree
      if (Business.mSettingHome?.lat != null && Business.mSettingHome?.lon != null) {
        latitude = (Business.mSettingHome?.lat ?: 0) / 1E6
        longitude = (Business.mSettingHome?.lon ?: 0) / 1E6
      }
      bundle.putDouble("latitude", latitude)
      bundle.putDouble("longitude", longitude)
      startFragment(GoogleMapFragment().apply {
        arguments = bundle
      })
    }
    rlTZ.bind {
      if (Business.mSettingHome == null) return@bind
      // Same gate as the name row: a loaded home with owner or rightCode equal to 1.
      if (Business.mSettingHome?.owner != 1 && Business.mSettingHome?.rightCode != 1) return@bind
      val bundle = Bundle()
      startFragment(TimezoneFragment().apply { arguments = bundle })
    }
    rlMembers.bind {
      startFragment(MemberListFragment().apply { arguments = null })
    }
    rlUnit.bind {
      startFragment(UnitSettingsFragment())
    }
    btnRemove.bind {
      // Exactly one home means it cannot be removed, so only a hint is shown. With any other count
      // the code goes on to the confirmation.
      if (Business.homeList.size == 1) {
        HintDialog.DialogBuilder(mContext).apply {
          setMessage(TextManager.TextLookup.getText(StringKey.AT_LEAST_ONE_HOME))
          setOkButton(TextManager.TextLookup.getText(StringKey.BUTTON_OK_TEXT)) { }
          build().show()
        }
        return@bind
      }
      // The message follows the same owner test that picks the button label in updateViews.
      val message = if (Business.mSettingHome?.owner == 1) {
        TextManager.TextLookup.getText(StringKey.DELETE_HOME)
      } else {
        TextManager.TextLookup.getText(StringKey.LEAVE_HOME)
      }
      HintDialog.DialogBuilder(mContext).apply {
        setMessage(message)
        setPositiveButton(TextManager.TextLookup.getText(StringKey.BUTTON_CONFIRM_TEXT), RemoveConfirmListener(this@HomeSettingsFragment))
      }.build().show()
    }
  }

  /**
   * requireArguments throws if the fragment was started without arguments. The home found here is
   * the one every other method reads.
   */
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    homeId = requireArguments().getString("HID", "")
    notShowDelete = requireArguments().getBoolean("not_show_delete")
    Business.mSettingHome = Business.getHome(homeId)
  }

  /**
   * Clears the shared state so that no later screen sees this home or its devices.
   */
  override fun onDestroy() {
    super.onDestroy()
    Business.mSettingHome = null
    Business.mSettingsDevices = ArrayList()
  }

  override fun onResume() {
    super.onResume()
    // Attaches this fragment as the presenter's view again on every resume, so callbacks after
    // returning from a child screen reach it.
    presenter.view = this

    tvTitle.text = TextManager.TextLookup.getText(StringKey.HOME_SETTINGS_TITLE)
    tvNameTitle.text = TextManager.TextLookup.getText(StringKey.HOME_SETTINGS_NAME)
    tvRoom.text = TextManager.TextLookup.getText(StringKey.HOME_SETTINGS_ROOM)
    tvLocation.text = TextManager.TextLookup.getText(StringKey.HOME_SETTINGS_LOCATION)
    tvTZ.text = TextManager.TextLookup.getText(StringKey.HOME_SETTINGS_TIMEZONE)
    tvMembers.text = TextManager.TextLookup.getText(StringKey.HOME_SETTINGS_MEMBERS)
    tvUnits.text = TextManager.TextLookup.getText(StringKey.HOME_SETTINGS_UNIT)
    
    // Runs on every return from a child fragment, so the name, timezone and devices are read again
    // from the shared home.
    updateViews()
  }

  override fun initViews() {
    // The presenter is created here, so initViews must run before onResume, refreshData or any
    // listener uses it.
    presenter = HomeLoader().apply { view = this@HomeSettingsFragment }

    tvTitle = requireView().findViewById(R.id.tvTitle)
    tvName = requireView().findViewById(R.id.tvName)
    tvNameTitle = requireView().findViewById(R.id.tvNameTitle)
    tvLocation = requireView().findViewById(R.id.tvLocation)
    tvMembers = requireView().findViewById(R.id.tvMembers)
    tvRoom = requireView().findViewById(R.id.tvRoom)
    val tvRoomSize = requireView().findViewById<TextView>(R.id.tvRoomSize)
    tvTimezoneName = requireView().findViewById(R.id.tvTimezoneName)
    tvTZ = requireView().findViewById(R.id.tvTZ)
    tvUnits = requireView().findViewById(R.id.tvUnits)
    ivChevron1 = requireView().findViewById(R.id.ivChevron1)
    ivChevron6 = requireView().findViewById(R.id.ivChevron6)
    btnBack = requireView().findViewById(R.id.btnBack)

    rlName = requireView().findViewById(R.id.rlName)
    rlLocation = requireView().findViewById(R.id.rlLocation)
    rlMembers = requireView().findViewById(R.id.rlMembers)
    rlRoom = requireView().findViewById(R.id.rlRoom)
    rlTZ = requireView().findViewById(R.id.rlTZ)
    rlUnit = requireView().findViewById(R.id.rlUnit)

    btnRemove = requireView().findViewById(R.id.btnRemove)
    // The hint's button opens the map with the same coordinate conversion as the location row.
    if (notShowDelete) {
      HintDialog.DialogBuilder(mContext).apply {
        setMessage(TextManager.TextLookup.getText(StringKey.SET_LOCATION_NEW_HOME_HINT))
        setPositiveButton(TextManager.TextLookup.getText(StringKey.BUTTON_SETTINGS_TEXT)) {
          val bundle = Bundle()
          var latitude = 0.0
          var longitude = 0.0
          if (Business.mSettingHome?.lat != null && Business.mSettingHome?.lon != null) {
            latitude = (Business.mSettingHome?.lat ?: 0) / 1E6
            longitude = (Business.mSettingHome?.lon ?: 0) / 1E6
          }
          bundle.putDouble("latitude", latitude)
          bundle.putDouble("longitude", longitude)
          startFragment(GoogleMapFragment().apply {
            arguments = bundle
          })
        }
      }.build().show()
    }
  }

  /**
   * Refreshes the views first, then loads devices. A home without mIDs is passed to
   * presenter.helper.update. Otherwise the mIDs go to getDevices as the JSON body of a MIDsRequest
   * while loading is shown.
   */
  override fun refreshData() {
    updateViews()

    if (Business.mSettingHome?.mIDs.isNullOrEmpty()) {
      Business.mSettingHome?.let { presenter.helper.update(it) }
    } else {
      presenter.view?.showLoading()
      val mids = Business.mSettingHome?.mIDs ?: ArrayList()
      val body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), Gson().toJson(MIDsRequest(mids)))
      // The call is bound to the view's lifecycle and its results go to the presenter's callbacks.
      // presenter.view must be set here, or the !! assertion throws.
      presenter.client.getDevices(body)
        .configuration()
        .bindLifecycle(presenter.view!!.lifecycleBinder())
        .onResult(PresenterSuccessCallback(presenter, 12), PresenterErrorCallback(presenter, 1))
    }
  }

  /**
   * Rebuilds the screen from Business.mSettingHome. This covers button visibility and text, the
   * chevrons, device loading and the timezone label.
   */
  private fun updateViews() {
    if (notShowDelete) btnRemove.visibility = View.GONE else btnRemove.visibility = View.VISIBLE
    tvName.text = Business.mSettingHome?.homeName
    if (Business.mSettingHome?.owner == 1 || Business.mSettingHome?.rightCode == 1) {
      ivChevron1.visibility = View.VISIBLE
      ivChevron6.visibility = View.VISIBLE
    } else {
      ivChevron1.visibility = View.INVISIBLE
      ivChevron6.visibility = View.INVISIBLE
    }
    if (Business.mSettingHome?.owner == 1) {
      btnRemove.text = TextManager.TextLookup.getText(StringKey.HOME_SETTINGS_DELETE)
    } else {
      btnRemove.text = TextManager.TextLookup.getText(StringKey.HOME_SETTINGS_LEAVE)
    }
    // A paramVer of -1 asks the presenter to reload the home. Otherwise devices are looked up by
    // mIDs in CountryRepository, giving an empty list when there are no IDs or the lookup returns
    // null.
    if (Business.mSettingHome?.paramVer == -1) presenter.loadHome()
    else {
      val mIDs = Business.mSettingHome?.mIDs
      Business.mSettingsDevices = if (mIDs.isNullOrEmpty()) {
        ArrayList()
      } else {
        CountryRepository.getDevices(mIDs) ?: ArrayList()
      }
    }

    val timeZone = Business.mSettingHome?.timeZone ?: ""
    // TimeZone.getTimeZone returns GMT for an empty or unknown ID. That makes realTimzone "GMT",
    // and the last branch then shows the raw timeZone string.
    val realTimzone = TimeZone.getTimeZone(timeZone).id
    val tz = CountryRepository.getTimezone(realTimzone)
    if (tz != null && realTimzone != "GMT") {
      val dstTime = Business.mSettingHome?.dstTime
      // Without dstTime, the label uses the non-DST name, unless zone_name itself resolves to GMT,
      // in which case zone_name is shown as is.
      if (dstTime.isNullOrEmpty()) {
        if (TimeZone.getTimeZone(tz.zone_name).id == "GMT") {
          tvTimezoneName.text = tz.zone_name
        } else tvTimezoneName.text = TimezoneNames.getTimezoneName(tz.zone_name, false)
      } else {
        // Splits only at the first comma. The rest must hold at least 10 comma-separated hex
        // values, read as five start/end pairs; if not, the label is left unchanged.
        val central = dstTime.split(",", limit = 2)
        if (central.size == 2) {
          val items = central[1].split(",")
          if (items.size >= 10) {
            var isDST = false
            // Start/end pairs in hex, counted in 10-minute steps from 2020-01-01 00:00:00 UTC
            for (i in 0 until 5) {
              val now = System.currentTimeMillis() / 1000

              // Example: item "90" is 144 in hex, so 144 * 600 = 86400 and start is 1577923200,
              // one day after the base. An item that is not hex throws NumberFormatException.
              val start = items[2 * i].toInt(16) * 600 + 1577836800L
              val end = items[2 * i + 1].toInt(16) * 600 + 1577836800L

              // The end is exclusive. The first pair that contains the current time marks DST and
              // stops the loop.
              if (start <= now && now < end) {
                isDST = true
                break
              }
            }
            // A zone_name that resolves to GMT is shown unchanged. Otherwise its display name is
            // looked up with the DST flag.
            if (TimeZone.getTimeZone(tz.zone_name).id == "GMT") {
              tvTimezoneName.text = tz.zone_name
            } else tvTimezoneName.text = TimezoneNames.getTimezoneName(tz.zone_name, isDST)
          }
        }
      }
    } else tvTimezoneName.text = Business.mSettingHome?.timeZone

  }

  /**
   * Presenter callback that replaces the shared device list with the loaded one.
   */
  override fun onDevicesLoaded(deviceList: ArrayList<MainDevice>) {
    Business.mSettingsDevices = deviceList
  }

  override fun onBackPressed() {
    popBackStack()
  }

  override fun getLayoutId() = R.layout.fragment_home_setting

  companion object
}
