/*
 * Lets the user name a new home and pick its timezone, then asks HomeCreatePresenter to create it
 * and reacts to the result. initView binds the views, fills in the texts from TextManager and
 * preselects the stored timezone that matches the device default. initData then attaches the click
 * and text listeners. The chosen timezone is kept in the timezone field, which can be replaced by
 * a CREATE_HOME_TIMEZONE message addressed to this fragment, and updateTimezoneName renders it.
 * The show_back_button argument decides whether the back button is visible. It also decides
 * whether a created home becomes the single current home or is handed to HomeManagementFragment.
 */
package com.lorrotor.homgar.smartPlus.ui.fragment

import android.os.Bundle
import android.text.Editable
import android.text.Spannable
import android.text.SpannableString
import android.text.TextWatcher
import android.text.style.ImageSpan
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import app.data.store.LocalDataStore
import app.device.HomeCreatePresenter
import app.device.mvp.HomeCreateCallback
import app.text.PreferenceDelegate
import app.text.ServiceStarter
import app.text.Logger
import text.StringKey
import app.text.TextManager
import app.ui.adapter.dispatchResult
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseFragment
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.Home
import com.lorrotor.homgar.bean.Timezone
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.ui.fragment.MainFragment
import com.lorrotor.homgar.ui.fragment.home.HomeManagementFragment
import com.lorrotor.homgar.ui.fragment.home.TimezoneFragment
import events.MessageBus
import org.greenrobot.eventbus.Subscribe
import org.json.JSONException
import listener.click
import java.util.Locale
import java.util.TimeZone

class SpCreateHomeFragment : BaseMvpFragment<HomeCreatePresenter>(), HomeCreateCallback {
    lateinit var hintView: TextView
    lateinit var penIcon: ImageView
    lateinit var nameInput: EditText
    lateinit var confirmButton: Button
    lateinit var titleView: TextView
    lateinit var backButton: ImageButton
    lateinit var timezoneLayout: RelativeLayout
    lateinit var timezoneLabel: TextView
    lateinit var timezoneNameView: TextView

    /**
     * Read from the arguments in onCreate. It stays false when no arguments were supplied, because
     * requireArguments then throws IllegalStateException and the catch keeps the default.
     */
    var showBackButton: Boolean = false
    /**
     * Stays null until initView looks up the device zone, and confirm will not create a home while
     * it is null.
     */
    var timezone: Timezone? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        try {
            showBackButton = requireArguments().getBoolean("show_back_button")
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        }
    }

    override fun onResume() {
        super.onResume()
        // Re-attaches this fragment as the presenter's view on every resume, since initView sets
        // it only once, when the presenter is created.
        presenter.view = this
    }

    /**
     * Reads the lateinit views, so it must run after initView has bound them; otherwise the first
     * access throws UninitializedPropertyAccessException.
     */
    override fun initData() {
        backButton.click {
            popBackStack()
        }
        penIcon.click {
            BaseFragment.showKeyboard(nameInput)
            // Moves the cursor to the end of the current name so that typing appends to it.
            nameInput.setSelection(nameInput.text.length)
        }

        confirmButton.click {
            val name = nameInput.text.toString()
            timezone?.let {
                // Keeps the disposable returned by the presenter in the inherited disposable
                // field.
                disposable = presenter.createHome(name, it)
            } ?: run {
                // With no timezone chosen, no request is sent and the user only sees the timezone
                // hint.
                TextManager.dispatchResult(StringKey.CREATE_HOME_TIMEZONE_HINT)
            }
        }

        nameInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable) {
                // Disables confirm while the name is empty, for example after all the text is
                // deleted. A name made only of spaces still enables it.
                confirmButton.isEnabled = s.isNotEmpty()
            }
        })

        timezoneLayout.click {
            startFragment(TimezoneFragment().apply {
                arguments = Bundle().apply {
                    // Marks that the picker was opened from this screen and passes the current
                    // zone id, which is null when no timezone is chosen.
                    putBoolean("from_create_home", true)
                    putString("timezone", timezone?.zone)
                }
            })
        }
    }

    override fun initView() {
        // The presenter is created here, so nothing may use it before initView runs.
        presenter = HomeCreatePresenter()
        presenter.view = this
        hintView = requireView().findViewById(R.id.tvHint)
        penIcon = requireView().findViewById(R.id.ivPen)
        nameInput = requireView().findViewById(R.id.etName)
        confirmButton = requireView().findViewById(R.id.btnConfirm)
        titleView = requireView().findViewById(R.id.tvTitle)
        backButton = requireView().findViewById(R.id.btnBack)
        timezoneLayout = requireView().findViewById(R.id.rlTZ)
        timezoneLabel = requireView().findViewById(R.id.tvTZ)
        timezoneNameView = requireView().findViewById(R.id.tvTimezoneName)

        // Pen icon shown inline inside the hint text
        val spanStr = SpannableString("logo")
        val d = getHostContext().resources.getDrawable(R.mipmap.img_pen_small)
        // Bounds must be set before the drawable is wrapped in an ImageSpan; with zero bounds the
        // span would draw nothing.
        d.setBounds(0, 0, d.intrinsicWidth, d.intrinsicHeight)
        val span = ImageSpan(d)
        // Covers all four characters of the "logo" placeholder with the pen image, so the hint
        // reads as text, then icon, then text.
        spanStr.setSpan(span, 0, 4, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        hintView.append(TextManager.getText(StringKey.CREATE_HOME_HINT_1))
        hintView.append(spanStr)
        hintView.append(TextManager.getText(StringKey.CREATE_HOME_HINT_2))

        timezoneLabel.text = TextManager.getText(StringKey.HOME_SETTINGS_TIMEZONE)
        titleView.text = TextManager.getText(StringKey.HOME_MANAGEMENT_TITLE)

        nameInput.hint = TextManager.getText(StringKey.CREATE_HOME_EDIT_HINT)
        confirmButton.text = TextManager.getText(StringKey.BUTTON_CONFIRM_TEXT)
        timezoneNameView.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}

            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}

            override fun afterTextChanged(editable: Editable) {
                if (editable.isNotEmpty()) {
                    timezoneNameView.hint = ""
                } else {
                    timezoneNameView.hint = TextManager.getText(StringKey.CREATE_HOME_TIMEZONE_HINT)
                }
            }
        })
        if (showBackButton) {
            backButton.visibility = View.VISIBLE
        } else {
            backButton.visibility = View.GONE
        }
        nameInput.setText(TextManager.getText(StringKey.CREATE_HOME_DEFAULT_HOME_NAME))
        nameInput.setSelection(nameInput.text.length)
        val tz = TimeZone.getDefault().id
        // Looks up the stored entry for the device zone id. A null result leaves the user to pick
        // a timezone before confirming.
        timezone = LocalDataStore.getTimezone(tz)
        updateTimezoneName()
    }

    @Subscribe
    fun dealMsg(msg: EventMsg) {
        // Ignores messages aimed at other fragments or not sent in "single" mode.
        if (msg.target != TAG || msg.mode != "single") return
        when (msg.action) {
            Action.CREATE_HOME_TIMEZONE -> {
                // If data1 is not a Timezone, the selection is cleared to null instead of
                // throwing.
                timezone = msg.data1 as? Timezone
                updateTimezoneName()
            }
            else -> {}
        }
    }

    /**
     * Shows the localized long name of the selected timezone in timezoneNameView. It looks the
     * zone up again in LocalDataStore and blanks the view when no entry is found. If the current
     * home settings carry no zoneDst, the standard-time name is used. Otherwise the daylight or
     * standard name is chosen from the windows listed in zoneDst. Ids that Java resolves to "GMT",
     * which includes ids it does not recognise, show the raw zone id instead.
     */
    fun updateTimezoneName() {
        val tz = timezone?.zone ?: ""
        val timezone = LocalDataStore.getTimezone(tz) ?: run {
            timezoneNameView.text = ""
            return
        }
        val zoneDst = Business.mSettingHome?.zoneDst
        if (zoneDst.isNullOrEmpty()) {
            if (TimeZone.getTimeZone(timezone.zone).id == "GMT") {
                timezoneNameView.text = timezone.zone
            } else {
                val tzNameExt = TimeZone.getTimeZone(timezone.zone)
                    .getDisplayName(
                        false,
                        TimeZone.LONG,
                        Locale.forLanguageTag(Business.language)
                    )
                timezoneNameView.text = tzNameExt
            }
        } else {
            // Splits only at the first comma: everything after it is the comma-separated window
            // list. With no comma, nothing is updated.
            val str = zoneDst.split(",", limit = 2)
            if (str.size == 2) {
                val list = str[1].split(",")
                // Fewer than 10 entries returns early and leaves whatever name was shown before.
                // The loop below reads the five start/end windows, list[0] through list[9].
                if (list.size < 10) {
                    return
                }
                // Entries are hex counts of 10-minute steps since 2020-01-01 UTC
                var isDST = false
                var i = 0
                while (i < 10) {
                    val nowTime = System.currentTimeMillis() / 1000
                    // For example, entry "90" is 144 steps, so startAt is 144 * 600 = 86400
                    // seconds past the base. The pairs are (list[0], list[1]) through (list[8],
                    // list[9]), and any later entries are ignored. An entry that is not hex throws
                    // NumberFormatException.
                    val startAt = list[i].toInt(16) * 600 + 1577836800L
                    i++
                    val endAt = list[i].toInt(16) * 600 + 1577836800L
                    i++
                    if (nowTime in startAt until endAt) {
                        isDST = true
                        break
                    }
                }
                if (TimeZone.getTimeZone(timezone.zone).id == "GMT") {
                    timezoneNameView.text = timezone.zone
                } else {
                    val tzNameExt = TimeZone.getTimeZone(timezone.zone)
                        .getDisplayName(
                            isDST,
                            TimeZone.LONG,
                            Locale.forLanguageTag(Business.language)
                        )
                    timezoneNameView.text = tzNameExt
                }
            }
        }
    }

    override fun getLayoutId2(): Int {
        return R.layout.fragment_sp_create_home
    }

    /**
     * Saves the home locally, then branches on showBackButton. On the first-home path it becomes
     * Business.mHome and the whole homeList, and the heartbeat starts. When opened from home
     * management, the home is appended to the list and that screen is notified.
     */
    override fun onHomeCreated(home: Home) {
        LocalDataStore.saveHome(home)
        if (!showBackButton) {
            Business.mHome = home
            Business.homeList.clear()
            Business.homeList.add(home)
            // The preference key joins SHARE_TARGET and Business.UID, so the current home id is
            // stored per user. Assigning s writes through the delegate.
            var s by PreferenceDelegate(Business.SHARE_TARGET + "-current_home_" + Business.UID, "")
            s = Business.mHome?.hid ?: ""
            Business.createOnlyHome = true
            val baseContext = requireActivity().baseContext
            ServiceStarter.startHeartBeat(baseContext)
            Logger.logError(TAG, "startHeartBeat")
            // Replaces this fragment with MainFragment rather than stacking on top of it.
            startFragmentAndDestroyCurrent(MainFragment())
        } else {
            // Pops this screen and appends the home to the shared list. It then posts
            // CREATE_HOME_SUC to the fragment whose simple class name is HomeManagementFragment.
            popBackStack()
            Business.homeList.add(home)
            val eventMsg = EventMsg()
            eventMsg.mode = "single"
            eventMsg.target = HomeManagementFragment::class.simpleName
            eventMsg.action = Action.CREATE_HOME_SUC
            eventMsg.setData1(home)
            MessageBus.getDefault().post(eventMsg)
        }
    }

    @Throws(JSONException::class)
    override fun onHomeSaved(home: Home) {
        // Only forwards the saved home to the presenter; any JSONException from that call
        // propagates to the caller.
        presenter.reportTimezoneMismatch(home)
    }
}
