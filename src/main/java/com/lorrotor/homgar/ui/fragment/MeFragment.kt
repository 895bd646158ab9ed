/*
 * Builds the account tab: a header with avatar and nickname, and rows that open account settings,
 * about, home management, FAQ, the support page, smart speakers and settings. initView looks up
 * the views into lateinit fields, and initData wires each row's click to a fragment or activity.
 * onResume reloads the avatar, titles, nickname and the three badge tips from Business each time
 * the page comes back. Between resumes, EventBus messages flip the invite and feedback badges, but
 * only while the fragment is resumed.
 */
package com.lorrotor.homgar.ui.fragment

import android.content.Intent
import android.net.Uri
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import text.StringKey
import app.text.TextManager
import app.ui.adapter.matchesMode
import app.ui.adapter.setTextFromResult
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.glide.checkLoad
import com.lorrotor.homgar.base.BaseFragment
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.ui.activity.WebActivity
import com.lorrotor.homgar.ui.fragment.account.AccountSettingsFragment
import com.lorrotor.homgar.ui.fragment.home.HomeManagementFragment
import com.lorrotor.homgar.ui.widget.TipView
import com.bumptech.glide.Glide
import com.qmuiteam.qmui.arch.QMUIFragmentActivity
import com.bumptech.glide.request.RequestOptions
import org.greenrobot.eventbus.Subscribe
import app.ui.ClickBinder

class MeFragment : BaseFragment() {

    /**
     * Built once when the fragment is constructed, so it keeps the Business.SHARE_TARGET and
     * Business.UID values of that moment; for example target A and uid 7 give "A-7_home_invite".
     */
    private var inviteKey: String = Business.SHARE_TARGET + "-" + Business.UID + "_home_invite"

    /**
     * These views are set in initView; reading any of them earlier, as initData and onResume do,
     * throws UninitializedPropertyAccessException, so initView must run before both.
     */
    lateinit var ivProfilePic: ImageView
    lateinit var topLayout: RelativeLayout
    lateinit var rlAbout: RelativeLayout
    lateinit var rlFeedback: RelativeLayout
    lateinit var rlHelp: RelativeLayout
    lateinit var rlHomeManagement: RelativeLayout
    lateinit var rlSettings: RelativeLayout
    lateinit var rlSmartSpeaker: RelativeLayout
    lateinit var tipNewInvite: TipView
    lateinit var tipNewVersion: TipView
    lateinit var tvAbout: TextView
    lateinit var tvFAQ: TextView
    lateinit var helpText: TextView
    lateinit var tvHomeManagement: TextView
    lateinit var moreServiceText: TextView
    lateinit var tvNickname: TextView
    lateinit var tvSettings: TextView
    lateinit var tvSmartSpeaker: TextView
    lateinit var tipNewAnswer: TipView

    companion object {}

    override fun initData() {
        // Account settings is opened with arguments explicitly set to null, so that fragment
        // receives no Bundle.
        ClickBinder.bind(topLayout) { startFragment(AccountSettingsFragment().apply { arguments = null }) }
        ClickBinder.bind(rlAbout) { startFragment(AboutFragment()) }
        ClickBinder.bind(rlHomeManagement) {
            startFragment(HomeManagementFragment.newInstance())
        }

        // The feedback row starts a separate WebActivity that hosts FaqFragment, instead of
        // pushing a fragment on this activity's stack like the other rows.
        ClickBinder.bind(rlFeedback) {
            startActivity(
                QMUIFragmentActivity.intentOf(
                    appContext,
                    WebActivity::class.java,
                    FaqFragment::class.java,
                    null
                )
            )
        }

        // The support page, as the twin row in SpMeFragment opens it.
        ClickBinder.bind(rlHelp) {
            // ACTION_VIEW hands the link to whichever installed app resolves it, and
            // FLAG_ACTIVITY_NEW_TASK lets that app start in its own task.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example/pages/support")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
        ClickBinder.bind(rlSmartSpeaker) { startFragment(SmartSpeakerListFragment()) }
        ClickBinder.bind(rlSettings) { startFragment(SettingsFragment()) }
    }

    override fun getLayoutId(): Int = R.layout.fragment_me

    override fun initView() {
        ivProfilePic = requireView().findViewById(R.id.ivProfilePic)
        topLayout = requireView().findViewById(R.id.topLayout)
        rlAbout = requireView().findViewById(R.id.rlAbout)
        rlFeedback = requireView().findViewById(R.id.rlFeedback)
        rlHelp = requireView().findViewById(R.id.rlHelp)
        rlHomeManagement = requireView().findViewById(R.id.rlHomeManagement)
        rlSettings = requireView().findViewById(R.id.rlSettings)
        rlSmartSpeaker = requireView().findViewById(R.id.rlSmartSpeaker)
        tvAbout = requireView().findViewById(R.id.tvAbout)
        tvFAQ = requireView().findViewById(R.id.tvFAQ)
        helpText = requireView().findViewById(R.id.tvHelp)
        tvHomeManagement = requireView().findViewById(R.id.tvHomeManagement)
        moreServiceText = requireView().findViewById(R.id.tvMoreService)
        tvNickname = requireView().findViewById(R.id.tvNickname)
        tipNewInvite = requireView().findViewById(R.id.tipNewInvite)
        tipNewVersion = requireView().findViewById(R.id.tipNewVersion)
        tvSettings = requireView().findViewById(R.id.tvSettings)
        tvSmartSpeaker = requireView().findViewById(R.id.tvSmartSpeaker)

        val homeManagementIcon = requireView().findViewById<ImageView>(R.id.ivHomeManagement)
        val feedbackIcon = requireView().findViewById<ImageView>(R.id.ivFeedback)
        val helpIcon = requireView().findViewById<ImageView>(R.id.ivHelp)
        val smartSpeakerIcon = requireView().findViewById<ImageView>(R.id.ivSmartSpeaker)
        val settingsIcon = requireView().findViewById<ImageView>(R.id.ivSettings)
        val aboutIcon = requireView().findViewById<ImageView>(R.id.ivAbout)

        tipNewAnswer = requireView().findViewById(R.id.tipNewAnswer)
    }

    /**
     * EventBus delivers each EventMsg here while this fragment is registered; only messages that
     * matchesMode accepts for "msg" and "multi" go on to the action checks.
     */
    @Subscribe
    fun dealEventMsg(msg: EventMsg) {
        if (msg.matchesMode("msg", "multi")) {
            // While the fragment is not resumed the event is dropped; the badge catches up in
            // onResume, which reads Business.inviteHomeList directly.
            if (msg.action === Action.HOME_INVITE_TIP) {
                if (this.isResumed ) {
                    // data1 must be a Boolean for this action, otherwise the cast throws
                    // ClassCastException.
                    tipNewInvite.setTipOn(msg.data1 as Boolean)
                }
            }

            if (msg.action === Action.HOME_UNREAD_FEEDBACK_TIP) {
                if (this.isResumed ) {
                    tipNewAnswer.setTipOn(msg.data1 as Boolean)
                }
            }

            // This action carries no flag and always turns the feedback badge on; it goes off
            // again only through HOME_UNREAD_FEEDBACK_TIP with false or an empty
            // unReadFeedbackList on resume.
            if (msg.action === Action.SYNC_UNREAD_FEEDBACK) {
                if (this.isResumed) {
                    tipNewAnswer.setTipOn(true)
                }
            }
        }
    }

    /**
     * Runs on every return to this page, so whatever Business holds at that moment is shown,
     * including changes made while another screen was on top. The avatar uses the same image as
     * placeholder while loading and as fallback on error, and is cropped to a circle.
     */
    override fun onResume() {
        super.onResume()

        //设置头像
        Glide.with(this)
            .checkLoad(Business.mUser?.photo)
            .placeholder(R.mipmap.img_profile_picture)
            .error(R.mipmap.img_profile_picture)
            .apply(RequestOptions.bitmapTransform(CircleCrop()))
            .into(ivProfilePic)

        TextManager.setTextFromResult(StringKey.HOME_MANAGEMENT_TITLE, tvHomeManagement)
        tvFAQ.text = TextManager.getString(StringKey.FAQ_TITLE)
        tvSettings.text = TextManager.getString(StringKey.SETTINGS_TITLE)
        tvAbout.text = TextManager.getString(StringKey.ABOUT_TITLE)
        tvSmartSpeaker.text = TextManager.getString(StringKey.SMART_SPEAKER_TITLE)

        // The new-version badge has no event handler, so it only changes here, on resume.
        tipNewVersion.setTipOn(Business.hasUpgrade)

        // A null user, or a null or empty nickname, falls back to displayAccount; for example
        // nickname "" shows the account, while "Ann" shows "Ann".
        if (Business.mUser?.nickname.isNullOrEmpty()) {
            tvNickname.text = Business.displayAccount
        } else {
            tvNickname.text = Business.mUser?.nickname
        }

        // Each badge is on when its list holds at least one entry; this overwrites whatever the
        // events set before the pause.
        tipNewInvite.setTipOn(!Business.inviteHomeList.isEmpty())
        tipNewAnswer.setTipOn(!Business.unReadFeedbackList.isEmpty())
    }
}
