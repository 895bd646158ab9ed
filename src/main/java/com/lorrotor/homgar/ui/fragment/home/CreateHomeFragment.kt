/*
 * Lets the user name a new home and pick its time zone, then creates it through
 * HomeCreatePresenter and acts on the result. initViews binds the views, fills in the texts, and
 * seeds the name and the device's time zone. setListeners wires the pen, back, time zone row and
 * confirm button. The time zone can later change through an EventBus message handled by dealMsg,
 * and refreshTimezoneName turns the current zone into a display name, using DST windows from the
 * settings home when present. showBackButton, read in onCreate, decides whether a created home
 * leads to MainFragment or back to HomeManagementFragment.
 */
package com.lorrotor.homgar.ui.fragment.home

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.Editable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextWatcher
import android.text.style.ImageSpan
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseFragment
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.Home
import com.lorrotor.homgar.bean.Timezone
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.ui.fragment.MainFragment

import app.device.HomeCreatePresenter
import app.device.mvp.HomeCreateCallback
import app.data.store.LocalDataStore
import app.text.Logger
import app.text.PreferenceDelegate
import app.text.ServiceStarter
import text.StringKey
import app.text.TextManager
import app.ui.adapter.dispatchResult
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.json.JSONException
import listener.bindClick

import java.util.Locale
import java.util.TimeZone

/**
 * 创建Home fragment
 */
class CreateHomeFragment : BaseMvpFragment<HomeCreatePresenter>(), HomeCreateCallback {
    companion object

    /**
     * False unless the arguments say otherwise; it picks both the back button's visibility and the
     * branch taken in onHomeCreated.
     */
    private var showBackButton = false
    private lateinit var hintText: TextView
    private lateinit var penIcon: ImageView
    private lateinit var nameInput: EditText
    private lateinit var confirmButton: Button
    private lateinit var titleText: TextView
    private lateinit var subTitleText: TextView
    private lateinit var backButton: ImageButton
    private lateinit var timezoneLayout: RelativeLayout
    private lateinit var timezoneLabel: TextView
    private lateinit var timezoneNameText: TextView
    /**
     * Zone sent to the presenter on confirm; when null, confirm only shows the time zone hint
     * message.
     */
    private var timezone: Timezone? = null

    /**
     * Writes the zone's long display name, or an empty string when LocalDataStore has no entry for
     * it, which makes the watcher in initViews show the hint.
     */
    private fun refreshTimezoneName() {
        val tz = LocalDataStore.getTimezone(timezone?.zone ?: "")
        if (tz == null) {
            timezoneNameText.text = ""
        } else {
            val zoneDst = Business.mSettingHome?.zoneDst
            if (zoneDst.isNullOrEmpty()) {
                // TimeZone.getTimeZone falls back to GMT for an ID it does not know, so an
                // unrecognised zone shows its raw ID instead of a localized name.
                if (TimeZone.getTimeZone(tz.zone).id == "GMT") {
                    timezoneNameText.text = tz.zone
                } else {
                    timezoneNameText.text =
                        TimeZone.getTimeZone(tz.zone)
                            .getDisplayName(false, TimeZone.LONG, Locale.forLanguageTag(Business.language))
                }
            } else {
                // The limit of 2 keeps everything after the first comma together, so "X,a,b,..."
                // gives ["X", "a,b,..."] and only the second part holds the hex window values.
                val zoneDstSplit = zoneDst.split(",", limit = 2)
                if (zoneDstSplit.size == 2) {
                    val zoneDstTimeArrayD: List<String> = zoneDstSplit[1].split(",")
                    // With fewer than ten values the method returns early and the name text keeps
                    // whatever it showed before.
                    if (zoneDstTimeArrayD.size < 10) {
                        return
                    }
                    var isDst = false
                    var i = 0
                    // The loop checks the five windows (0,1), (2,3) up to (8,9).
                    while (i < 10) {
                        val current = System.currentTimeMillis() / 1000
                        // Each value is hex, scaled by 600 and offset by a fixed base, giving
                        // epoch seconds; for example "1A" is 26, so 26 * 600 + 1577836800 =
                        // 1577852400. A value that is not hex makes toInt throw.
                        val beginTime = zoneDstTimeArrayD[i].toInt(16) * 600 + 1577836800L
                        i++
                        val endTime = zoneDstTimeArrayD[i].toInt(16) * 600 + 1577836800L
                        i++
                        if (current >= beginTime && current < endTime) {
                            // Setting i to 10 ends the loop on the first matching window.
                            i = 10
                            isDst = true
                        }
                    }
                    // The same GMT fallback as above, but the name is the daylight or standard
                    // variant depending on whether now lies inside one of the windows.
                    if (TimeZone.getTimeZone(tz.zone).id == "GMT") {
                        timezoneNameText.text = tz.zone
                    } else {
                        timezoneNameText.text = TimeZone.getTimeZone(tz.zone).getDisplayName(
                            isDst,
                            TimeZone.LONG,
                            Locale.forLanguageTag(Business.language)
                        )
                    }
                }
            }
        }
    }

    @Subscribe
    fun dealMsg(msg: EventMsg) {
        if (msg.target != TAG || msg.mode != "single") {
            return
        }
        when (msg.action) {
            Action.CREATE_HOME_TIMEZONE -> {
                // A payload that is not a Timezone sets the zone to null, and the name text is
                // cleared.
                timezone = msg.data1 as? Timezone
                refreshTimezoneName()
            }
            else -> {}
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            // requireArguments throws IllegalStateException when no arguments were set; the catch
            // leaves showBackButton false, and a missing key also reads as false.
            showBackButton = requireArguments().getBoolean("show_back_button")
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        }
    }

    override fun onResume() {
        super.onResume()
        // Binds this fragment to the presenter again on every resume, not only in initViews.
        presenter.view = this
    }

    @Throws(JSONException::class)
    override fun onHomeSaved(home: Home) {
        // Hands the saved home to the presenter to check its time zone.
        presenter.reportTimezoneMismatch(home)
    }

    //创建家庭
    override fun onHomeCreated(home: Home) {
        LocalDataStore.saveHome(home)
        // Without a back button this becomes the only home: the list is replaced, the current home
        // ID is stored, the heartbeat service starts and MainFragment replaces this screen.
        if (!showBackButton) { // 没有返回键，创建家庭后跳转到主页
            Business.mHome = home
            Business.homeList.clear()
            Business.homeList.add(home)
            // The preference key joins SHARE_TARGET, "-current_home_" and the user ID, and
            // assigning the delegated local on the next line writes through to that preference.
            var currentHomeId by PreferenceDelegate(Business.SHARE_TARGET + "-current_home_" + Business.UID, "")
            currentHomeId = Business.mHome?.hid ?: ""
            Business.createOnlyHome = true
            ServiceStarter.startHeartBeat(requireActivity().baseContext)
            Logger.logError(TAG, "startHeartBeat")
            startFragmentAndDestroyCurrent(MainFragment())
        } else { //通知 HomeManagementFragment 家庭创建成功
            // With a back button, this screen closes, the home is appended to the shared list, and
            // HomeManagementFragment is told through a CREATE_HOME_SUC event that carries the
            // home.
            popBackStack()
            Business.homeList.add(home)
            val msg = EventMsg()
            msg.mode = "single"
            msg.target = HomeManagementFragment::class.simpleName
            msg.action = Action.CREATE_HOME_SUC
            msg.data1 = home
            EventBus.getDefault().post(msg)
        }
    }

    override fun getLayoutId() = R.layout.fragment_create_home

    override fun initViews() {
        // The presenter is created here, so presenter-dependent code must run after initViews.
        presenter = HomeCreatePresenter()
        presenter.view = this
        hintText = requireView().findViewById(R.id.tvHint)
        penIcon = requireView().findViewById(R.id.ivPen)
        nameInput = requireView().findViewById(R.id.etName)
        confirmButton = requireView().findViewById(R.id.btnConfirm)
        titleText = requireView().findViewById(R.id.tvTitle)
        subTitleText = requireView().findViewById(R.id.tvSubTitle)
        backButton = requireView().findViewById(R.id.btnBack)
        timezoneLayout = requireView().findViewById(R.id.rlTZ)
        timezoneLabel = requireView().findViewById(R.id.tvTZ)
        timezoneNameText = requireView().findViewById(R.id.tvTimezoneName)

        // The four placeholder characters are all covered by the ImageSpan below, so the pen icon
        // shows between the two hint strings instead of the word.
        val span = SpannableString("logo")

        val drawable: Drawable =
            appContext.resources.getDrawable(R.mipmap.img_pen_small)

        // ImageSpan draws nothing sensible without bounds, so the drawable gets its intrinsic
        // size.
        drawable.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)

        val imageSpan = ImageSpan(drawable)
        span.setSpan(imageSpan, 0, 4, Spanned.SPAN_INCLUSIVE_EXCLUSIVE) //   前闭后开

        hintText.text = ""
        hintText.append(TextManager.getText(StringKey.CREATE_HOME_HINT_1))
        hintText.append(span)
        hintText.append(TextManager.getText(StringKey.CREATE_HOME_HINT_2))
        timezoneLabel.text = TextManager.getText(StringKey.HOME_SETTINGS_TIMEZONE)
        titleText.text = TextManager.getText(StringKey.HOME_MANAGEMENT_TITLE)
        subTitleText.text = TextManager.getText(StringKey.HOME_MANAGEMENT_TITLE)
        nameInput.hint = TextManager.getText(StringKey.CREATE_HOME_EDIT_HINT)
        confirmButton.text = TextManager.getText(StringKey.BUTTON_CONFIRM_TEXT)
        // Shows the time zone hint only while the name text is empty; it is added before
        // refreshTimezoneName runs below so that the first fill already updates the hint.
        timezoneNameText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                if (s.isNotEmpty()) {

                    timezoneNameText.hint = ""
                } else {
                    timezoneNameText.hint = TextManager.getText(StringKey.CREATE_HOME_TIMEZONE_HINT)
                }
            }
        })

        backButton.visibility = if (showBackButton) View.VISIBLE else View.GONE
        // 设置默认值
        nameInput.setText(TextManager.getText(StringKey.CREATE_HOME_DEFAULT_HOME_NAME))
        // Puts the cursor after the default name so typing appends to it.
        nameInput.setSelection(nameInput.text.length)
        val zoneId = TimeZone.getDefault().id
        // Seeds the zone from the device's default zone ID, which may not be in LocalDataStore and
        // then leaves timezone null.
        timezone = LocalDataStore.getTimezone(zoneId)
        refreshTimezoneName()
    }

    override fun setListeners() {
        // 返回按钮监听事件
        backButton.bindClick {
            popBackStack()
        }
        // 编辑图标弹出键盘
        penIcon.bindClick {
            // Opens the keyboard on the name field and again moves the cursor to the end.
            BaseFragment.showKeyboard(nameInput)
            nameInput.setSelection(nameInput.text.length)
        }
        // 创建新Home
        confirmButton.bindClick {
            val homeName = nameInput.text.toString()
            timezone?.let {
                // The returned subscription is kept in disposable; results come back through
                // onHomeCreated.
                disposable = presenter.createHome(homeName, it)
            } ?: {
                // The elvis branch runs only when timezone is null, since the let block returns
                // Unit otherwise.
                TextManager.dispatchResult(StringKey.CREATE_HOME_TIMEZONE_HINT)
            }()
        }
        //编辑Home 名称监听事件
        nameInput.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                // Whitespace-only names count as blank, so confirm stays disabled for them.
                confirmButton.isEnabled = s.isNotBlank()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        timezoneLayout.bindClick {
            val args = Bundle()
            args.putBoolean("from_create_home", true)
            // Passes the current zone ID, which is null when none is set, with a flag telling
            // TimezoneFragment it was opened from home creation.
            args.putString("timezone", timezone?.zone)
            val fragment = TimezoneFragment()
            fragment.arguments = args
            startFragment(fragment)
        }
    }
}
