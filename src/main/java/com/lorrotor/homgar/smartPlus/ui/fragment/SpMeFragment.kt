/*
 * Runs the account ("me") screen: it binds its views, opens account, home, event, FAQ, speaker,
 * settings and about screens or web pages on click, and refreshes the avatar, icons, labels and
 * tip badges. initView must run before initData, onResume and dealEventMsg, since they all read
 * the lateinit view fields it sets. Badge state has two paths: onResume recomputes every badge
 * from Business, and dealEventMsg updates the invite and feedback badges from event-bus messages,
 * but only while the fragment is resumed.
 */
package com.lorrotor.homgar.smartPlus.ui.fragment

import android.content.Intent
import android.net.Uri
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.glide.checkLoad
import com.lorrotor.homgar.base.BaseFragment
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.ui.activity.WebActivity
import com.lorrotor.homgar.ui.fragment.AboutFragment
import com.lorrotor.homgar.ui.fragment.FaqFragment
import com.lorrotor.homgar.ui.fragment.SettingsFragment
import com.lorrotor.homgar.ui.fragment.SmartSpeakerListFragment
import com.lorrotor.homgar.ui.fragment.account.AccountSettingsFragment
import com.lorrotor.homgar.ui.fragment.home.HomeManagementFragment
import com.lorrotor.homgar.ui.widget.TipView
import com.bumptech.glide.Glide
import com.qmuiteam.qmui.arch.QMUIFragmentActivity
import app.ui.adapter.ViewUtilsKt
import org.greenrobot.eventbus.Subscribe
import com.bumptech.glide.request.RequestOptions
import text.StringKey
import app.text.StringResources
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import listener.bindClick
import theme.ThemeColors

class SpMeFragment : BaseFragment() {

    /**
     * Every lateinit view field below is assigned in initView; reading one before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var profilePicView: ImageView

    lateinit var topLayout: RelativeLayout
    lateinit var aboutLayout: RelativeLayout
    lateinit var feedbackLayout: RelativeLayout
    lateinit var homeManagementLayout: RelativeLayout
    lateinit var eventLayout: RelativeLayout
    lateinit var settingsLayout: RelativeLayout
    lateinit var smartSpeakerLayout: RelativeLayout
    lateinit var helpLayout: RelativeLayout
    lateinit var shopLayout: RelativeLayout

    lateinit var newInviteTip: TipView
    lateinit var newVersionTip: TipView
    lateinit var newAnswerTip: TipView

    lateinit var aboutText: TextView
    lateinit var faqText: TextView
    lateinit var homeManagementText: TextView
    lateinit var eventText: TextView
    lateinit var nicknameText: TextView
    lateinit var settingsText: TextView
    lateinit var smartSpeakerText: TextView
    lateinit var helpText: TextView
    lateinit var shopText: TextView

    lateinit var homeManagementIcon: ImageView
    lateinit var feedbackIcon: ImageView
    lateinit var smartSpeakerIcon: ImageView
    lateinit var settingsIcon: ImageView
    lateinit var aboutIcon: ImageView

    private val secretKey = "${Business.SHARE_TARGET}-${Business.UID}_home_invite"
    /**
     * Supplies the layout whose view ids initView looks up, so every id used there must exist in
     * fragment_sp_me.
     */
    override fun getLayoutId2(): Int {
        return R.layout.fragment_sp_me
    }

    /**
     * Each lookup goes through requireView(), which throws IllegalStateException if the fragment
     * has no view yet, so this may only run once the layout is inflated.
     */
    override fun initView() {
        profilePicView = requireView().findViewById(R.id.ivProfilePic)
        topLayout = requireView().findViewById(R.id.topLayout)
        aboutLayout = requireView().findViewById(R.id.rlAbout)
        feedbackLayout = requireView().findViewById(R.id.rlFeedback)
        homeManagementLayout = requireView().findViewById(R.id.rlHomeManagement)
        eventLayout = requireView().findViewById(R.id.rlEvent)
        settingsLayout = requireView().findViewById(R.id.rlSettings)
        smartSpeakerLayout = requireView().findViewById(R.id.rlSmartSpeaker)
        helpLayout = requireView().findViewById(R.id.rlHelp)
        shopLayout = requireView().findViewById(R.id.rlShop)
        val llShop: LinearLayout = requireView().findViewById(R.id.llShop)
        aboutText = requireView().findViewById(R.id.tvAbout)
        faqText = requireView().findViewById(R.id.tvFAQ)
        homeManagementText = requireView().findViewById(R.id.tvHomeManagement)
        eventText = requireView().findViewById(R.id.tvEvent)
        nicknameText = requireView().findViewById(R.id.tvNickname)
        helpText = requireView().findViewById(R.id.tvHelp)
        shopText = requireView().findViewById(R.id.tvShop)
        newInviteTip = requireView().findViewById(R.id.tipNewInvite)
        newVersionTip = requireView().findViewById(R.id.tipNewVersion)
        settingsText = requireView().findViewById(R.id.tvSettings)
        smartSpeakerText = requireView().findViewById(R.id.tvSmartSpeaker)

        homeManagementIcon = requireView().findViewById(R.id.ivHomeManagement)
        feedbackIcon = requireView().findViewById(R.id.ivFeedback)
        smartSpeakerIcon = requireView().findViewById(R.id.ivSmartSpeaker)
        settingsIcon = requireView().findViewById(R.id.ivSettings)
        aboutIcon = requireView().findViewById(R.id.ivAbout)
        val ivHelp: ImageView = requireView().findViewById(R.id.ivHelp)
        val ivShop: ImageView = requireView().findViewById(R.id.ivShop)
        newAnswerTip = requireView().findViewById(R.id.tipNewAnswer)
    }

    /**
     * Only messages that ViewUtilsKt.matchesMode accepts for "msg"/"multi" are handled; other actions
     * are ignored.
     */
    @Subscribe
    fun dealEventMsg(msg: EventMsg) {
        if (ViewUtilsKt.matchesMode(msg, "msg", "multi")) {
            when (msg.action) {
                Action.HOME_INVITE_TIP -> {
                    // Messages that arrive while the fragment is not resumed are dropped, which
                    // loses no state: onResume rebuilds these badges from Business.inviteHomeList
                    // and Business.unReadFeedbackList.
                    if (isResumed) {
                        // data1 must hold a Boolean; a null or any other type makes this cast
                        // throw inside the subscriber.
                        newInviteTip.setTipOn(msg.data1 as Boolean)
                    }
                }
                Action.HOME_UNREAD_FEEDBACK_TIP -> {
                    if (isResumed) {
                        newAnswerTip.setTipOn(msg.data1 as Boolean)
                    }
                }
                // Unlike HOME_UNREAD_FEEDBACK_TIP, this action carries no flag in data1 and always
                // switches the feedback badge on.
                Action.SYNC_UNREAD_FEEDBACK -> {
                    if (isResumed) {
                        newAnswerTip.setTipOn(true)
                    }
                }
                else -> {}
            }
        }
    }

    override fun initData() {

        // Each click builds a new AccountSettingsFragment with no arguments and pushes it with
        // startFragment.
        topLayout.bindClick {
            val fragment = AccountSettingsFragment()
            fragment.arguments = null
            startFragment(fragment)

        }
        aboutLayout.bindClick {
            startFragment(AboutFragment())
        }
        homeManagementLayout.bindClick {
            startFragment(HomeManagementFragment.newInstance())
        }
        eventLayout.bindClick {
            startFragment(SpEventFragment())
        }
        // The FAQ opens as a separate activity, with WebActivity hosting FaqFragment and null
        // arguments, rather than being pushed onto this screen's fragment stack like the other
        // entries.
        feedbackLayout.bindClick {
            startActivity(
                QMUIFragmentActivity.intentOf(
                    appContext,
                    WebActivity::class.java,
                    FaqFragment::class.java,
                    null
                )
            )
        }

        smartSpeakerLayout.bindClick {
            startFragment(SmartSpeakerListFragment())
        }

        settingsLayout.bindClick {
            startFragment(SettingsFragment())
        }

        helpLayout.bindClick {
            // The support page is handed to an external app that handles ACTION_VIEW. Setting
            // intent.action again only repeats the action that was already passed to the
            // constructor. FLAG_ACTIVITY_NEW_TASK starts that app in its own task.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example/pages/support"))
            intent.action = Intent.ACTION_VIEW
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
        }
        shopLayout.bindClick {
            // The shop link is launched the same way as the help link, leaving the app rather than
            // loading in WebActivity.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example/"))
            intent.action = Intent.ACTION_VIEW
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
        }
    }

    override fun onResume() {
        super.onResume()
        // The avatar is reloaded on every resume, so a photo changed on another screen appears
        // when the user returns. The default profile image is shown while the load runs and again
        // if it fails, and CircleCrop makes the result round.
        Glide.with(this).checkLoad(Business.mUser?.photo)
            .placeholder(R.mipmap.img_profile_picture)
            .error(R.mipmap.img_profile_picture)
            .apply(RequestOptions.bitmapTransform(CircleCrop()))
            .into(profilePicView)

        // The icons are fetched through ThemeColors on each resume, so any change in what it
        // returns for these resources appears the next time the screen is shown.
        homeManagementIcon.setImageDrawable(ThemeColors.getDrawable(appContext, R.mipmap.img_home_management))
        feedbackIcon.setImageDrawable(ThemeColors.getDrawable(appContext, R.mipmap.img_feedback))
        smartSpeakerIcon.setImageDrawable(ThemeColors.getDrawable(appContext, R.mipmap.img_smart_speaker))
        settingsIcon.setImageDrawable(ThemeColors.getDrawable(appContext, R.mipmap.img_setting))
        aboutIcon.setImageDrawable(ThemeColors.getDrawable(appContext, R.mipmap.img_about))

        // Only the home-management title goes through ViewUtilsKt.setTextFromResult; the other
        // labels take StringResources.getText directly.
        ViewUtilsKt.setTextFromResult(StringResources, StringKey.HOME_MANAGEMENT_TITLE, homeManagementText)
        eventText.text =  StringResources.getText(StringKey.EVENT_TITLE)
        faqText.text =  StringResources.getText(StringKey.FAQ_TITLE)
        settingsText.text =  StringResources.getText(StringKey.SETTINGS_TITLE)
        aboutText.text =  StringResources.getText(StringKey.ABOUT_TITLE)
        smartSpeakerText.text =  StringResources.getText(StringKey.SMART_SPEAKER_TITLE)
        helpText.text = StringResources.getText(StringKey.SETTING_HELP)
        shopText.text = StringResources.getText(StringKey.SHOP_TITLE)

        // The version badge has no event path in dealEventMsg and is refreshed only here, from
        // Business.hasUpgrade.
        newVersionTip.setTipOn(Business.hasUpgrade)
        // "isEmpty() != false" is true whenever the nickname is null or empty. For example, if
        // mUser is null, the expression is null, and null != false is true, so displayAccount is
        // shown. A nickname of "" gives true != false, which also shows displayAccount. A nickname
        // of "Ann" gives false != false, which is false, so "Ann" is shown.
        if (Business.mUser?.nickname?.isEmpty() != false) {
            nicknameText.text = Business.displayAccount
        } else {
            nicknameText.text = Business.mUser?.nickname
        }
        // A badge is on exactly when its Business list has at least one entry. An empty list turns
        // it off again, even if an earlier event had switched it on.
        newInviteTip.setTipOn(!Business.inviteHomeList.isEmpty())
        newAnswerTip.setTipOn(!Business.unReadFeedbackList.isEmpty())
    }

    companion object
}
