/*
 * Shows one home member's name, photo, account and role, and lets the user change that member's
 * manager right, delete the member, or open the ownership transfer screen. The member and the full
 * member list come from the fragment arguments in onCreate, and initView binds the views and
 * creates the MemberRightController presenter. Listeners set up in initData send requests to the
 * presenter. Its callbacks update the local member, publish an effect through notifyEffect and,
 * after a delete or transfer, pop back. onResume sets the localized labels and then calls
 * refreshInfo, which decides which controls are shown for owners and non-owners.
 */
package com.lorrotor.homgar.ui.fragment.home

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.glide.checkLoad
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.Member
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.msg.MemberDeleteEffect
import com.lorrotor.homgar.msg.OwnerTransferEffect
import com.lorrotor.homgar.msg.RightChangeEffect
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import app.device.MemberRightController
import mvp.MemberSettingsView
import app.dispatch2.DeferredUiRunnable
import text.StringKey
import app.text.StringResources
import app.text.VibratorUtils
import com.bumptech.glide.Glide
import app.ui.ClickBinder

import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.RequestOptions
import org.greenrobot.eventbus.Subscribe
class MemberSettingsFragment : BaseMvpFragment<MemberRightController>(), MemberSettingsView {

    override fun getLayoutId2(): Int {
        return R.layout.fragment_member_settings
    }

    private lateinit var backButton: ImageButton
    private lateinit var deleteButton: Button
    private lateinit var manageCheckBox: CheckBox
    private lateinit var transferLayout: RelativeLayout
    private lateinit var titleView: TextView
    private lateinit var accountView: TextView
    private lateinit var nameTitleView: TextView
    private lateinit var nameView: TextView
    private lateinit var accountTitleView: TextView
    private lateinit var profilePicTitleView: TextView
    private lateinit var roleView: TextView
    private lateinit var roleItemView: TextView
    private lateinit var transferOwnerView: TextView
    private lateinit var profilePicView: ImageView

    /**
     * Read from the "member" argument in onCreate and accessed null-safely everywhere; a rightCode
     * of 1 is shown as a checked manager box, and any other value as unchecked.
     */
    var member: Member? = null
    /**
     * Passed to TransferOwnerFragment as a shallow clone, so that screen gets its own list object,
     * while the Member objects in it stay shared.
     */
    var members: ArrayList<Member>? = null

    /**
     * Called by the presenter once ownership has moved to account; publishes the effect before
     * leaving this screen.
     */
    override fun onTransferOwner(account: String) {
        notifyEffect(OwnerTransferEffect(account))
        popBackStack()
    }

    /**
     * Updates the local member and the checkbox only after the presenter confirms the change. For
     * example, right 1 checks the box and right 0 unchecks it.
     */
    override fun onRightChanged(right: Int, uid: String) {
        member?.rightCode = right
        manageCheckBox.isChecked = member?.rightCode == 1
        notifyEffect(RightChangeEffect(uid, right))
    }

    /**
     * Publishes the deletion for other screens, then leaves, since the shown member no longer
     * exists.
     */
    override fun onMemberDeleted(uid: String) {
        notifyEffect(MemberDeleteEffect(uid))
        popBackStack()
    }


    @SuppressLint("ClickableViewAccessibility")
    override fun initData() {
        ClickBinder.setOnClick(backButton) { popBackStack() }

        // A touch listener that always returns true consumes every event, so the box never toggles
        // itself. It changes only through onRightChanged. On ACTION_UP it requests the opposite of
        // the current state: unchecked sends 1 and checked sends 0. If member is null, no request
        // is sent, but the touch is still consumed.
        manageCheckBox.setOnTouchListener { v, event ->
            if (event.action == MotionEvent.ACTION_UP)
                member?.let {
                    VibratorUtils.vibrate2(appContext)
                    disposable = if(!manageCheckBox.isChecked) presenter.setMemberRight(1, it.uid)
                    else presenter.setMemberRight(0, it.uid)
                }
            true
        }

        ClickBinder.setOnClick(transferLayout) {
            val bundle = Bundle()
            bundle.putParcelable("member", member)
            bundle.putParcelableArrayList("members", members?.clone() as ArrayList<Member>)
            startFragment(TransferOwnerFragment().apply { arguments = bundle })
        }

        // Deletion goes through a confirmation dialog; the confirm action is handed to
        // MemberDeleteHandler with this fragment.
        ClickBinder.setOnClick(deleteButton) {
            val dialogBuilder = HintDialog.DialogBuilder(appContext)
            dialogBuilder.setContent(
                StringResources.StringLookup.getText(StringKey.MEMBER_SETTINGS_DELETE_HINT)
            )
            val confirmText = StringResources.StringLookup.getText(StringKey.BUTTON_CONFIRM_TEXT)
            dialogBuilder.setConfirmListener(
                confirmText,
                MemberDeleteHandler(this)
            )
            dialogBuilder.fitHintGravity(false).show()
        }

    }

    /**
     * Uses requireView, so it must run after the fragment's view exists. It also sets up the
     * presenter that the listeners and onResume rely on.
     */
    override fun initView() {
        presenter = MemberRightController()
        presenter.view = this

        backButton = requireView().findViewById(R.id.btnBack)
        deleteButton = requireView().findViewById(R.id.btnDelete)
        manageCheckBox = requireView().findViewById(R.id.cbManager)
        transferLayout = requireView().findViewById(R.id.rlTransfer)
        titleView = requireView().findViewById(R.id.tvTitle)
        accountView = requireView().findViewById(R.id.tvAccount)
        nameTitleView = requireView().findViewById(R.id.tvNameTitle)
        nameView = requireView().findViewById(R.id.tvName)
        accountTitleView = requireView().findViewById(R.id.tvAccountTitle)
        profilePicTitleView = requireView().findViewById(R.id.tvProPic)
        roleView = requireView().findViewById(R.id.tvRole)
        roleItemView = requireView().findViewById(R.id.tvRoleItem)
        transferOwnerView = requireView().findViewById(R.id.tvTransferOwner)
        profilePicView = requireView().findViewById(R.id.ivProfilePic)
    }

    @Subscribe
    fun dealMsg(msg: EventMsg) {
        // Only messages in "multi" mode with UPDATE_MEMBER_COMPLETE are handled; that work is
        // deferred until the running animation ends. All other messages are ignored.
        if (msg.mode == "multi") {
            when (msg.action) {
                Action.UPDATE_MEMBER_COMPLETE ->
                    runAfterAnimation(DeferredUiRunnable(this, 25, msg))
                else -> {
                }
            }
        }
    }


    fun refreshInfo() {
        // Falls back to the display name when the nickname is null or empty. For example, nickname
        // "" and displayName "ann" show "ann".
        nameView.text = if (member?.nickname.isNullOrEmpty()) member?.displayName
        else member?.nickname

        Glide.with(this).checkLoad(member?.photo).placeholder(R.mipmap.img_profile_picture)
            .error(R.mipmap.img_profile_picture)
            .apply(RequestOptions.bitmapTransform(CircleCrop()))
            .into(profilePicView)
        accountView.text = member?.displayName
        // For the owner, the manager box and the delete button are hidden and the role text is
        // shown instead. The transfer row appears only when this owner's uid matches the logged-in
        // user's uid.
        if (member?.owner == 1) {
            manageCheckBox.visibility = View.GONE
            roleItemView.text = StringResources.StringLookup.getText(StringKey.MEMBER_SETTINGS_HOME_ROLE)
            roleView.text = StringResources.StringLookup.getText(StringKey.MEMBER_MANAGEMENT_OWNER)
            roleView.visibility = View.VISIBLE
            deleteButton.visibility = View.GONE
            if (member?.uid == Business.mUser?.uid) transferLayout.visibility = View.VISIBLE
            else transferLayout.visibility = View.GONE
        } else {
            roleItemView.text = StringResources.StringLookup.getText(StringKey.MEMBER_SETTINGS_MANAGER)
            manageCheckBox.visibility = View.VISIBLE
            roleView.visibility = View.GONE
            transferLayout.visibility = View.GONE
            manageCheckBox.isChecked = member?.rightCode == 1
            // For a non-owner, the manager box is editable and delete is offered only if the
            // current home's owner flag is 1. Otherwise the box just displays the right.
            if (Business.mSettingHome?.owner == 1) {
                manageCheckBox.isEnabled = true
                deleteButton.visibility = View.VISIBLE
            } else {
                manageCheckBox.isEnabled = false
                deleteButton.visibility = View.GONE
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requireArguments throws if the fragment was started without an arguments bundle.
        member = requireArguments().getParcelable("member")
        members = requireArguments().getParcelableArrayList("members")
    }

    override fun onResume() {
        super.onResume()
        // The presenter's view is set again on every resume, not only in initView.
        presenter.view = this
        titleView.text = StringResources.StringLookup.getText(StringKey.MEMBER_SETTINGS_TITLE)
        nameTitleView.text = StringResources.StringLookup.getText(StringKey.COMMON_NAME)
        profilePicTitleView.text = StringResources.StringLookup.getText(StringKey.ACCOUNT_PROFILE_PIC)
        accountTitleView.text = StringResources.StringLookup.getText(StringKey.ACCOUNT_ACCOUNT)
        roleItemView.text = StringResources.StringLookup.getText(StringKey.MEMBER_SETTINGS_HOME_ROLE)
        transferOwnerView.text = StringResources.StringLookup.getText(StringKey.MEMBER_SETTINGS_TRANSFER)
        deleteButton.text = StringResources.StringLookup.getText(StringKey.MEMBER_SETTINGS_DELETE)

        // Runs after the labels are set, so the branch in refreshInfo overrides the role label set
        // just above, for example with the manager text for a non-owner.
        refreshInfo()
    }

    companion object {
        const val POSITION: Int = 0
    }
}
