/*
 * Shows and edits the settings of one home chosen by the HID argument: its name, location, rooms,
 * members, time zone, units, currency and a remove action. onCreate looks the home up and stores
 * it in Business.mSettingHome, which rendering and click handling read, and onDestroy clears it
 * together with Business.mSettingsDevices. initView binds the views and creates the HomeLoader
 * presenter, initData wires row clicks that open dialogs or push child fragments, and onResume
 * sets the labels and then calls refreshViews. refreshViews renders the home, chooses how the
 * device list is filled and derives the time zone name, with daylight time, from the home's
 * zoneDst string.
 */
package com.lorrotor.homgar.ui.fragment.home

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
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.ui.widget.dialog.EditDialog
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import app.device.mvp.HomeSettingsView
import app.data.store.LocalDataStore
import ext.clickNoRepeat
import text.StringKey
import app.text.StringResources
import org.greenrobot.eventbus.Subscribe
import app.device.HomeLoader
import java.util.ArrayList
import java.util.Locale
import java.util.TimeZone
import com.lorrotor.homgar.ui.fragment.GoogleMapFragment

/**
 * Implements the HomeSettingsView callbacks for its HomeLoader presenter, and listens for pushed
 * home-change events that reload the home being shown.
 */
class HomeSettingsFragment : BaseMvpFragment<HomeLoader>(),
    HomeSettingsView {

    private lateinit var titleText: TextView
    private lateinit var nameText: TextView
    private lateinit var nameTitleText: TextView
    private lateinit var locationText: TextView
    private lateinit var membersText: TextView
    private lateinit var roomText: TextView
    private lateinit var roomSizeText: TextView
    private lateinit var timezoneNameText: TextView
    private lateinit var timezoneText: TextView
    private lateinit var unitsText: TextView
    private lateinit var currencyText: TextView
    private lateinit var currencyValueText: TextView
    /**
     * These three chevrons are visible only when the home has owner == 1 or rightCode == 1.
     * Otherwise they are INVISIBLE, which keeps their space in the layout; see refreshViews.
     */
    private lateinit var chevron1: ImageView
    private lateinit var chevron4: ImageView
    private lateinit var chevron7: ImageView
    private lateinit var backButton: ImageButton
    private lateinit var nameLayout: RelativeLayout
    private lateinit var locationLayout: RelativeLayout
    private lateinit var membersLayout: RelativeLayout
    private lateinit var roomLayout: RelativeLayout
    private lateinit var timezoneLayout: RelativeLayout
    private lateinit var unitLayout: RelativeLayout
    private lateinit var currencyLayout: RelativeLayout
    private lateinit var removeButton: Button

    /**
     * Hid read from the HID argument in onCreate. It defaults to an empty string when the argument
     * is absent, and Business.getHome then decides what mSettingHome becomes.
     */
    var homeId: String = ""
    /**
     * Comes from the not_show_delete argument. When true, the remove button is GONE and initView
     * at once offers a dialog that opens the map to set the home's location.
     */
    var hideDelete: Boolean = false

    /**
     * Redraws from cached state first, then fetches the home's devices from the server while the
     * loading indicator shows. On success the list goes through onDevicesLoaded, and the
     * subscription is tied to the view through bindAutoDispose.
     */
    override fun loadDevices() {
        refreshViews()
        val loader = presenter
        loader.mView?.showLoading()
        // An empty hid is sent when no home is set. On failure only the loading dialog closes, so
        // the list keeps what refreshViews stored.
        loader.client.getDevicesByHid(Business.mSettingHome?.hid ?: "").configuration()
            .`as`(loader.mView!!.bindAutoDispose())
            .subscribe({ devices -> loader.mView?.onDevicesLoaded(devices.get()) }, { loader.mView?.hideLoading() })
    }

    /**
     * Callback for the fetch in loadDevices. The fetched list replaces the shared device list
     * whole rather than merging into it.
     */
    override fun onDevicesLoaded(deviceList: ArrayList<MainDevice>) {
        hideLoading()
        Business.mSettingsDevices = deviceList
    }

    override fun initData() {
        backButton.clickNoRepeat {
            goBack()
        }

        // Renaming is allowed only when the settings home exists and has owner == 1 or rightCode
        // == 1; for anyone else the tap does nothing. The same check gates the time zone and
        // currency rows and the chevrons.
        nameLayout.clickNoRepeat {
            if (Business.mSettingHome != null
                && ((Business.mSettingHome?.owner != null && Business.mSettingHome?.owner!! == 1) || (Business.mSettingHome?.rightCode != null && Business.mSettingHome?.rightCode!! == 1))
            ) {
                appContext.let { context ->
                    val builder = EditDialog.DialogBuilder(context)
                    builder.dialog.tvTitle.text = StringResources.getText(StringKey.HOME_MANAGEMENT_HOME_NAME)
                    builder.setHint(StringResources.getText(StringKey.CREATE_HOME_EDIT_HINT))
                    builder.setAllowedChars()
                    val home = Business.mSettingHome
                    // The dialog is prefilled with the current name, or an empty field when there
                    // is no home or its name is null.
                    val title = if (home == null) "" else home.homeName ?: ""
                    builder.setText(title)
                    builder.setConfirmListener(
                        StringResources.getText(StringKey.BUTTON_CONFIRM_TEXT),
                        HomeNameEditHandler(this@HomeSettingsFragment)
                    )
                    builder.dialog.show()
                }

            }
        }

        // Room management opens with type 0 in its arguments, and no permission check applies
        // here.
        roomLayout.clickNoRepeat {
            val bundle = Bundle()
            bundle.putInt("type", 0)
            val fragment = RoomManagementFragment()
            fragment.arguments = bundle
            this@HomeSettingsFragment.startFragment(fragment)
        }

        locationLayout.clickNoRepeat {
            val bundle = Bundle()
            var latitude = 0.0
            var longitude = 0.0
            // Both coordinates are needed, otherwise the map opens at 0,0
            if (Business.mSettingHome?.lat != null && Business.mSettingHome?.lon != null) {
                // Stored coordinates are integers scaled by one million, so a lat of 52520000
                // gives 52.52. Inside this branch both values are non-null, so the elvis defaults
                // are not reached.
                latitude = (Business.mSettingHome?.lat ?: 0) / 1000000.0
                longitude = (Business.mSettingHome?.lon ?: 0) / 1000000.0
            }
            bundle.putDouble("latitude", latitude)
            bundle.putDouble("longitude", longitude)
            val fragment = GoogleMapFragment(
            )
            fragment.arguments = bundle
            this@HomeSettingsFragment.startFragment(fragment)
        }

        // Uses the same owner/rightCode gate as the name row. The time zone screen opens with an
        // empty argument bundle.
        timezoneLayout.clickNoRepeat {
            if (Business.mSettingHome != null
                && ((Business.mSettingHome?.owner != null && Business.mSettingHome?.owner!! == 1) || (Business.mSettingHome?.rightCode != null && Business.mSettingHome?.rightCode!! == 1))
            ) {
                val bundle = Bundle()
                val fragment = TimezoneFragment()
                fragment.arguments = bundle
                this@HomeSettingsFragment.startFragment(fragment)
            }
        }

        // Members open for every user, with no arguments and no permission check.
        membersLayout.clickNoRepeat {
            val fragment = MemberListFragment()
            fragment.arguments = null
            this@HomeSettingsFragment.startFragment(fragment)
        }

        // Units also open without a permission check.
        unitLayout.clickNoRepeat {
            val fragment = UnitSettingsFragment()
            this@HomeSettingsFragment.startFragment(fragment)
        }

        // Currency settings use the same owner/rightCode gate as the name and time zone rows.
        currencyLayout.clickNoRepeat {
            if (Business.mSettingHome != null
                && ((Business.mSettingHome?.owner != null && Business.mSettingHome?.owner!! == 1) || (Business.mSettingHome?.rightCode != null && Business.mSettingHome?.rightCode!! == 1))
            ) {
                val fragment = CurrencySettingsFragment()
                this@HomeSettingsFragment.startFragment(fragment)
            }
        }

        // leave here or delete here
        removeButton.clickNoRepeat {
            // The last home in Business.homeList can be neither deleted nor left. A single-button
            // hint is shown instead, and its OK does nothing.
            if (Business.homeList.size == 1) {
                HintDialog.DialogBuilder(appContext).apply {
                    setHintText(StringResources.getText(StringKey.AT_LEAST_ONE_HOME))
                    setSingleButtonListener(StringResources.getText(StringKey.BUTTON_OK_TEXT), NoOpHintHandler.INSTANCE)
                }.fitHintGravity(false).show()
            } else {
                // owner == 1 asks the user to confirm deleting the home. Any other value,
                // including null, asks them to confirm leaving it. HomeDeleteOrQuitHandler acts on
                // the confirmation.
                val text = if (Business.mSettingHome?.owner == 1) StringResources.getText(StringKey.DELETE_HOME) else StringResources.getText(StringKey.LEAVE_HOME)
                HintDialog.DialogBuilder(appContext).apply {
                    setHintText(text)
                    setConfirmListener(
                        StringResources.getText(StringKey.BUTTON_CONFIRM_TEXT),
                        HomeDeleteOrQuitHandler(this@HomeSettingsFragment)
                    )
                }.fitHintGravity(false).show()
            }
        }
    }

    override fun getLayoutId2(): Int {
        return R.layout.fragment_home_setting
    }

    override fun initView() {
        // The presenter is created here, before any click or refresh can use it, and onResume sets
        // mView again.
        presenter = HomeLoader()
        presenter.mView = this

        // requireView throws if the fragment's view does not exist yet, so these lookups need the
        // inflated fragment_home_setting layout.
        titleText = requireView().findViewById<TextView>(R.id.tvTitle)
        nameText = requireView().findViewById<TextView>(R.id.tvName)
        nameTitleText = requireView().findViewById<TextView>(R.id.tvNameTitle)
        locationText = requireView().findViewById<TextView>(R.id.tvLocation)
        membersText = requireView().findViewById<TextView>(R.id.tvMembers)
        roomText = requireView().findViewById<TextView>(R.id.tvRoom)
        roomSizeText = requireView().findViewById<TextView>(R.id.tvRoomSize)
        timezoneNameText = requireView().findViewById<TextView>(R.id.tvTimezoneName)
        timezoneText = requireView().findViewById<TextView>(R.id.tvTZ)
        unitsText = requireView().findViewById<TextView>(R.id.tvUnits)
        chevron1 = requireView().findViewById<ImageView>(R.id.ivChevron1)
        chevron4 = requireView().findViewById<ImageView>(R.id.ivChevron4)
        chevron7 = requireView().findViewById<ImageView>(R.id.ivChevron7)
        backButton = requireView().findViewById<ImageButton>(R.id.btnBack)
        nameLayout = requireView().findViewById<RelativeLayout>(R.id.rlName)
        locationLayout = requireView().findViewById<RelativeLayout>(R.id.rlLocation)
        membersLayout = requireView().findViewById<RelativeLayout>(R.id.rlMembers)
        roomLayout = requireView().findViewById<RelativeLayout>(R.id.rlRoom)
        timezoneLayout = requireView().findViewById<RelativeLayout>(R.id.rlTZ)
        unitLayout = requireView().findViewById<RelativeLayout>(R.id.rlUnit)
        currencyLayout = requireView().findViewById<RelativeLayout>(R.id.rlCurrency)
        removeButton = requireView().findViewById<Button>(R.id.btnRemove)
        currencyText = requireView().findViewById<TextView>(R.id.tvCurrency)
        currencyValueText = requireView().findViewById<TextView>(R.id.tvCurrencyValue)

        // For a home opened with not_show_delete, the user is asked right away to set its
        // location. Confirming opens the map under the same coordinate rules as the location row.
        if (hideDelete) {
            HintDialog.DialogBuilder(appContext).apply {
                setHintText(StringResources.getText(StringKey.SET_LOCATION_NEW_HOME_HINT))
                setConfirmListener(
                    StringResources.getText(StringKey.BUTTON_SETTINGS_TEXT)
                ) {
                    val bundle = Bundle()
                    var latitude = 0.0
                    var longitude = 0.0
                    if (Business.mSettingHome?.lat != null && Business.mSettingHome?.lon != null) {
                        latitude = (Business.mSettingHome?.lat ?: 0) / 1000000.0
                        longitude = (Business.mSettingHome?.lon ?: 0) / 1000000.0
                    }
                    bundle.putDouble("latitude", latitude)
                    bundle.putDouble("longitude", longitude)
                    val fragment = GoogleMapFragment()
                    fragment.arguments = bundle
                    this@HomeSettingsFragment.startFragment(fragment)
                }
            }.fitHintGravity(false).show()
        }
    }

    @Subscribe
    fun dealMessage(msg: EventMsg) {
        // Only multi-mode HOME_CHANGE_PUSH events for the hid being shown reload the home. data1
        // and data2 are cast to String, so such an event with other payload types throws
        // ClassCastException.
        if (msg.mode == "multi") {
            if (msg.action == Action.HOME_CHANGE_PUSH) {
                val hid = msg.data1 as String
                val name = msg.data2 as String
                if (hid == Business.mSettingHome?.hid) {
                    presenter.loadHome()
                }
            }
        }
    }

    /**
     * Renders everything from Business.mSettingHome. A null home or null field leaves the matching
     * TextView empty, because setText(null) shows nothing.
     */
    fun refreshViews() {
        if (hideDelete) {
            removeButton.visibility = View.GONE
        } else {
            removeButton.visibility = View.VISIBLE
        }
        nameText.text = Business.mSettingHome?.homeName
        currencyValueText.text = Business.mSettingHome?.currencySettingDisplay
        // A null owner or rightCode counts as not equal to 1, so a home missing both fields hides
        // the chevrons.
        val isOwner = Business.mSettingHome?.owner != null && Business.mSettingHome?.owner!! == 1
        val isMember = Business.mSettingHome?.rightCode != null && Business.mSettingHome?.rightCode!! == 1
        if (isOwner || isMember) {
            chevron1.visibility = View.VISIBLE
            chevron4.visibility = View.VISIBLE
            chevron7.visibility = View.VISIBLE
        } else {
            chevron1.visibility = View.INVISIBLE
            chevron4.visibility = View.INVISIBLE
            chevron7.visibility = View.INVISIBLE
        }

        // The button text follows the same owner rule as the confirm dialog in initData: delete
        // for owner == 1, leave otherwise.
        if (Business.mSettingHome?.owner != null && Business.mSettingHome?.owner!! == 1) {
            removeButton.text = StringResources.getText(StringKey.HOME_SETTINGS_DELETE)
        } else {
            removeButton.text = StringResources.getText(StringKey.HOME_SETTINGS_LEAVE)
        }

        // A homeVersion of -1 makes the presenter reload the home instead of reading cached
        // devices. Any other value, or null, takes the devices stored locally for the hid, and an
        // empty hid or a missing entry gives an empty list.
        if (Business.mSettingHome?.homeVersion != null && Business.mSettingHome?.homeVersion == -1L) {
            presenter.loadHome()
        } else {
            val hid = Business.mSettingHome?.hid ?: ""
            val deviceList = if (hid.isEmpty()) {
                arrayListOf<MainDevice>()
            } else {
                LocalDataStore.getDevicesByHid(hid) ?: arrayListOf<MainDevice>()
            }
            Business.mSettingsDevices = deviceList
        }

        // TimeZone.getTimeZone returns GMT for an unknown or empty id. A null or unrecognised
        // timeZone, like a zone LocalDataStore lacks, therefore falls to the last branch and shows
        // the raw timeZone string.
        val timezone = TimeZone.getTimeZone(Business.mSettingHome?.timeZone ?: "")
        val tz = LocalDataStore.getTimezone(timezone.id)
        if (tz != null && timezone.id != "GMT") {
            // Without DST data, the standard, non-daylight long name is shown in
            // Business.language. A tz.zone that Java does not recognise resolves to GMT and is
            // shown as its raw text.
            if (Business.mSettingHome?.zoneDst == null || Business.mSettingHome?.zoneDst!!.isEmpty()) {
                if (TimeZone.getTimeZone(tz.zone).id != "GMT") {
                    timezoneNameText.text = TimeZone.getTimeZone(tz.zone).getDisplayName(false, TimeZone.LONG, Locale.forLanguageTag(Business.language))
                } else {
                    timezoneNameText.text = tz.zone
                }
            } else {
                // Splitting with limit 2 keeps the first field apart and leaves every remaining
                // comma in strarr[1]. A zoneDst with no comma gives one element, and the name text
                // is left as it was.
                val strarr = Business.mSettingHome?.zoneDst?.split(",", limit = 2) ?: emptyList<String>()
                if (strarr.size == 2) {
                    val dstStrArr = strarr[1].split(",")
                    // Five start/end windows take ten entries. Shorter lists leave the timezone
                    // name unchanged.
                    if (dstStrArr.size >= 10) {
                        var dstEffective = false
                        // Entries are hex counts of 10-minute steps since 2020-01-01 UTC
                        var index = 0
                        // Reads up to five start/end pairs in order and stops at the first window
                        // that contains now, by forcing index to 10. Each window includes its
                        // start and excludes its end, and entries past the tenth are ignored.
                        while (index < 10) {
                            val timeNow: Long = System.currentTimeMillis() / 1000L
                            // Example: entry 1A is 26 in hex, and 26 * 600 gives 15600 seconds
                            // after the base instant. An entry that is not hex makes toInt(16)
                            // throw NumberFormatException.
                            val startTime: Long = dstStrArr[index].toInt(16) * 600 + 1577836800L
                            index++
                            val endTime: Long = dstStrArr[index].toInt(16) * 600 + 1577836800L
                            index++
                            if (startTime <= timeNow && timeNow < endTime) {
                                index = 10
                                dstEffective = true
                            }
                        }
                        if (TimeZone.getTimeZone(tz.zone).id != "GMT") {
                            // Shows the daylight long name when now falls inside one of the
                            // windows, and the standard name otherwise.
                            timezoneNameText.text = TimeZone.getTimeZone(tz.zone).getDisplayName(dstEffective, TimeZone.LONG, Locale.forLanguageTag(Business.language))
                        } else {
                            timezoneNameText.text = tz.zone
                        }
                    }
                }
            }
        } else {
            timezoneNameText.text = Business.mSettingHome?.timeZone
        }
    }

    /**
     * Writes the confirmed name into the shared settings home so later refreshes see it, then
     * updates only the name label.
     */
    override fun onHomeNameUpdated(name: String) {
        Business.mSettingHome?.homeName = name
        nameText.text = Business.mSettingHome?.homeName
    }

    /**
     * Runs before initView and onResume read mSettingHome. requireArguments throws when the
     * fragment has no arguments, so callers must pass a bundle with HID and may add
     * not_show_delete, which is false when absent.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        homeId = requireArguments().getString("HID", "")
        hideDelete = requireArguments().getBoolean("not_show_delete")
        Business.mSettingHome = Business.getHome(homeId)
    }

    /**
     * Resets the shared settings home and device list when this fragment is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        Business.mSettingHome = null
        Business.mSettingsDevices = arrayListOf()
    }

    /**
     * Labels are reloaded from StringResources on every resume, so a language change made
     * elsewhere shows on return. refreshViews then picks up any change made to
     * Business.mSettingHome while this fragment was paused.
     */
    override fun onResume() {
        super.onResume()
        presenter.mView = this
        titleText.text = StringResources.getText(StringKey.HOME_TITLE)
        nameTitleText.text = StringResources.getText(StringKey.HOME_MANAGEMENT_HOME_NAME)
        roomText.text = StringResources.getText(StringKey.HOME_SETTINGS_ROOM)
        locationText.text = StringResources.getText(StringKey.HOME_SETTINGS_LOCATION)
        timezoneText.text = StringResources.getText(StringKey.HOME_SETTINGS_TIMEZONE)
        membersText.text = StringResources.getText(StringKey.HOME_SETTINGS_MEMBERS)
        currencyText.text = StringResources.getText(StringKey.HOME_SETTINGS_CURRENCY)
        unitsText.text = StringResources.getText(StringKey.HOME_SETTINGS_UNIT)
        currencyText.text = StringResources.getText(StringKey.HOME_SETTINGS_CURRENCY)
        refreshViews()
    }

    override fun goBack() {
        this.popBackStack()
    }
}
