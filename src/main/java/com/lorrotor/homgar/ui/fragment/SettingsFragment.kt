/*
 * Shows the settings screen and lets the user switch alarm notifications by app and by email,
 * saving the choice through the LogUploader presenter. initView binds the views, shows one of two
 * notification sections depending on the login country, and sets the checkboxes from
 * Business.mUser. Tapping a checkbox does not toggle it. The tap builds a new notice bitmask from
 * Business.mUser.notice and passes it to presenter.uploadLog. The view callback
 * updateNotificationSwitches then re-reads the user's flags, may warn that system notifications
 * are blocked, and posts a LOG_NOTICE event. onResume refreshes the localized labels and the
 * checkbox artwork on every resume.
 */
package com.lorrotor.homgar.ui.fragment

import android.annotation.SuppressLint
import android.graphics.drawable.StateListDrawable
import android.view.MotionEvent
import android.view.View
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import app.device.LogUploader
import app.device.mvp.LogUploadView
import app.dialog.MiscUtils
import app.dispatch2.EventMsgFactory
import app.home.actions.NotificationSettingsAction
import text.StringKey
import app.text.TextManager
import app.text.VibratorUtils
import app.ui.adapter.setActionAndPost
import app.ui.adapter.ViewUtilsKt.setTextFromResult
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import androidx.core.app.NotificationManagerCompat
import listener.bindClick

/**
 * The presenter and every lateinit view are assigned in initView, and initData, onResume and
 * updateNotificationSwitches all use them, so those must run after initView.
 */
class SettingsFragment : BaseMvpFragment<LogUploader>(), LogUploadView {
    /**
     * The single app-notification switch in the section shown for "CN" logins. It drives bit 0,
     * the same bit as alarmMobileCheckBox.
     */
    private lateinit var noticeCheckBox: CheckBox
    private lateinit var backButton: ImageButton
    private lateinit var languageLayout: RelativeLayout
    private lateinit var titleView: TextView
    private lateinit var languageTitleView: TextView
    private lateinit var notificationTitleView: TextView

    // 主题设置
    private lateinit var themeLayout: RelativeLayout

    /**
     * Visible only when Business.loginIso is exactly "CN". Otherwise alarmEventLayout is shown in
     * its place.
     */
    private lateinit var notificationLayout: RelativeLayout
    private lateinit var themeTitleView: TextView

    //告警事件推送
    private lateinit var alarmEventLayout: LinearLayout
    private lateinit var alarmEventTitleView: TextView
    private lateinit var alarmMobileTitleView: TextView
    private lateinit var alarmMobileCheckBox: CheckBox
    private lateinit var alarmEmailTitleView: TextView
    private lateinit var alarmEmailCheckBox: CheckBox
    /**
     * Kept so onDestroy can dismiss it. It is null until the permission warning has been shown.
     */
    private var hintDialog: HintDialog? = null
    override fun getLayoutId2(): Int {
        return R.layout.fragment_settings
    }

    /**
     * Snapshot of Business.mUser.notice, taken at construction and again on each tap before the
     * upload. updateNotificationSwitches tests bit 0 of this earlier value to tell whether app
     * notifications were off before the change. With no user it is 0.
     */
    private var notice = Business.mUser?.notice ?: 0 //告警通知 bit0 APP 通知  bit1邮件通知

    override fun initView() {
        presenter = LogUploader()
        presenter.view = this
        noticeCheckBox = requireView().findViewById(R.id.cbNotice)
        backButton = requireView().findViewById(R.id.btnBack)
        languageLayout = requireView().findViewById(R.id.rlLanguage)
        titleView = requireView().findViewById(R.id.tvTitle)
        languageTitleView = requireView().findViewById(R.id.tvLanguageTitle)
        notificationTitleView = requireView().findViewById(R.id.tvNotification)
        //主题设置
        themeLayout = requireView().findViewById(R.id.rlTheme)

        notificationLayout = requireView().findViewById(R.id.rlNotification)
        themeTitleView = requireView().findViewById(R.id.tvThemeTitle)
        //告警事件推送
        alarmEventLayout = requireView().findViewById(R.id.rlAlarmEvent)
        alarmEventTitleView = requireView().findViewById(R.id.tvAlarmEvent)
        alarmMobileTitleView = requireView().findViewById(R.id.tvAlarmMobile)
        alarmMobileCheckBox = requireView().findViewById(R.id.cbAlarmMobile)
        alarmEmailTitleView = requireView().findViewById(R.id.tvAlarmEmail)
        alarmEmailCheckBox = requireView().findViewById(R.id.cbAlarmEmail)

        // A missing user leaves every switch unchecked.
        noticeCheckBox.setChecked(Business.mUser?.isMobileNotificationEnable ?: false)
        alarmMobileCheckBox.setChecked(Business.mUser?.isMobileNotificationEnable ?: false)
        alarmEmailCheckBox.setChecked(Business.mUser?.isEmailNotificationEnable ?: false)


        // This is an exact string comparison. Any other value, including null, shows the
        // alarm-event section with separate mobile and email switches.
        if (Business.loginIso == "CN") {
            notificationLayout.visibility = View.VISIBLE
            alarmEventLayout.visibility = View.GONE
        } else {
            notificationLayout.visibility = View.GONE
            alarmEventLayout.visibility = View.VISIBLE
        }
    }

    /**
     * Brings all three checkboxes back in line with Business.mUser. Because the touch handlers
     * never toggle a box themselves, this is the only place a box's checked state changes after
     * initView.
     */
    override fun updateNotificationSwitches() {
        noticeCheckBox.setChecked(Business.mUser?.isMobileNotificationEnable ?: false)
        alarmMobileCheckBox.setChecked(Business.mUser?.isMobileNotificationEnable ?: false)
        alarmEmailCheckBox.setChecked(Business.mUser?.isEmailNotificationEnable ?: false)
        if (Business.mUser?.isMobileNotificationEnable == true) {
            // This branch runs only when the server now reports app notifications on and the
            // snapshot had bit 0 clear, meaning they were just switched on. Example: the snapshot
            // is 2 (email only) and the upload was 3, so 2 and 1 is 0 and the permission check
            // runs.
            if ((notice and 1) == 0) {
                //服务器开关开着，但是本地没权限
                if (!NotificationManagerCompat.from(appContext).areNotificationsEnabled()) {
                    // The warning is built only if the system reports that notifications are
                    // disabled for the app.
                    val builder = HintDialog.DialogBuilder(appContext)
                    MiscUtils.showHintDialog(
                        TextManager,
                        StringKey.ANDROID_NO_NOTIFICATION_PERM, builder
                    )
                    // The confirm button label comes from TextManager, and pressing it runs
                    // NotificationSettingsAction for this fragment.
                    builder.setConfirmListener(
                        TextManager.getText(StringKey.BUTTON_CONFIRM_TEXT),
                        NotificationSettingsAction(this@SettingsFragment)
                    )
                    // The dialog is stored so that onDestroy can dismiss it if it is still open.
                    hintDialog = builder.fitHintGravity(false)
                    hintDialog?.show()
                }
            }
        }
        // The LOG_NOTICE event is posted on every call, whether or not the warning was shown.
        val msg = EventMsgFactory.create("multi")
        msg.setActionAndPost(Action.LOG_NOTICE, msg)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun initData() {
        backButton.bindClick {
            popBackStack()
        }
        // The listener returns true for every event, which consumes the touch. As a result the
        // CheckBox never toggles or fires a click itself; it changes only when
        // updateNotificationSwitches re-reads the server state.
        noticeCheckBox.setOnTouchListener { v, motionEvent ->
            if (motionEvent.action == MotionEvent.ACTION_UP) {
                // The wanted state is the opposite of what the box shows now, read on finger-up
                // only.
                val changeVal: Boolean = !noticeCheckBox.isChecked
                VibratorUtils.vibrate2(appContext)
                // The current value is re-read from the user rather than taken from the field, so
                // the field becomes the "before" snapshot used by updateNotificationSwitches.
                val notice: Int = Business.mUser?.notice ?: 0
                this@SettingsFragment.notice = notice
                if (changeVal) {
                    // Setting bit 0 keeps the email bit. Example: 2 becomes 3.
                    presenter.uploadLog(notice or 1)
                } else {
                    // Clearing bit 0 keeps the email bit. Example: 3 becomes 2.
                    presenter.uploadLog(notice and 1.inv())
                }
            }
            true
        }
        // This handler works the same way as noticeCheckBox's and also drives bit 0.
        alarmMobileCheckBox.setOnTouchListener { v, motionEvent ->
            if (motionEvent.action == MotionEvent.ACTION_UP) {
                val changeVal: Boolean = !alarmMobileCheckBox.isChecked
                VibratorUtils.vibrate2(appContext)
                val notice: Int = Business.mUser?.notice ?: 0
                this@SettingsFragment.notice = notice
                if (changeVal) {
                    presenter.uploadLog(notice or 1)
                } else {
                    presenter.uploadLog(notice and 1.inv())
                }
            }
            true
        }
        alarmEmailCheckBox.setOnTouchListener { v, motionEvent ->
            if (motionEvent.action == MotionEvent.ACTION_UP) {
                val changeVal: Boolean = !alarmEmailCheckBox.isChecked
                VibratorUtils.vibrate2(appContext)
                val notice: Int = Business.mUser?.notice ?: 0
                this@SettingsFragment.notice = notice
                if (changeVal) {
                    // Setting bit 1, the email bit, keeps bit 0. Example: 1 becomes 3.
                    presenter.uploadLog(notice or 2)

                } else {
                    // Clearing bit 1 keeps bit 0. Example: 3 becomes 1.
                    presenter.uploadLog(notice and 2.inv())
                }
            }
            true
        }
        languageLayout.bindClick {
            startFragment(LanguageFragment())
        }
        //主题设置
        themeLayout.bindClick { startFragment(ThemeSettingsFragment()) }
    }

    /**
     * The presenter's view is pointed back at this fragment on every resume. The labels are read
     * from TextManager each time rather than once, so they follow whatever text it returns at that
     * moment.
     */
    override fun onResume() {
        super.onResume()
        presenter.view = this
        setTextFromResult(TextManager, StringKey.SETTINGS_TITLE, titleView)
        notificationTitleView.text = TextManager.getText(StringKey.SETTINGS_NOTIFICATION)
        languageTitleView.text = TextManager.getText(StringKey.SETTINGS_LANGUAGE)
        themeTitleView.text = TextManager.getText(StringKey.SETTINGS_THEME_SETTINGS)
        alarmEventTitleView.text = TextManager.getText(StringKey.SETTINGS_ALARM_EVENT)
        alarmMobileTitleView.text = TextManager.getText(StringKey.SETTINGS_ALARM_EVENT_MOBILE)
        alarmEmailTitleView.text = TextManager.getText(StringKey.SETTINGS_ALARM_EVENT_EMAIL)
        // Each of the four state sets names both the checked and the enabled attribute. A negative
        // attribute means that state must be absent, so every checked/enabled combination maps to
        // exactly one drawable.
        var stateListDrawable = StateListDrawable()
        stateListDrawable.addState(
            arrayOf(
                -android.R.attr.state_checked,
                android.R.attr.state_enabled
            ).toIntArray(),
            appContext.getDrawable(R.drawable.img_plan_check_off)
        ) // 普通状态
        stateListDrawable.addState(
            arrayOf(
                android.R.attr.state_checked,
                android.R.attr.state_enabled
            ).toIntArray(),
            appContext.getDrawable(R.drawable.img_plan_check_on)
        )
        stateListDrawable.addState(
            arrayOf(
                -android.R.attr.state_checked,
                -android.R.attr.state_enabled
            ).toIntArray(),
            appContext.getDrawable(R.drawable.img_plan_check_off_disable)
        )
        stateListDrawable.addState(
            arrayOf(
                android.R.attr.state_checked,
                -android.R.attr.state_enabled
            ).toIntArray(),
            appContext.getDrawable(R.drawable.img_plan_check_on_disable)
        )
        noticeCheckBox.background = stateListDrawable


        // A new StateListDrawable is built for each checkbox because a Drawable tracks the state
        // of the view it draws for. One shared instance would show the same state on all three
        // boxes.
        stateListDrawable = StateListDrawable()
        stateListDrawable.addState(
            arrayOf(
                -android.R.attr.state_checked,
                android.R.attr.state_enabled
            ).toIntArray(),
            appContext.getDrawable(R.drawable.img_plan_check_off)
        ) // 普通状态
        stateListDrawable.addState(
            arrayOf(
                android.R.attr.state_checked,
                android.R.attr.state_enabled
            ).toIntArray(),
            appContext.getDrawable(R.drawable.img_plan_check_on)
        )
        stateListDrawable.addState(
            arrayOf(
                -android.R.attr.state_checked,
                -android.R.attr.state_enabled
            ).toIntArray(),
            appContext.getDrawable(R.drawable.img_plan_check_off_disable)
        )
        stateListDrawable.addState(
            arrayOf(
                android.R.attr.state_checked,
                -android.R.attr.state_enabled
            ).toIntArray(),
            appContext.getDrawable(R.drawable.img_plan_check_on_disable)
        )
        alarmMobileCheckBox.background = stateListDrawable
        stateListDrawable = StateListDrawable()
        stateListDrawable.addState(
            arrayOf(
                -android.R.attr.state_checked,
                android.R.attr.state_enabled
            ).toIntArray(),
            appContext.getDrawable(R.drawable.img_plan_check_off)
        ) // 普通状态
        stateListDrawable.addState(
            arrayOf(
                android.R.attr.state_checked,
                android.R.attr.state_enabled
            ).toIntArray(),
            appContext.getDrawable(R.drawable.img_plan_check_on)
        )
        stateListDrawable.addState(
            arrayOf(
                -android.R.attr.state_checked,
                -android.R.attr.state_enabled
            ).toIntArray(),
            appContext.getDrawable(R.drawable.img_plan_check_off_disable)
        )
        stateListDrawable.addState(
            arrayOf(
                android.R.attr.state_checked,
                -android.R.attr.state_enabled
            ).toIntArray(),
            appContext.getDrawable(R.drawable.img_plan_check_on_disable)
        )
        alarmEmailCheckBox.background = stateListDrawable
    }

    /**
     * Dismisses any permission warning still open and drops the reference.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (hintDialog != null) {
            hintDialog!!.dismiss()
            hintDialog = null
        }
    }

}
