/*
 * Runs the screen where a user names a new home and picks its timezone, then creates the home on
 * the server and routes to the next screen. initViews wires views, fills localized text and picks
 * the device timezone. initListeners validates the name and timezone on confirm, builds a JSON
 * body and subscribes to the create call. The reply comes back through onCreateHome and then
 * onHomeCreated. TimezoneFragment hands its choice back through an EventBus message that dealMsg
 * handles. selectedTimezone is the shared state that both the confirm handler and
 * updateTimezoneName read.
 */
package com.lorrotor.homgar.ui.fragment

import android.os.Bundle
import android.text.Editable
import android.text.Spannable
import android.text.SpannableString
import android.text.TextWatcher
import android.text.style.ImageSpan
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import callback.HomeErrorCallback
import com.lorrotor.homgar.HomgarApp
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.ServiceGenerator
import com.lorrotor.homgar.api.http.configuration
import com.lorrotor.homgar.base.BaseFragment
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.Home
import com.lorrotor.homgar.bean.Timezone
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.service.HeartbeatService
import common.ToastHolder
import contract.CreateHomeView
import repository.CountryRepository
import app.ui.onClick
import helper.DialogUtils
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import okhttp3.MediaType
import okhttp3.RequestBody
import presenter.CreateHomePresenter
import presenter.HomeSuccessCallback
import mvp.PresenterErrorCallback
import presenter.PresenterSuccessCallback
import app.text.TextManager
import app.text.Logger
import util.Preference
import util.ServiceUtils
import util.StringPool
import app.device3.TimeUtils
import java.util.TimeZone

/**
 * 创建家庭页面Fragment
 */
class CreateHomeFragment : BaseMvpFragment<CreateHomePresenter>(), CreateHomeView {
    /**
     * Set from the device timezone in initViews, then replaced by dealMsg. While null, confirm
     * shows the timezone toast instead of sending a request.
     */
    private var selectedTimezone: Timezone? = null
    private lateinit var hintView: TextView
    private lateinit var penIcon: ImageView
    private lateinit var nameInput: EditText
    private lateinit var confirmButton: Button
    private lateinit var titleView: TextView
    private lateinit var backButton: ImageButton
    /**
     * Also decides what onHomeCreated does: open MainFragment with this as the only home, or go
     * back to the caller with the new home added.
     */
    private var showBackButton: Boolean = false
    private lateinit var timezoneLayout: RelativeLayout
    private lateinit var timezoneLabel: TextView
    private lateinit var timezoneNameView: TextView

    override fun getLayoutId(): Int = R.layout.fragment_create_home

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // requireArguments throws IllegalStateException when no arguments bundle was set, so the
        // flag keeps its default of false.
        try {
            this.showBackButton = requireArguments().getBoolean("show_back_button")
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        }
    }

    override fun initViews() {
        // The presenter is created here so the click handlers always find one; onResume reattaches
        // this view to it.
        mPresenter = CreateHomePresenter()
        mPresenter.view = this
        hintView = requireView().findViewById(R.id.tvHint)
        penIcon = requireView().findViewById(R.id.ivPen)
        nameInput = requireView().findViewById(R.id.etName)
        confirmButton = requireView().findViewById(R.id.btnConfirm)
        titleView = requireView().findViewById(R.id.tvTitle)
        backButton = requireView().findViewById(R.id.btnBack)
        timezoneLayout = requireView().findViewById(R.id.rlTZ)
        timezoneLabel = requireView().findViewById(R.id.tvTZ)
        timezoneNameView = requireView().findViewById(R.id.tvTimezoneName)

        // The four characters of "logo" are replaced by the pen drawable over range 0..4, so the
        // icon sits between the two hint texts. setBounds gives the span its size.
        val logoSpan = SpannableString("logo")
        val img = mContext.resources.getDrawable(R.mipmap.img_pen_small)
        img.setBounds(0, 0, img.getIntrinsicWidth(), img.getIntrinsicHeight())
        logoSpan.setSpan(ImageSpan(img), 0, 4, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        hintView.append(TextManager.TextLookup.getText(StringPool.CREATE_HOME_HINT_1))
        hintView.append(logoSpan)
        hintView.append(TextManager.TextLookup.getText(StringPool.CREATE_HOME_HINT_2))

        timezoneLabel.text = TextManager.TextLookup.getText(StringPool.HOME_SETTINGS_TIMEZONE)
        timezoneNameView.hint = TextManager.TextLookup.getText(StringPool.CREATE_HOME_TIMEZONE_HINT)

        titleView.text = TextManager.TextLookup.getText(StringPool.CREATE_HOME_TITLE)
        nameInput.hint = TextManager.TextLookup.getText(StringPool.CREATE_HOME_EDIT_HINT)
        confirmButton.text = TextManager.TextLookup.getText(StringPool.BUTTON_CONFIRM_TEXT)

        if (this.showBackButton) {
            backButton.visibility = View.VISIBLE
        } else {
            backButton.visibility = View.GONE
        }
        nameInput.setText(TextManager.TextLookup.getText(StringPool.CREATE_HOME_DEFAULT_HOME_NAME))
        nameInput.setSelection(nameInput.text.length)

        // If no repository entry matches the device zone id, selectedTimezone stays null and the
        // timezone field shows empty.
        val id = TimeZone.getDefault().id
        this.selectedTimezone = CountryRepository.findTimezone(id)
        updateTimezoneName()
    }

    override fun initListeners() {
        backButton.onClick {
            popBackStack()
        }
        penIcon.onClick {
            BaseFragment.showKeyboard(nameInput)
            nameInput.setSelection(nameInput.text.length)
        }
        confirmButton.onClick {
            // A name of only spaces trims to empty and gets the too-short toast, even though the
            // button is enabled.
            val trim = nameInput.text.toString().trim()
            if (!trim.isNullOrEmpty()) {
                val timezone = this.selectedTimezone
                if (timezone != null) {
                    val presenter = mPresenter
                    presenter.view?.showLoading()

                    val createHome =
                        ServiceGenerator.createHomgarService(Business.mToken)
                    // rawOffset is in milliseconds and leaves out DST, so dividing by 60000 gives
                    // minutes; for example, UTC+8 gives 28,800,000 / 60000 = 480.
                    val j = TimeZone.getTimeZone(timezone.zone_name).rawOffset / 60000
                    val zoneId = timezone.zone_id
                    val dstTime = timezone.dst_time
                    val roomName1 = TextManager.TextLookup.getText(StringPool.ROOM_MANAGEMENT_DEFAULT_ROOM_NAME)
                    val roomName2 = TextManager.TextLookup.getText(StringPool.ROOM_MANAGEMENT_DEFAULT_GARDEN_NAME)

                    val params = DialogUtils.buildParams(
                        "homeName",
                        trim
                    )
                        .put("isoCode", Business.country.domainAbbreviation)
                        .put("tzName", zoneId)
                        .put("tzMin", j)
                        .put("dstTime", dstTime)
                        .put("roomName1", roomName1)
                        .put("roomName2", roomName2)
                    val requestBody = RequestBody.create(
                        MediaType.parse("application/json; charset=utf-8"),
                        params.toString()
                    )
                    // The subscription is bound to the view lifecycle. Both callbacks get the
                    // presenter and the same code 5.
                    disposable = createHome.createHome(requestBody)
                        .configuration().`as`(presenter.view!!.lifecycle())
                        .subscribe(
                            PresenterSuccessCallback(
                                presenter,
                                5
                            ), PresenterErrorCallback(presenter, 5)
                        )
                    // This ends the click once the request is sent, so the timezone toast below
                    // runs only for a non-empty name with no timezone.
                    return@onClick
                }
            } else {
                val toolTip = TextManager.TextLookup.getText(StringPool.CREATE_HOME_TOO_SHORT_NAME_HINT)
                // The toast shows only when mLang is above 0 and the text is non-empty. Any
                // earlier toast in ToastHolder is cancelled first so toasts do not pile up.
                if (HomgarApp.instance.mLang > 0 && toolTip.isNotEmpty()) {
                    ToastHolder.toast?.cancel()
                    ToastHolder.toast =
                        Toast.makeText(HomgarApp.getContext(), toolTip, Toast.LENGTH_SHORT)
                    ToastHolder.toast?.setGravity(Gravity.CENTER, 0, 0)
                    ToastHolder.toast?.show()
                }
                return@onClick
            }
            // Reached only when the name is non-empty and selectedTimezone is null.
            val toolTip = TextManager.TextLookup.getText(StringPool.CREATE_HOME_TIMEZONE_HINT)
            if (HomgarApp.instance.mLang > 0 && toolTip.isNotEmpty()) {
                ToastHolder.toast?.cancel()
                ToastHolder.toast = Toast.makeText(HomgarApp.getContext(), toolTip, Toast.LENGTH_SHORT)
                ToastHolder.toast?.setGravity(Gravity.CENTER, 0, 0)
                ToastHolder.toast?.show()
            }
        }
        nameInput.addTextChangedListener(object : TextWatcher {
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

            override fun afterTextChanged(s: Editable) {
                // Only an empty field disables the button; spaces still enable it and are caught
                // by the trim check on confirm.
                confirmButton.isEnabled = s.isNotEmpty()
            }
        })
        // The current zone name goes to TimezoneFragment, and the choice returns as a
        // CREATE_HOME_TIMEZONE message to dealMsg.
        timezoneLayout.onClick {
            val bundle = Bundle()
            bundle.putBoolean("from_create_home", true)
            bundle.putString("timezone", selectedTimezone?.zone_name)
            startFragment(TimezoneFragment().apply { arguments = bundle })
        }
    }

    override fun clearViewCache() {}

    override fun onResume() {
        super.onResume()
        mPresenter.view = this

    }

    /**
     * Looks up the device zone again. If it matches and a view is attached, loading is dismissed
     * and the home goes to onHomeCreated. Otherwise an exception report naming the unmatched id is
     * sent, with code 1 and the home passed to both callbacks.
     */
    override fun onCreateHome(home: Home) {
        val presenter = mPresenter
        //重新检查一遍时区
        val id = TimeZone.getDefault().id
        val timezone = CountryRepository.findTimezone(id)
        if (timezone != null) {
            presenter.view?.dismissLoading()
            val createHomeView = presenter.view
            if (createHomeView != null) {
                createHomeView.onHomeCreated(home)
                return
            }
        }
        val client_ = ServiceGenerator.createHomgarService(
            Business.mToken
        )
        val params_ = DialogUtils.buildParams(
            "appCode",
            "1"
        )
            .put("desc", "用户手机时区与平台时区数据无法成功匹配,异常时区:${id}")
            .put("type", 1)
        val requestBody = RequestBody.create(
            MediaType.parse("application/json; charset=utf-8"),
            params_.toString()
        )
        client_.reportException(requestBody)
            .configuration().`as`(presenter.view!!.lifecycle())
            .subscribe(
                HomeSuccessCallback(
                    1,
                    presenter,
                    home
                ), HomeErrorCallback(1, presenter, home)
            )
    }

    override fun onHomeCreated(home: Home) {
        // Saved before either branch, so both paths persist the home.
        CountryRepository.saveHome(home)
        // With no back button, the new home becomes the only entry in Business.homeList and the
        // current home.
        if (!this.showBackButton) {
            Business.mHome = home
            Business.homeList.clear()
            Business.homeList.add(home)
            // This is a delegated property, so the assignment below writes the hid, or an empty
            // string, to a preference keyed by share target and UID.
            var currentHomeId: String by Preference("${Business.SHARE_TARGET}-current_home_${Business.UID}", "")
            currentHomeId = Business.mHome?.hid ?: ""
            Business.createOnlyHome = true
            // The heartbeat service is started only when it is not already running, so it is not
            // started twice.
            if (!ServiceUtils.isServiceRunning(requireActivity().baseContext, HeartbeatService::class.java.name)) {
                ServiceUtils.startService(requireActivity().baseContext)
                Logger.logError(TAG, "startHeartBeat")
            }
            startFragmentAndDestroyCurrent(MainFragment())
            return
        }
        // Opened with a back button, the screen returns to the caller and tells
        // HomeManagementFragment through a single-target event carrying the home.
        popBackStack()
        Business.homeList.add(home)
        EventBus.getDefault().post(
            EventMsg().apply {
                this.mode = "single"
                this.target =
                    HomeManagementFragment::class.simpleName
                this.action = Action.CREATE_HOME_SUC
                this.data1 = home
            }
        )

    }

    /**
     * Only handles single-mode messages addressed to TAG. The as? cast gives null for non-Timezone
     * data, which updateTimezoneName then shows as an empty name.
     */
    @Subscribe
    fun dealMsg(msg: EventMsg) {
        if (msg.target == TAG && msg.mode == "single") {
            when (msg.action) {
                Action.CREATE_HOME_TIMEZONE -> {
                    selectedTimezone = msg.data1 as? Timezone
                    updateTimezoneName()
                }
                else -> {}
            }
        }
    }

    fun updateTimezoneName() {
        // The chosen zone name is looked up again in CountryRepository; a null selection or no
        // match shows empty text.
        val timezone =
            CountryRepository.findTimezone(this.selectedTimezone?.zone_name ?: "")
                ?: return timezoneNameView.setText("")
        val dstTime = timezone.dst_time
        var isDst = false
        if (!dstTime.isNullOrEmpty()) {
            // The value is split once at the first comma. The part after it must hold at least ten
            // comma-separated hex fields, or the method returns and keeps the old text.
            val list = dstTime.split(",", ignoreCase = false, limit = 2)
            if (list.size != 2) {
                return
            }
            val summer = list[1]
            val dst_seconds =
                summer.split(",")
            if (dst_seconds.size < 10) {
                return
            }
            // five start/end pairs of 10-minute units
            for (i in 0 until 5) {
                val currentTime = System.currentTimeMillis() / 1000
                // For example, the hex field "1A" is 26 × 600 = 15,600 seconds after the base. If
                // the current time falls in [start, end) for any pair, the zone counts as in DST.
                val startTime =
                    dst_seconds[i * 2].toInt(16) * 600 + 1577836800L//2020-01-01 00:00:00
                val endTime =
                    dst_seconds[i * 2 + 1].toInt(16) * 600 + 1577836800L

                if (startTime <= currentTime && currentTime < endTime) {
                    isDst = true
                    break
                }
            }
        }
        // TimeZone.getTimeZone returns GMT for ids it does not know, so those zones show their raw
        // name instead of a formatted one.
        if (TimeZone.getTimeZone(timezone.zone_name).id == "GMT") {
            timezoneNameView.text = timezone.zone_name
        } else {
            val formatTimezone = TimeUtils.formatTimezone(timezone.zone_name, isDst)
            this.timezoneNameView.text = formatTimezone
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // clearViewCache is empty here, so this adds nothing beyond the base teardown.
        clearViewCache()
    }

    companion object
}
