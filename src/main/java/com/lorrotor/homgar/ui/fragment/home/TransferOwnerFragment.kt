/*
 * Shows the members passed in the fragment arguments, minus the current member, and lets the user
 * pick one to take over ownership. onCreate reads the arguments before initView filters the list
 * and builds the adapter, so that order must hold. Tapping a row opens a hint dialog whose confirm
 * listener gets the tapped position. When the presenter reports success through onTransferSuccess,
 * the fragment posts an effect and returns to MemberListFragment.
 */
package com.lorrotor.homgar.ui.fragment.home

import android.os.Bundle
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView
import app.device.MemberRightController
import mvp.TransferOwnerView
import app.dialog.MiscUtils
import text.StringKey
import app.text.TextManager
import app.ui.adapter.MemberAdapter
import app.ui.adapter.ViewUtilsKt.setTextFromResult
import com.lorrotor.homgar.R
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.Member
import com.lorrotor.homgar.msg.OwnerTransferEffect
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import app.ui.ClickBinder

class TransferOwnerFragment : BaseMvpFragment<MemberRightController>(),
    TransferOwnerView {

    lateinit var btnBack: ImageButton
    lateinit var tvTitle: TextView
    lateinit var lvMember: ListView
    lateinit var memberList: ArrayList<Member>
    lateinit var memberAdapter: MemberAdapter
    var currentMember: Member? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If "member" is absent, currentMember is null, and the filter below then drops only
        // members whose uid is itself null.
        this.currentMember = requireArguments().getParcelable("member")
        // A missing list becomes an empty ArrayList, because initView removes entries from it in
        // place.
        this.memberList = requireArguments().getParcelableArrayList("members") ?: arrayListOf()
    }

    override fun initView() {
        this.presenter = MemberRightController()
        presenter.view = this

        lvMember = requireView().findViewById(R.id.lvMember)
        btnBack = requireView().findViewById(R.id.btnBack)
        tvTitle = requireView().findViewById(R.id.tvTitle)

        // Drop the current member from the list of possible new owners
        var index = 0
        // The index only advances when nothing is removed, because removeAt shifts later items
        // down. For [A, cur, cur, B], removing at 1 moves the second cur to index 1, where it is
        // checked again, so every duplicate is dropped.
        while (index < this.memberList.size) {
            if (this.memberList[index].uid == this.currentMember?.uid) {
                this.memberList.removeAt(index)
            } else {
                index++
            }
        }

        // The adapter is built on the filtered list, so the position from a row click indexes the
        // list without the current member.
        this.memberAdapter = MemberAdapter(this.memberList, this)
        this.lvMember.adapter = this.memberAdapter
    }

    override fun initData() {
        ClickBinder.bindClick(this.btnBack) { this.popBackStack() }
        ClickBinder.bindItemClick(this.lvMember) { _, _, position, _ ->
            val dialogBuilder = HintDialog.DialogBuilder(this.appContext)
            MiscUtils.showHintDialog(
                TextManager.lookup,
                StringKey.MEMBER_SETTINGS_TRANSFER_HINT,
                dialogBuilder
            )
            val confirmText: String = TextManager.lookup.getText(StringKey.BUTTON_CONFIRM_TEXT)
            // The position is handed to the confirm listener, so the chosen member is resolved
            // only when the user confirms.
            dialogBuilder.setConfirmListener(confirmText, TransferOwnerHandler(this, position))
            dialogBuilder.fitHintGravity(false).show()
        }

    }


    override fun onResume() {
        super.onResume()
        // Points the presenter back at this fragment on every resume, not just in initView.
        this.presenter.view = this

        setTextFromResult(TextManager.lookup, StringKey.MEMBER_SETTINGS_TRANSFER, this.tvTitle)

    }


    /**
     * The effect carrying the message is posted before popping back to MemberListFragment.
     */
    override fun onTransferSuccess(message: String) {
        notifyEffect(OwnerTransferEffect(message))
        popBackStack(MemberListFragment::class.java)
    }

    override fun getLayoutId2(): Int {
        return R.layout.fragment_transfer_owner
    }

    override fun onMessage(msg: String?) {
    }

    override fun onError(code: Int, msg: String?) {
    }

}
