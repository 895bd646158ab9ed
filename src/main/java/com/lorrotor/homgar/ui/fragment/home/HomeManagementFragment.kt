/*
 * Shows two lists, the user's homes and their pending home invitations, and routes taps on them to
 * the settings, create or invite-answer flows. initView creates the views and adapters, and
 * initData then wires the clicks. onResume reloads both lists from Business and reattaches the
 * presenter's view. EventBus messages, handled on the main thread, update the invite icon,
 * invitations and home names. A home switch starts in onHomeSelected, which records selectedHid,
 * and ends when an UPDATE_HOME_FRAGMENT event shows that home as current, which pops this screen.
 */
package com.lorrotor.homgar.ui.fragment.home

import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.configuration
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.Home
import com.lorrotor.homgar.bean.InviteHomeBean
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import app.device.mvp.HomeManagementView
import listener.bindClick
import listener.bindItemClick
import app.device.InviteHomePresenter
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import text.StringKey
import app.text.TextManager
import app.ui.adapter.HomeAdapter
import app.ui.adapter.InviteHomeAdapter
import app.ui.adapter.UtilityHelper.dispatchResult
import app.activity.ReactViewUtils

/**
 * The lateinit views and adapters are only set in initView, so initData, onResume and the event
 * handlers need it to have run first.
 */
class HomeManagementFragment : BaseMvpFragment<InviteHomePresenter>(), HomeManagementView {
    lateinit var lvHome: ListView
    lateinit var lvHomeInvitation: ListView
    lateinit var btnBack: ImageButton
    lateinit var btnAdd: LinearLayout
    lateinit var tvAdd: TextView
    lateinit var btnInvited: ImageButton
    lateinit var tvTitle: TextView
    /**
     * This is the list behind the home adapter and the list that item clicks index into. Both
     * places that replace it also assign it to homeAdapter.homes, which keeps click positions
     * matching the rows shown.
     */
    lateinit var mHomeList: ArrayList<Home>

    lateinit var adapter: InviteHomeAdapter
    var homeAdapter: HomeAdapter? = null
    /**
     * While this is non-null, a home switch is pending. It is cleared on the first matching
     * UPDATE_HOME_FRAGMENT event.
     */
    var selectedHid: String? = null

    companion object Factory {
        @JvmStatic
        fun newInstance(): HomeManagementFragment = HomeManagementFragment().apply { arguments = null }
    }

    override fun getLayoutId2(): Int = R.layout.fragment_home_management

    override fun initView() {
        // The presenter's mView is not set here; onResume assigns it.
        presenter = InviteHomePresenter()

        lvHome = requireView().findViewById(R.id.lvHome)
        lvHomeInvitation = requireView().findViewById(R.id.lvHomeInvitation)
        btnBack = requireView().findViewById(R.id.btnBack)
        btnAdd = requireView().findViewById(R.id.btnAdd)
        tvAdd = requireView().findViewById(R.id.tvAdd)
        btnInvited = requireView().findViewById(R.id.btnInvited)
        tvTitle = requireView().findViewById(R.id.tvTitle)

        // The list starts empty and is filled from Business.homeList in onResume.
        mHomeList = ArrayList()
        homeAdapter = HomeAdapter(appContext, mHomeList)
        lvHome.adapter = homeAdapter

        // The invitation adapter starts on Business.inviteHomeList and is refreshed through
        // setInvites whenever invites may have changed.
        adapter = InviteHomeAdapter(appContext, Business.inviteHomeList)
        lvHomeInvitation.adapter = adapter
    }

    override fun initData() {
        // Back button
        btnBack.bindClick { popBackStack() }

        // Home list item click -> go to HomeSettingsFragment
        lvHome.bindItemClick { _, _, position, _ ->
            val home = mHomeList[position]
            val frag = HomeSettingsFragment().apply {
                arguments = android.os.Bundle().apply {
                    putString("HID", home.hid)
                }
            }
            startFragment(frag)
        }

        // Add home button, limited to 20 homes
        btnAdd.bindClick {
            // The cap counts Business.homeList, not the displayed copy. For example, with 20 homes
            // the hint is shown and no create screen opens.
            if (Business.homeList.size >= 20) {
                dispatchResult(TextManager, StringKey.HOME_SIZE_MAX_HINT)
            } else {
                val createFragment = CreateHomeFragment().apply {
                    arguments = android.os.Bundle().apply { putBoolean("show_back_button", true) }
                }
                startFragment(createFragment)
            }
        }

        // Invite list item click -> expand/collapse content
        lvHomeInvitation.bindItemClick { _, view, _, _ ->
            val content = view.findViewById<TextView>(R.id.tvContent)
            // This toggles between one line and ten lines. A value of 1 becomes 10, and any other
            // value, including 10 or a layout default, becomes 1.
            content.maxLines = if (content.maxLines == 1) 10 else 1
        }

        // Invite accept/decline listener
        adapter.listener = object : InviteHomeAdapter.InviteActionListener {
            override fun onAccept(inviteHome: InviteHomeBean) {
                if (Business.homeList.size >= 20) {
                    dispatchResult(TextManager, StringKey.HOME_SIZE_MAX_HINT)
                } else {
                    // The first argument is 1 to accept and 0 to decline. Accepting checks the
                    // same 20-home cap because it adds a home, but declining does not.
                    presenter.acceptInvite(1, inviteHome)
                }
            }

            override fun onDecline(inviteHome: InviteHomeBean) {
                presenter.acceptInvite(0, inviteHome)
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun dealEventMsg(msg: EventMsg) {
        // Events not in "multi" mode are handled only when addressed to this fragment's TAG with
        // CREATE_HOME_SUC. The return keeps them out of the action switch below.
        if (msg.mode != "multi") {
            if (msg.target == TAG && msg.action == Action.CREATE_HOME_SUC) {
                // The safe cast turns any data1 that is not a Home into null, so the event is
                // dropped.
                val home = msg.data1 as? Home
                if (home != null) {
                    // Reload the home list, then open the settings of the new home
                    val homePresenter = presenter
                    // The list reload runs asynchronously and is bound to the view's lifecycle.
                    // The settings screen below opens without waiting for it, and not_show_delete
                    // is added only on this path.
                    homePresenter.mView?.showLoading()
                    homePresenter.client.getHomeList().configuration()
                        .`as`(homePresenter.mView!!.bindLifecycle())
                        .subscribe(
                            { homePresenter.mView?.onHomeListUpdated(Business.homeList) },
                            { it.printStackTrace() }
                        )
                    val frag = HomeSettingsFragment().apply {
                        arguments = android.os.Bundle().apply {
                            putString("HID", home.hid)
                            putBoolean("not_show_delete", true)
                        }
                    }
                    startFragment(frag)
                }
            }
            return
        }

        val action = msg.action
        when (action) {
            Action.HOME_INVITE_TIP -> {
                if (isResumed) {
                    // A true value selects the new-invite icon, and false selects the plain icon.
                    val isInvited = msg.data1 as Boolean
                    if (isInvited) {
                        btnInvited.setImageResource(R.mipmap.btn_home_invite_new)
                    } else {
                        btnInvited.setImageResource(R.mipmap.btn_home_invited)
                    }
                }
                // The invites are refreshed even when the fragment is not resumed. Only the icon
                // and the notification clearing need a visible screen.
                adapter.setInvites(Business.inviteHomeList)
                if (isResumed) {
                    // This clears the push service's notifications and then cancels every
                    // notification this app has posted.
                    PushServiceFactory.getCloudPushService().clearNotifications()
                    val notificationManager = appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    notificationManager.cancelAll()
                }
            }
            Action.HOME_INVITE_REFRESH -> {
                adapter.setInvites(Business.inviteHomeList)
            }
            Action.HOME_CHANGE_PUSH -> {
                // data1 carries the hid and data2 the new name. An empty name leaves every entry
                // unchanged, while a non-empty one renames each matching entry before the refresh.
                val hid = msg.data1 as String
                val homeName = msg.data2 as String
                homeAdapter?.let { adapter ->
                    for (i in adapter.homes.indices) {
                        if (adapter.homes[i].hid == hid && homeName.isNotEmpty()) {
                            // When homes came from onResume's shallow clone, these Home objects
                            // are shared with Business.homeList, so the rename shows there too.
                            adapter.homes[i].homeName = homeName
                        }
                    }
                    adapter.notifyDataSetChanged()
                }
            }
            Action.OPEN_INVITE_FRAGMENT -> {
                adapter.setInvites(Business.inviteHomeList)
                if (isResumed) {
                    PushServiceFactory.getCloudPushService().clearNotifications()
                    val notificationManager = appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    notificationManager.cancelAll()
                }
            }
            Action.UPDATE_HOME_FRAGMENT -> {
                // The switched-to home is now the current one
                if (selectedHid != null && Business.mHome?.hid == selectedHid) {
                    hideLoading()
                    // One pop per switch: it brings two of these (the status subscription's and
                    // the scene list's) before the pop has run, and a second pop closed MainFragment.
                    selectedHid = null
                    // The pop runs on the UI thread through the activity. If no activity is found,
                    // nothing pops, but selectedHid is already cleared.
                    val activity = ReactViewUtils.getHomGarActivity(this)
                    if (activity != null) {
                        activity.runOnUiThread {
                            popBackStack()
                        }
                    }
                }
            }
            else -> Unit
        }
    }

    override fun onHomeSelected(hid: String) {
        // Invites are refreshed and loading is shown; the loading view stays up until
        // UPDATE_HOME_FRAGMENT confirms the switch.
        adapter.setInvites(Business.inviteHomeList)
        showLoading(false)
        selectedHid = hid
        // Each event is addressed by name, one to HomeFragment and one to MainFragment. Completion
        // comes back as UPDATE_HOME_FRAGMENT, which checks the new current home against
        // selectedHid.
        val switchEvent = EventMsg().apply {
            this.action = Action.SWITCH_HOME
            target = "HomeFragment"
        }
        EventBus.getDefault().post(switchEvent)

        val switchHomeFragmentEvent = EventMsg().apply {
            this.action = Action.SWITCH_HOME_FRAGMENT
            target = "MainFragment"
        }
        EventBus.getDefault().post(switchHomeFragmentEvent)
    }

    override fun onHomeListUpdated(homes: ArrayList<Home>) {
        // This stores the passed list itself without copying it, unlike onResume, which clones.
        mHomeList = homes
        homeAdapter?.let {
            it.homes = mHomeList
            it.notifyDataSetChanged()
        }

        // This points mSettingHome at the fresh entry with the same hid, skipping entries whose
        // homeVersion is -1. If there are several such entries, the last one wins, and if none
        // qualifies, the old object stays.
        if (Business.mSettingHome != null) {
            val homes = Business.homeList.filter { it.hid == Business.mSettingHome?.hid }
            for (home in homes) {
                if (home.homeVersion != -1L) {
                    Business.mSettingHome = home
                }
            }
        }
    }

    override fun refreshInviteList() {
        adapter.setInvites(Business.inviteHomeList)
    }

    override fun onResume() {
        super.onResume()
        // The view is reattached on every resume so that presenter callbacks reach this fragment.
        presenter.mView = this

        // ArrayList.clone gives a new list holding the same Home objects, so adding to or removing
        // from it leaves Business.homeList alone.
        mHomeList = Business.homeList.clone() as ArrayList<Home>
        homeAdapter?.let {
            it.homes = mHomeList
            it.notifyDataSetChanged()
        }

        adapter.setInvites(Business.inviteHomeList)
        tvTitle.text = TextManager.getText(StringKey.HOME_MANAGEMENT_TITLE)
        tvAdd.text = TextManager.getText(StringKey.HOME_MANAGEMENT_ADD)

        // Opening this screen counts as seeing invite notifications, so they are cleared on each
        // resume.
        PushServiceFactory.getCloudPushService().clearNotifications()
        val notificationManager = appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancelAll()
    }
}
