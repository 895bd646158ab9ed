/*
 * Shows one home member's name, picture, account and role, and lets the user change that member's
 * manager right, delete the member, or open the ownership transfer screen. The member and the full
 * member list come from the fragment arguments in onCreate. initViews binds the views and creates
 * the presenter, and onResume fills in the labels and draws the member. User actions go to
 * MemberSettingsPresenter, which reports back through onRightChanged, onMemberDeleted and
 * onOwnerTransferred; each of these broadcasts an effect, and the delete and transfer callbacks
 * also leave the screen.
 */
package com.lorrotor.homgar.ui.fragment

import android.annotation.SuppressLint
import android.graphics.drawable.StateListDrawable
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
import com.bumptech.glide.Glide
import org.greenrobot.eventbus.Subscribe
import mvp.MemberSettingsView
import ext.setOnPreventMultiClickListener
import app.text.TextManager
import text.StringKey
import imageload.LoadOptions
import presenter.MemberSettingsPresenter
import transform.CircleTransform

/**
 * Takes its data from arguments rather than loading it, so the arguments must hold "member", and
 * "members" is needed for the transfer screen.
 */
class MemberSettingsFragment:BaseMvpFragment<MemberSettingsPresenter>(),MemberSettingsView{

    private lateinit var backButton: ImageButton
    private lateinit var manageCheckBox: CheckBox
    private lateinit var transferLayout: RelativeLayout
    private lateinit var titleView: TextView
    private lateinit var accountView: TextView
    private lateinit var nameTitleView: TextView
    private lateinit var nameView: TextView
    private lateinit var accountTitleView: TextView
    private lateinit var proPicTitleView: TextView
    private lateinit var roleView: TextView
    private lateinit var roleItemView: TextView
    private lateinit var transferOwnerView: TextView
    private lateinit var deleteButton: Button
    private lateinit var profilePicView: ImageView

    /**
     * The member being shown; every read is null-safe, and onRightChanged updates its rightCode in
     * place so later redraws show the new right.
     */
    private var member: Member? = null
    /**
     * Member list that is only passed on to TransferOwnerFragment.
     */
    private var members: ArrayList<Member>? = null

    companion object {
        const val DEFAULT_INT = 0
    }

    /**
     * Receives bus messages; only those with type "multi" and action UPDATE_MEMBER_COMPLETE
     * matter, and the redraw waits until the running animation ends.
     */
    @Subscribe
    fun dealMsg(msg: EventMsg) {
        if (msg.type == "multi" && msg.action == Action.UPDATE_MEMBER_COMPLETE) {
            // Redraw once the member update has been applied
            runAfterAnimation { refreshViews() }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun bindListeners() {
        backButton.setOnPreventMultiClickListener {
            popBackStack()
        }
        // A touch listener is used instead of a click listener, and it always returns true, so the
        // checkbox never toggles itself; the checked state changes only through onRightChanged. On
        // release, an unchecked box asks for right 1 and a checked one for right 0. For example, a
        // member with rightCode 0 shows unchecked, so tapping calls changeRight(1, uid). Android
        // skips touch listeners on disabled views, so nothing is sent when the box is disabled. A
        // null member also sends nothing.
        manageCheckBox.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                if (event.action == MotionEvent.ACTION_UP) {
                    member?.apply {
                        pendingRequest = if (!manageCheckBox.isChecked) {
                            requirePresenter().changeRight(1, uid)
                        } else {
                            requirePresenter().changeRight(0, uid)
                        }
                    }

                }
                return true
            }
        })
        transferLayout.setOnPreventMultiClickListener {
            val bundle = Bundle()
            bundle.putParcelable("member", member)
            // Passes a shallow copy of the list, so the transfer screen cannot change this
            // fragment's list object.
            bundle.putParcelableArrayList("members", members?.clone() as ArrayList<Member>)
            val f = TransferOwnerFragment().also { it.arguments = bundle }
            startFragment(f)
        }

        deleteButton.setOnPreventMultiClickListener {

            // Deletion runs only after the confirm button in the hint dialog, with the member's
            // uid, which may be null.
            HintDialog.DialogBuilder(getHostContext()).let { v ->
                v.setHint(TextManager.TextLookup.getText(StringKey.MEMBER_SETTINGS_DELETE_HINT))
                v.setPositiveButton(TextManager.TextLookup.getText(StringKey.BUTTON_CONFIRM_TEXT)) { v1 ->
                    requirePresenter().deleteMember(member?.uid)
                }
                v.build().show()
            }
        }

    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requireArguments throws if the fragment was created without arguments.
        member = requireArguments().getParcelable("member")
        members = requireArguments().getParcelableArrayList("members")
    }
    override fun onResume() {
        super.onResume()
        // Sets the presenter's view again each time the screen comes back, so its callbacks reach
        // this fragment.
        requirePresenter().view = this
        titleView.text = TextManager.TextLookup.getText(StringKey.MEMBER_SETTINGS_TITLE)
        nameTitleView.text = TextManager.TextLookup.getText(StringKey.MEMBER_SETTINGS_NAME)
        proPicTitleView.text = TextManager.TextLookup.getText(StringKey.MEMBER_SETTINGS_PROFILE_PIC)
        accountTitleView.text = TextManager.TextLookup.getText(StringKey.MEMBER_SETTINGS_ACCOUNT)
        roleItemView.text = TextManager.TextLookup.getText(StringKey.MEMBER_SETTINGS_HOME_ROLE)
        transferOwnerView.text = TextManager.TextLookup.getText(StringKey.MEMBER_SETTINGS_TRANSFER)
        deleteButton.text = TextManager.TextLookup.getText(StringKey.MEMBER_SETTINGS_DELETE)
        // Runs after the labels are set because refreshViews overwrites roleItemView for non-owner
        // members.
        refreshViews()
    }

    /**
     * Must run before onResume, since every lateinit view field is set here.
     */
    override fun initViews() {
        mPresenter = MemberSettingsPresenter()
        requirePresenter().view = this

        backButton = requireView().findViewById(R.id.btnBack)
        deleteButton = requireView().findViewById(R.id.btnDelete)
        manageCheckBox = requireView().findViewById(R.id.cbManager)
        transferLayout = requireView().findViewById(R.id.rlTransfer)

        titleView = requireView().findViewById(R.id.tvTitle)
        accountView = requireView().findViewById(R.id.tvAccount)
        nameTitleView = requireView().findViewById(R.id.tvNameTitle)
        nameView = requireView().findViewById(R.id.tvName)
        accountTitleView = requireView().findViewById(R.id.tvAccountTitle)
        proPicTitleView = requireView().findViewById(R.id.tvProPic)
        roleView = requireView().findViewById(R.id.tvRole)
        roleItemView = requireView().findViewById(R.id.tvRoleItem)
        transferOwnerView = requireView().findViewById(R.id.tvTransferOwner)
        profilePicView = requireView().findViewById(R.id.ivProfilePic)


        // Gives the checkbox its own image for each of the four checked and enabled combinations,
        // so a disabled box still shows whether the member is a manager.
        val stateList = StateListDrawable()
        stateList.addState(
            arrayOf(-android.R.attr.state_checked, android.R.attr.state_enabled).toIntArray(),
            getHostContext().getDrawable(R.mipmap.img_plan_check_off)
        )
        stateList.addState(
            arrayOf(android.R.attr.state_checked, android.R.attr.state_enabled).toIntArray(),
            getHostContext().getDrawable(R.mipmap.img_plan_check_on)
        )
        stateList.addState(
            arrayOf(-android.R.attr.state_checked, -android.R.attr.state_enabled).toIntArray(),
            getHostContext().getDrawable(R.mipmap.img_plan_check_off_disable)
        )
        stateList.addState(
            arrayOf(android.R.attr.state_checked, -android.R.attr.state_enabled).toIntArray(),
            getHostContext().getDrawable(R.mipmap.img_plan_check_on_disable)
        )

        manageCheckBox.background = stateList

    }


    private fun refreshViews() {
        // Shows the nickname, or the display name when the nickname is null or empty.
        nameView.text = if(member?.nickname.isNullOrEmpty()) member?.displayName else member?.nickname
        val resource = getHostContext().getDrawable(R.mipmap.img_profile_picture)
        // Loads the photo from the image base URL into a circle, and shows the default profile
        // image while loading and on failure.
        Glide.with(this).checkLoad(Business.IMAGE_URL + member?.photo)
            .placeholder(resource)
            .error(resource)
            .apply(LoadOptions.ofTransform(CircleTransform()))
            .into(profilePicView)
        accountView.text = member?.displayName

        // Owners can't be made managers or deleted, so their checkbox and delete button are
        // hidden. Transfer is offered only when the owner shown is the logged-in user.
        if (member?.owner == 1) {
            manageCheckBox.visibility = View.GONE
            roleItemView.text = TextManager.TextLookup.getText(StringKey.MEMBER_SETTINGS_HOME_ROLE)
            roleView.text = TextManager.TextLookup.getText(StringKey.MEMBER_MANAGEMENT_OWNER)
            roleView.visibility = View.VISIBLE
            deleteButton.visibility = View.GONE
            if (member?.uid == Business.mUser?.uid) {
                transferLayout.visibility = View.VISIBLE
            } else {
                transferLayout.visibility = View.GONE
            }
        } else {
            roleItemView.text = TextManager.TextLookup.getText(StringKey.MEMBER_SETTINGS_MANAGER)
            manageCheckBox.visibility = View.VISIBLE
            roleView.visibility = View.GONE
            transferLayout.visibility = View.GONE
            // Checked exactly when rightCode is 1.
            manageCheckBox.isChecked = member?.rightCode == 1
            // The checkbox and delete button are active only when the current home's owner flag is
            // 1.
            if (Business.mSettingHome?.owner == 1) {
                manageCheckBox.isEnabled = true
                deleteButton.visibility = View.VISIBLE
            } else {
                manageCheckBox.isEnabled = false
                deleteButton.visibility = View.GONE
            }
        }
    }
    /**
     * Broadcasts the new owner's uid and closes the screen, because this member's role is now out
     * of date.
     */
    override fun onOwnerTransferred(uid: String?) {
        notifyEffect(OwnerTransferEffect(uid))
        popBackStack()
    }

    /**
     * Saves the new code before updating the box. For example, rightCode 1 sets the member's
     * rightCode to 1, checks the box and broadcasts RightChangeEffect(uid, 1).
     */
    override fun onRightChanged(rightCode: Int, uid: String) {
        member?.rightCode = rightCode
        manageCheckBox.isChecked = member?.rightCode == 1
        notifyEffect(RightChangeEffect(uid, rightCode))
    }

    /**
     * Broadcasts the deletion and leaves, since the member no longer exists.
     */
    override fun onMemberDeleted(uid: String?) {
        notifyEffect(MemberDeleteEffect(uid))
        popBackStack()
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_member_settings
    }

}
