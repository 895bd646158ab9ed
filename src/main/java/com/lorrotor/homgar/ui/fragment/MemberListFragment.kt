/*
 * Shows the members of the home held in Business.mSettingHome. MemberPresenter loads them and
 * calls back showMembers, which fills the adapter and posts an UPDATE_MEMBER_COMPLETE event.
 * Tapping a row opens MemberSettingsFragment, and the add button opens InviteMemberFragment.
 * Effect handlers registered in onAttach patch the cached list in place for right changes,
 * deletions and owner transfers. While the fragment is not resumed they set pendingRefresh instead
 * of redrawing, and onResume does the deferred redraw once.
 */
package com.lorrotor.homgar.ui.fragment

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import com.lorrotor.homgar.HomgarApp
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.Member
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.msg.MemberDeleteEffect
import com.lorrotor.homgar.msg.OwnerTransferEffect
import com.lorrotor.homgar.msg.RightChangeEffect
import com.qmuiteam.qmui.arch.effect.QMUIFragmentEffectHandler
import app.device.mvp.MemberView
import presenter.MemberPresenter
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import app.ui.adapter.MemberAdapter
import app.ui.ClickBinder
import text.StringKey
import app.text.TextManager
import runnable.DeviceReadyRunnable
import app.dispatch2.FragmentRunnable
import app.util.ViewUtils
import common.ActivityUtils
import events.ImageLoader
import common.ToastHolder

class MemberListFragment : BaseMvpFragment<MemberPresenter>(), MemberView {
    lateinit var memberList: ListView
    lateinit var btnBack: ImageButton
    var members: ArrayList<Member>? = null
    lateinit var btnAdd: ImageButton
    var memberAdapter: MemberAdapter? = null
    lateinit var tvTitle: TextView
    /**
     * Set by the effect handlers while the fragment is not resumed, so the list is redrawn only
     * once, in onResume.
     */
    var pendingRefresh = false

    /**
     * Only messages whose msg is "multi" and whose action is UPDATE_MEMBER or UPDATE_HOME_FRAGMENT
     * do anything. Both recheck the add button's owner or right rule before posting work to the UI
     * thread.
     */
    @Subscribe
    fun dealMsg(msg: EventMsg) {
        if (!"multi".equals(msg.msg)) {
            return
        } else if (msg.action == Action.UPDATE_MEMBER) {
            val home = Business.mSettingHome
            btnAdd.visibility = if (home != null && (home.owner == 1 || home.rightCode == 1)) View.VISIBLE else View.INVISIBLE
            // The non-null cast throws if data1 is null or is not a String.
            val str = msg.data1 as String
            // If no activity is found, the safe call skips the runnable entirely.
            ActivityUtils.findActivity(this)?.runOnUiThread(DeviceReadyRunnable(4, str, this))
        } else if (msg.action == Action.UPDATE_HOME_FRAGMENT) {
            val home2 = Business.mSettingHome
            btnAdd.visibility = if (home2 != null && (home2.owner == 1 || home2.rightCode == 1)) View.VISIBLE else View.INVISIBLE
            ActivityUtils.findActivity(this)?.runOnUiThread(FragmentRunnable(this, 13))
        }
    }

    override fun getLayoutId(): Int = R.layout.fragment_member_list

    override fun initView() {
        // The presenter must exist and have this view before loadMembers runs, because results
        // come back through showMembers.
        mPresenter = MemberPresenter()
        getPresenter().view = this
        memberList = (requireView().findViewById<View>(R.id.lvMember) as ListView)
        btnBack = (requireView().findViewById(R.id.btnBack) as ImageButton)
        btnAdd = (requireView().findViewById(R.id.btnAdd) as ImageButton)
        tvTitle = (requireView().findViewById(R.id.tvTitle) as TextView)
        members = ArrayList()
        // The adapter starts with its own empty list until the first showMembers call.
        val memberAdapter2 = MemberAdapter(ArrayList(), this)
        memberAdapter = memberAdapter2
        memberList.adapter = memberAdapter2
        getPresenter().loadMembers(true)
        val home = Business.mSettingHome
        // The button is visible only when the home's owner is 1 or its rightCode is 1. For
        // example, owner 0 and rightCode 2 hides it but keeps its layout space.
        btnAdd.visibility = if (home != null && (home.owner == 1 || home.rightCode == 1)) View.VISIBLE else View.INVISIBLE
    }

    override fun showMembers(members: ArrayList<Member>) {
        // Keeping this exact list lets the effect handlers below change the members the screen was
        // built from.
        this.members = members
        memberAdapter?.refresh(members)
        EventBus.getDefault().post(ImageLoader.createEventMsg("multi").also { it.action = Action.UPDATE_MEMBER_COMPLETE; it.data1 = members })
    }

	override fun initListener() {
		ClickBinder.onItemClick(memberList) { _, _, i, _ ->
			val bundle = Bundle().apply {
				// The row position indexes the adapter's items, not members.
				putParcelable("member", memberAdapter?.items?.get(i))
				// ArrayList.clone is shallow, so the next fragment gets a new list that still
				// shares the same Member objects.
				putParcelableArrayList("members", members!!.clone() as ArrayList<Member>)
			}
			startFragment(MemberSettingsFragment().apply { arguments = bundle })
		}
		ClickBinder.onClick(btnBack) {
			popBackStack()
		}
		ClickBinder.onClick(btnAdd) {
			val home = Business.mSettingHome
			if (home != null && (home.owner == 1 || home.rightCode == 1)) {
				// The cap is 100. With 100 members the hint toast appears, and with 99 the invite
				// screen opens.
				if (members != null && members!!.isNotEmpty() && members!!.size >= 100) {
					val str = TextManager.TextLookup.getText(StringKey.MEMBER_SIZE_MAX_HINT)
					// The toast is shown only while an activity is counted and the hint text is
					// non-empty. Any earlier toast is cancelled first so hints do not queue up; 17
					// is Gravity.CENTER.
					if (HomgarApp.instance().activityCount > 0 && str.isNotEmpty()) {
						ToastHolder.toast?.cancel()
						ToastHolder.toast = Toast.makeText(HomgarApp.context(), str, 0)
						ToastHolder.toast?.setGravity(17, 0, 0)
						ToastHolder.toast?.show()
					}
				} else {
					startFragment(InviteMemberFragment().apply {
						arguments = Bundle().apply {
							putParcelableArrayList("members", members!!.clone() as ArrayList<Member>)
						}
					})
				}
			}
		}
	}

    override fun onResume() {
        super.onResume()
        // The presenter's view is bound again on every resume.
        getPresenter().view = this
        ViewUtils.applyText(TextManager.TextLookup, StringKey.HOME_SETTINGS_MEMBERS, tvTitle)
        if (pendingRefresh) {
            pendingRefresh = false
            // The adapter is redrawn from members, which the handlers changed while the fragment
            // was paused.
            members?.let { memberAdapter?.refresh(it) }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        registerEffect(this, object : QMUIFragmentEffectHandler<RightChangeEffect>() {
            override fun handleEffect(effect: RightChangeEffect) {
                members?.let { list ->
                    list.forEach {
                        // Every member with a matching uid gets the new rightCode, and the others
                        // are left unchanged.
                        if (it.uid == effect.uid) it.rightCode = effect.rightCode
                    }
                    if (!isResumed) pendingRefresh = true
                    else memberAdapter?.refresh(list)
                }
            }

            override fun shouldHandleEffect(effect: RightChangeEffect): Boolean = true
        })
        registerEffect(this, object : QMUIFragmentEffectHandler<MemberDeleteEffect>() {
            override fun handleEffect(effect: MemberDeleteEffect) {
                members?.let { list ->
                    list.removeAll { it.uid == effect.uid }
                    if (!isResumed) pendingRefresh = true
                    else memberAdapter?.refresh(list)
                }
            }

            override fun shouldHandleEffect(effect: MemberDeleteEffect): Boolean = true
        })
        registerEffect(this, object : QMUIFragmentEffectHandler<OwnerTransferEffect>() {
            override fun handleEffect(effect: OwnerTransferEffect) {
                members?.let { memberList ->
                    for (i in memberList.indices) {
                        // Clearing before setting matters. When ownership moves from uid A to uid
                        // B, A drops to 0 and B becomes 1. If B was already the owner, it is
                        // cleared and then set back to 1.
                        if (memberList[i].owner == 1) memberList[i].owner = 0
                        if (memberList[i].uid == effect.uid) memberList[i].owner = 1
                    }
                    if (!isResumed) pendingRefresh = true
                    else memberAdapter?.refresh(memberList)
                }
            }

            override fun shouldHandleEffect(effect: OwnerTransferEffect): Boolean = true
        })
    }

    companion object {
        const val requestCode = 0
    }
}
