/*
 * Shows the members of the home held in Business.mSettingHome, lets the user open one member's
 * settings or invite new members, and keeps the list in step with changes made elsewhere. initView
 * creates the presenter and asks it for members, which come back through onMembers. onMembers
 * drops the hidden account, fills the adapter and posts the result on EventBus. QMUI effects for
 * right changes, deletions and owner transfers edit the members field in place. While the fragment
 * is not resumed, they only set pendingRefresh, and onResume then redraws once. EventBus messages
 * re-check the invite permission and either show a tip or reload.
 */
package com.lorrotor.homgar.ui.fragment.home

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import app.device.MemberListPresenter
import app.helpers.getHomGarActivity
import app.ui.adapter.MemberAdapter
import app.ui.adapter.dispatchResult
import app.ui.adapter.setTextFromResult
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
import text.StringKey
import app.text.TextManager
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import listener.bindClick
import listener.bindItemClick
import app.device.mvp.MemberView

class MemberListFragment : BaseMvpFragment<MemberListPresenter>(), MemberView {

    /**
     * Filtered list behind the invite cap and the copies handed to other screens; it is replaced
     * on each load and edited in place by the effect handlers.
     */
    private var members = ArrayList<Member>()

    private lateinit var memberListView: ListView

    private lateinit var backButton: ImageButton

    private lateinit var addButton: ImageButton

    private lateinit var titleView: TextView

    private lateinit var memberAdapter: MemberAdapter

    /**
     * Set when an effect arrives while the fragment is not resumed; onResume clears it and
     * re-filters members into the adapter once.
     */
    private var pendingRefresh = false

    override fun getLayoutId(): Int = R.layout.fragment_member_list

    override fun initView() {
        // The presenter and its view must be set before refreshMembers below, since the result is
        // delivered back through onMembers on this view.
        presenter = MemberListPresenter()
        presenter.view = this
        memberListView = requireView().findViewById(R.id.lvMember)
        backButton = requireView().findViewById(R.id.btnBack)
        addButton = requireView().findViewById(R.id.btnAdd)
        titleView = requireView().findViewById(R.id.tvTitle)
        // The adapter starts empty and gets its rows only through updateMembers.
        memberAdapter = MemberAdapter(arrayListOf(), this)
        memberListView.adapter = memberAdapter
        presenter.refreshMembers(isFirst = true)
        // only the owner or members with right code 1 may invite
        if (Business.mSettingHome != null && (Business.mSettingHome?.owner == 1 || Business.mSettingHome?.rightCode == 1)) {
            addButton.visibility = View.VISIBLE
        } else {
            addButton.visibility = View.INVISIBLE
        }
    }

    override fun initData() {
        memberListView.bindItemClick { _, _, position, _ ->
            val member = memberAdapter.members[position]
            val bundle = Bundle()
            bundle.putParcelable("member", member)
            // The settings screen receives a new list object holding the same member entries, not
            // this fragment's field.
            val memberCopy = ArrayList(members)
            bundle.putParcelableArrayList("members", memberCopy)
            startFragment(MemberSettingsFragment().apply {
                arguments = bundle
            })
        }

        backButton.bindClick {
            popBackStack()
        }

        addButton.bindClick {
            // The same permission rule as the button's visibility; clicks do nothing without a
            // settings home or when the user is neither owner nor right code 1.
            if (Business.mSettingHome != null) {
                if (Business.mSettingHome?.owner == 1 || Business.mSettingHome?.rightCode == 1) {
                    // Hard cap: with 100 or more listed members only the max-size hint is shown.
                    if (members.isNotEmpty() && members.size >= 100) {
                        TextManager.dispatchResult(StringKey.MEMBER_SIZE_MAX_HINT)
                    } else {
                        val bundle = Bundle()
                        val memberCopy = ArrayList(members)
                        bundle.putParcelableArrayList("members", memberCopy)
                        startFragment(InviteMemberFragment().apply {
                            arguments = bundle
                        })
                    }
                }
            }
        }
    }

    /**
     * The parameter shadows the field, so the EventBus message below carries the presenter's
     * unfiltered list, hidden account included.
     */
    override fun onMembers(members: ArrayList<Member>) {
        // the hidden account is never listed
        this.members = members.asSequence()
            .filter { it.email != "member.hidden@mail.example" }
            .toCollection(ArrayList())
        memberAdapter.updateMembers(this.members)
        val eventMsg = EventMsg()
        eventMsg.mode = "multi"
        eventMsg.action = Action.UPDATE_MEMBER_COMPLETE
        eventMsg.data1 = members
        EventBus.getDefault().post(eventMsg)
    }

    @Subscribe
    fun dealMsg(msg: EventMsg) {
        // Only messages whose mode is "multi" are handled; other actions fall through to the empty
        // branch.
        if (msg.mode == "multi") {
            when (msg.action) {
                Action.UPDATE_MEMBER -> {
                    if (Business.mSettingHome != null && (Business.mSettingHome?.owner == 1 || Business.mSettingHome?.rightCode == 1)) {
                        addButton.visibility = View.VISIBLE
                    } else {
                        addButton.visibility = View.INVISIBLE
                    }
                    // UPDATE_MEMBER messages must carry a String in data1; any other type throws
                    // ClassCastException here.
                    val tips = msg.data1 as String
                    val hostActivity = getHomGarActivity()
                    hostActivity?.runOnUiThread {
                        Toast.makeText(hostActivity, tips, Toast.LENGTH_SHORT).show()
                    }
                }
                Action.UPDATE_HOME_FRAGMENT -> {
                    if (Business.mSettingHome != null && (Business.mSettingHome?.owner == 1 || Business.mSettingHome?.rightCode == 1)) {
                        addButton.visibility = View.VISIBLE
                    } else {
                        addButton.visibility = View.INVISIBLE
                    }
                    // Reloads with isFirst = true, the same call initView makes, posted to the
                    // host activity's UI thread.
                    getHomGarActivity()?.runOnUiThread {
                        presenter.refreshMembers(isFirst = true)
                    }
                }
                else -> {}
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Re-attaches this fragment as the presenter's view on every resume.
        presenter.view = this
        TextManager.setTextFromResult(StringKey.HOME_SETTINGS_MEMBERS, titleView)
        // Applies edits made by effect handlers while the fragment was paused.
        if (pendingRefresh) {
            pendingRefresh = false
            members = members.asSequence()
                .filter { it.email != "member.hidden@mail.example" }
                .toCollection(ArrayList())
            memberAdapter.updateMembers(members)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        registerEffect(this, object : QMUIFragmentEffectHandler<RightChangeEffect>() {
            override fun handleEffect(effect: RightChangeEffect) {
                for (member in members) {
                    // Every entry with a matching uid takes the new rightCode. With no match the
                    // list is unchanged but is still redrawn or marked pending.
                    if (member.uid == effect.UID) {
                        member.rightCode = effect.rightCode
                    }
                }
                if (!isResumed) {
                    pendingRefresh = true
                    return
                }
                // Filtering again also replaces the field with a new list before it is given to
                // the adapter.
                members = members.asSequence()
                    .filter { it.email != "member.hidden@mail.example" }
                    .toCollection(ArrayList())
                memberAdapter.updateMembers(members)
            }

            override fun shouldHandleEffect(effect: RightChangeEffect): Boolean = true
        })
        registerEffect(this, object : QMUIFragmentEffectHandler<MemberDeleteEffect>() {
            override fun handleEffect(effect: MemberDeleteEffect) {
                // The index is not advanced after removeAt, so the element that shifts into the
                // freed slot is checked too: removing uid b from [a, b, b, c] leaves [a, c].
                var index = 0
                while (index < members.size) {
                    if (members[index].uid == effect.UID) {
                        members.removeAt(index)
                        continue
                    }
                    index++
                }
                if (!isResumed) {
                    pendingRefresh = true
                    return
                }
                members = members.asSequence()
                    .filter { it.email != "member.hidden@mail.example" }
                    .toCollection(ArrayList())
                memberAdapter.updateMembers(members)
            }

            override fun shouldHandleEffect(effect: MemberDeleteEffect): Boolean = true
        })
        registerEffect(this, object : QMUIFragmentEffectHandler<OwnerTransferEffect>() {
            override fun handleEffect(effect: OwnerTransferEffect) {
                val size = members.size
                // One pass clears every owner flag and then sets it on the matching uid. Because
                // the set follows the clear for the same entry, a member who was already owner
                // stays 1. If no uid matches, no member is owner afterwards.
                for (index in 0..<size) {
                    if (members[index].owner == 1) {
                        members[index].owner = 0
                    }
                    if (members[index].uid == effect.UID) {
                        members[index].owner = 1
                    }
                }
                if (!isResumed) {
                    pendingRefresh = true
                    return
                }
                members = members.asSequence()
                    .filter { it.email != "member.hidden@mail.example" }
                    .toCollection(ArrayList())
                memberAdapter.updateMembers(members)
            }

            override fun shouldHandleEffect(effect: OwnerTransferEffect): Boolean = true
        })
    }

    companion object {
        const val DEFAULT_INDEX = 0
    }
}
