/*
 * Shows the user's homes and their pending home invitations, and lets the user open a home's
 * settings, create a home, or accept or refuse an invitation. initViews builds both lists and
 * their adapters, and bindListeners wires the clicks; bindListeners relies on the notice adapter
 * that initViews assigns. onResume attaches the fragment as the presenter's view, reloads homes
 * from Business.homeList and notices from the presenter, records the newest invite time and clears
 * system notifications. EventBus messages then keep the invite icon, notices and home names
 * current, and open settings for a newly created home.
 */
package com.lorrotor.homgar.ui.fragment

import app.ui.adapter.HomeListAdapter
import n2.NoticeListAdapter
import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import android.widget.Button
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory
import com.lorrotor.homgar.HomgarApp
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.configuration
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.Home
import com.lorrotor.homgar.bean.NoticeBean
import com.lorrotor.homgar.bean.NoticeParamBean
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import common.ToastHolder
import app.device.mvp.HomeManagementView
import data.NoticeStore
import app.ui.onClick
import listener.onItemClick
import okhttp3.MediaType
import okhttp3.RequestBody
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject
import app.device.HomePresenter
import app.dispatch2.FragmentRunnable
import util.LongPreference
import text.StringKey
import app.text.TextManager

class HomeManagementFragment : BaseMvpFragment<HomePresenter>(), HomeManagementView {
    lateinit var lvHome: ListView
    lateinit var lvHomeInvitation: ListView
    lateinit var btnBack: ImageButton
    lateinit var btnAdd: Button
    lateinit var btnInvited: ImageButton
    lateinit var tvTitle: TextView

    var homeAdapter: HomeListAdapter? = null
    lateinit var adapter: NoticeListAdapter
    lateinit var mHomeList: java.util.ArrayList<Home>
    lateinit var notices: java.util.ArrayList<NoticeBean>

    /**
     * Persisted invite timestamp, defaulting to 0. The key joins Business.SHARE_TARGET, "-",
     * Business.UID and "_home_invite", and it is built once when the fragment instance is created,
     * so later changes to UID do not change the key.
     */
    private var lastHomeInvite: Long by LongPreference(
        StringBuilder().apply {
            append(Business.SHARE_TARGET)
            append("-")
            append(Business.UID)
            append("_home_invite")
        }.toString(), 0L
    )

    companion object {
        /**
         * 工厂创建
         */
        fun create(): HomeManagementFragment {
            return HomeManagementFragment().apply {
                arguments = null
            }
        }
    }

    /**
     * 初始化Presenter和界面
     */
    override fun initViews() {
        // The presenter's view is not set here; it is assigned in onResume, and the accept, refuse
        // and create-home paths reach the fragment through it.
        mPresenter = HomePresenter()
        lvHome = requireView().findViewById(R.id.lvHome)
        lvHomeInvitation = requireView().findViewById(R.id.lvHomeInvitation)
        btnBack = requireView().findViewById(R.id.btnBack)
        btnAdd = requireView().findViewById(R.id.btnAdd)
        btnInvited = requireView().findViewById(R.id.btnInvited)
        tvTitle = requireView().findViewById(R.id.tvTitle)

        // The list starts empty. onResume and showHomeList later replace it and the adapter's list
        // together.
        mHomeList = ArrayList()
        homeAdapter = HomeListAdapter(mContext, mHomeList)
        lvHome.setAdapter(homeAdapter)

        notices = mPresenter.loadNotices()
        adapter = NoticeListAdapter(mContext, notices)
        lvHomeInvitation.setAdapter(adapter)
    }

    /**
     * 绑定事件监听，处理点击事件
     */
    override fun bindListeners() {
        btnBack.onClick {
            popBackStack()
        }
        lvHome.onItemClick { _, _, position, _ ->
            val clickedHome = mHomeList.get(position)
            val bundle = Bundle()
            bundle.putString("HID", clickedHome.hid)
            val fragment = HomeSettingsFragment()
            fragment.setArguments(bundle)
            startFragment(fragment)
        }
        btnAdd.onClick {
            // The limit is checked against the shared Business.homeList, not the local list. For
            // example, with 20 homes a tap shows the size hint instead of opening
            // CreateHomeFragment.
            if (Business.homeList.size >= 20) {
                val resolve = TextManager.TextLookup.getText(StringKey.HOME_SIZE_MAX_HINT)
                // The hint is shown only while the app counts at least one activity and the
                // looked-up text is non-empty. Any previous shared toast is cancelled first so
                // hints do not stack.
                if (HomgarApp.getInstance().activityCount > 0 && resolve.isNotEmpty()) {
                    if (ToastHolder.toast != null) {
                        ToastHolder.toast!!.cancel()
                    }
                    ToastHolder.toast = Toast.makeText(HomgarApp.getContext(), resolve, 0)
                    if (ToastHolder.toast != null) {
                        ToastHolder.toast!!.setGravity(17, 0, 0)
                        ToastHolder.toast!!.show()
                    }
                }
            } else {
                val bundle = Bundle()
                bundle.putBoolean("show_back_button", true)
                val fragment = CreateHomeFragment()
                fragment.setArguments(bundle)
                startFragment(fragment)
            }
        }
        // Tapping an invitation toggles its content text between one line and ten lines.
        lvHomeInvitation.onItemClick(ToggleLinesListener)
        adapter.onNoticeActionListener = object : NoticeListAdapter.OnNoticeActionListener {
            // Refusing only removes the notice from the presenter's noticeHandler and reloads the
            // list; no request is made here.
            override fun onRefuse(notice: NoticeBean) {
                val homePresenter = mPresenter
                homePresenter.noticeHandler.remove(notice)
                homePresenter.view?.refreshInvitations()
            }

            override fun onAccept(notice: NoticeBean) {
                // Accepting an invitation adds a home, so it obeys the same 20-home limit and hint
                // as the add button.
                if (Business.homeList.size >= 20) {
                    val resolve = TextManager.TextLookup.getText(StringKey.HOME_SIZE_MAX_HINT)
                    if (HomgarApp.getInstance().activityCount > 0 && resolve.isNotEmpty()) {
                        if (ToastHolder.toast != null) {
                            ToastHolder.toast!!.cancel()
                        }
                        ToastHolder.toast = Toast.makeText(HomgarApp.getContext(), resolve, 0)
                        if (ToastHolder.toast != null) {
                            ToastHolder.toast!!.setGravity(17, 0, 0)
                            ToastHolder.toast!!.show()
                        }
                    }
                } else {
                    val homePresenter = mPresenter
                    homePresenter.view?.showLoading()
                    // The notice's param string is parsed from JSON, and its code is sent with
                    // operate 1 as the JSON body of the invite request.
                    val noticeType =
                        Gson().fromJson<NoticeParamBean>(
                            notice.param,
                            object : TypeToken<NoticeParamBean>() {}.type
                        )
                    val jsonObject = JSONObject()
                    jsonObject.put("operate", 1)
                    jsonObject.put("code", noticeType.code)
                    val body =
                        RequestBody.create(
                            MediaType.parse("application/json; charset=utf-8"),
                            jsonObject.toString()
                        )

                    // The request is tied to the view's lifecycle, which needs presenter.view to
                    // be non-null (it is set in onResume). On success the notice is removed and
                    // the list reloaded; on failure a non-empty error message is toasted.
                    homePresenter.client.doInvite(body).configuration()
                        .`as`(homePresenter.view!!.bindLifecycle())
                        .subscribe(
                            {
                                homePresenter.view?.hideLoading()
                                homePresenter.noticeHandler.remove(notice)
                                homePresenter.view?.refreshInvitations()
                            },
                            { throwable ->
                                homePresenter.view?.hideLoading()
                                throwable.printStackTrace()
                                val message = throwable.message
                                if (!message.isNullOrEmpty()) {
                                    ToastHolder.toast?.cancel()
                                    ToastHolder.toast = Toast.makeText(HomgarApp.getContext(), message, Toast.LENGTH_SHORT)
                                    ToastHolder.toast?.show()
                                }
                            }
                        )
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The fragment is reattached on every resume, so the presenter always reports to the
        // current instance.
        mPresenter.view = this

        // From here the fragment and adapter both hold the shared Business.homeList itself, not a
        // copy made here.
        this.mHomeList = Business.homeList
        homeAdapter?.let {
            it.list = mHomeList
            it.notifyDataSetChanged()
        }

        notices = mPresenter.loadNotices()
        adapter.notices = notices
        adapter.notifyDataSetChanged()

        tvTitle.setText(TextManager.TextLookup.getText(StringKey.HOME_MANAGEMENT_TITLE))
        btnAdd.setText(TextManager.TextLookup.getText(StringKey.HOME_MANAGEMENT_ADD))

        // Update last home invite and clear notifications
        val findNotice = NoticeStore.findNotice(Business.UID)
        // Stores the newest notice time for this UID, or 0 when the store has no notice.
        lastHomeInvite = findNotice?.noticeTime ?: 0L

        // The invitations are now on screen, so both the push service's notifications and all of
        // this app's system notifications are cleared.
        PushServiceFactory.getCloudPushService().clearNotifications()
        (mContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancelAll()
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_home_management
    }

    override fun refreshInvitations() {
        notices = mPresenter.loadNotices()
        adapter.notices = notices
        adapter.notifyDataSetChanged()
    }

    override fun returnToMain() {
        // Posts SWITCH_HOME to HomeFragment, then SWITCH_HOME_FRAGMENT to MainFragment, and then
        // runs a FragmentRunnable on a new thread.
        val msg = EventMsg()
        msg.action = Action.SWITCH_HOME
        msg.target = "HomeFragment"
        EventBus.getDefault().post(msg)
        val msg1 = EventMsg()
        msg1.action = Action.SWITCH_HOME_FRAGMENT
        msg1.target = "MainFragment"
        EventBus.getDefault().post(msg1)
        Thread(FragmentRunnable(this, 12)).start()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun dealEventMsg(msg: EventMsg) {
        // Messages in "multi" mode are dispatched by action. Any other message is handled only
        // when it targets this fragment's TAG with CREATE_HOME_SUC.
        if (msg.mode == "multi") {
            if (msg.action == Action.HOME_INVITE_TIP) {
                if (
                    this.isResumed) {
                    // data1 must be a Boolean, and true selects the new-invite icon. The icon
                    // changes only while resumed, but notices and lastHomeInvite are refreshed
                    // either way.
                    if (msg.data1 as Boolean) {
                        btnInvited.setImageResource(R.mipmap.btn_home_invite_new)
                    } else {
                        btnInvited.setImageResource(R.mipmap.btn_home_invited)
                    }
                }
                this.notices = mPresenter.loadNotices()
                adapter.notices = notices
                adapter.notifyDataSetChanged()
                lastHomeInvite = NoticeStore.findNotice(Business.UID)?.noticeTime ?: 0L
                // Notifications are cleared only while the user can see the list; otherwise they
                // stay for later.
                if (this.isResumed) {
                    PushServiceFactory.getCloudPushService().clearNotifications()
                    (mContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancelAll()
                }
            } else if (msg.action == Action.HOME_CHANGE_PUSH) {
                // data1 is the home id and data2 the new name, both cast to String. Every matching
                // home in the adapter's list is renamed, but an empty name leaves the old one
                // unchanged.
                val hid = msg.data1 as String
                val homeName = msg.data2 as String
                homeAdapter?.let { homeListAdapter ->
                    val list = homeListAdapter.list
                    for (i in 0 until list.size) {
                        if (list.get(i).hid.equals(hid)) {
                            if (homeName.isNotEmpty()) {
                                list.get(i).homeName = homeName
                            }
                        }
                    }
                    homeListAdapter.notifyDataSetChanged()
                }
            } else if (
                msg.mode == "multi" &&
                msg.action == Action.OPEN_INVITE_FRAGMENT
            ) {
                // Reloads notices when the invite screen is requested and clears notifications if
                // this fragment is showing.
                this.notices = mPresenter.loadNotices()
                adapter.notices = notices
                adapter.notifyDataSetChanged()
                if (this.isResumed) {
                    PushServiceFactory.getCloudPushService().clearNotifications()
                    (mContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancelAll()
                }
            }
        } else if (
            msg.target == TAG &&
            msg.action == Action.CREATE_HOME_SUC
        ) {
            val data1 = msg.data1
            // Anything in data1 that is not a Home is ignored, and then nothing happens.
            val home = if (data1 is Home) data1 else null
            if (home != null) {
                val homePresenter = mPresenter
                homePresenter.view?.showLoading()
                // Refreshes the home list in the background. Its result only hides the loading
                // view, and navigation below does not wait for it.
                homePresenter.client.getHomeList().configuration()
                    .`as`(homePresenter.view!!.bindLifecycle())
                    .subscribe(
                        {
                            homePresenter.view?.hideLoading()
                        },
                        { throwable ->
                            homePresenter.view?.hideLoading()
                            throwable.printStackTrace()
                        }
                    )
                val bundle = Bundle()
                bundle.putString("HID", home.hid)
                // A just-created home is opened in its settings with not_show_delete set to true.
                bundle.putBoolean("not_show_delete", true)
                val fragment = HomeSettingsFragment()
                fragment.setArguments(bundle)
                startFragment(fragment)
            }
        }
    }

    override fun showHomeList(homeList: ArrayList<Home>) {
        // Replaces both the fragment's list and the adapter's list, so click positions keep
        // matching the rows shown.
        mHomeList = homeList
        homeAdapter?.let {
            it.list = homeList
            it.notifyDataSetChanged()
        }
    }
}
