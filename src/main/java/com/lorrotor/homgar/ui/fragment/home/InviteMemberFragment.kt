/*
 * Screen for inviting a member by phone number or email, checked against the member list passed in
 * the fragment arguments. onCreate reads that list, initView binds the views and creates the
 * presenter, and initData wires the back button, the invite button and the input watcher. onResume
 * attaches this view to the presenter, fills in the texts and picks the input mode from the last
 * area code. An area-code effect re-runs that mode choice, and a successful invite shows a toast
 * and leaves the screen.
 */
package com.lorrotor.homgar.ui.fragment.home

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.Patterns
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import app.activity.ReactViewUtils
import app.ui.onClick
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.Member
import com.lorrotor.homgar.msg.AreaCodeEffect
import com.qmuiteam.qmui.arch.effect.QMUIFragmentEffectHandler
import app.device.mvp.InviteMemberView
import app.ui.adapter.ViewUtilsKt.setTextFromResult
import app.device.InviteMemberPresenter
import text.StringKey
import app.text.TextManager
import app.text.ToastUtil

class InviteMemberFragment : BaseMvpFragment<InviteMemberPresenter>(), InviteMemberView {

    lateinit var titleView: TextView
    lateinit var accountInput: EditText
    lateinit var inviteButton: Button
    lateinit var backButton: ImageButton

    /**
     * Stays null when the arguments have no "members" list, and then the duplicate check on invite
     * is skipped.
     */
    var members: ArrayList<Member>? = null

    // 0 表示手机号或邮箱，1 表示仅邮箱
    var accountType = 0
    companion object {

        const val INITIAL_FLAG = 0
    }
    override fun initView() {
        // The presenter is created here, but its view is only assigned in onResume.
        presenter = InviteMemberPresenter()
        backButton = requireView().findViewById<ImageButton>(R.id.btnBack)
        inviteButton = requireView().findViewById<Button>(R.id.btnInvited)
        accountInput = requireView().findViewById<EditText>(R.id.etAccount)
        titleView = requireView().findViewById<TextView>(R.id.tvTitle)

    }

    override fun initData() {
        backButton.onClick {
            popBackStack()
        }

        inviteButton.onClick {
            val account = accountInput.text.toString()

            val areaCode = Business.getLastAreaCode()
            var currentAccount = account

            var isExist = false

            // Emails are compared exactly against each member's email. Anything else is treated as
            // a phone number. With area code "86" and input "13800000000", the input becomes
            // "86-13800000000" and is compared with "86-" plus each member's phone.
            members?.let { memberList ->
                val isEmailAddress = Patterns.EMAIL_ADDRESS.matcher(currentAccount).matches()

                if (isEmailAddress) {
                    memberList.forEach {
                        if (account == it.email) {
                            isExist = true
                        }
                    }
                } else {
                    currentAccount = "$areaCode-$currentAccount"
                    memberList.forEach {
                        val compareMemberAccount = "$areaCode-${it.phone}"
                        if (currentAccount == compareMemberAccount) {
                            isExist = true
                        }
                    }
                }
            }


            if (!isExist) {
                // Sends the raw input and the area code separately, not the prefixed string built
                // for the duplicate check.
                disposable = presenter.inviteMember(
                    accountInput.text.toString(),
                    Business.getLastAreaCode()
                )
            } else {
                ToastUtil.showShortToast(TextManager.getText(StringKey.MEMBER_INVITE_MEMBER_EXIST))
            }
        }

        accountInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

            // Deletes one space at a time and searches again until none are left, so pasted text
            // loses every space.
            override fun afterTextChanged(s: Editable) {
                // 去掉输入中的所有空格
                var index = s.indexOf(' ')
                while (index >= 0) {
                    s.delete(index, index + 1)
                    index = s.indexOf(' ')
                }

                val item = s.toString()
                val enable = if (item.isEmpty()) {
                    false
                } else if (accountType == 0) {
                    (Patterns.PHONE.matcher(item).matches() && item.length == 11) || Patterns.EMAIL_ADDRESS.matcher(item)
                        .matches()
                } else {
                    Patterns.EMAIL_ADDRESS.matcher(item).matches()
                }

                // The button state depends only on the current text, so clearing the field turns
                // the button off.
                inviteButton.isEnabled = enable
            }

        })

    }


    override fun getLayoutId2(): Int = R.layout.fragment_invite_member


    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Registered in onAttach so area-code changes reach this fragment. The update runs on the
        // UI thread through the activity and is dropped if no activity is found.
        registerEffect(this, object : QMUIFragmentEffectHandler<AreaCodeEffect>() {
            override fun handleEffect(effect: AreaCodeEffect) {
                val activity = ReactViewUtils.getHomGarActivity(this@InviteMemberFragment)
                activity?.runOnUiThread {
                    updateInputMode()
                }
            }

            override fun shouldHandleEffect(effect: AreaCodeEffect): Boolean {
                // Effects with a null or empty area code are ignored.
                return !effect.areaCode.isNullOrEmpty()
            }
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requireArguments throws if the fragment was created without arguments.
        members = requireArguments().getParcelableArrayList("members")
    }

    override fun onResume() {
        super.onResume()
        presenter.view = this

        setTextFromResult(TextManager, StringKey.MEMBER_INVITE_TITLE, titleView)
        inviteButton.text = TextManager.getText(StringKey.BUTTON_INVITE_TEXT)
        // Runs on every resume so the mode follows any area-code change made while this screen was
        // hidden.
        updateInputMode()
    }

    fun updateInputMode() {
        val areaCode = Business.getLastAreaCode()
        // Only "86" allows phone or email input; every other area code allows email only.
        if (areaCode == "86") {
            accountType = 0
            accountInput.hint = TextManager.getText(StringKey.LOGIN_ACCOUNT)
            // The text is cleared only when the input type actually changes, so repeated calls
            // keep what was typed. accountType is set first, so the watcher checks the cleared
            // text under the new mode.
            if (accountInput.inputType != InputType.TYPE_CLASS_TEXT) {
                accountInput.text.clear()
                accountInput.inputType = InputType.TYPE_CLASS_TEXT
            }
        } else {
            accountType = 1
            accountInput.hint = TextManager.getText(StringKey.REGISTER_EMAIL)
            if (accountInput.inputType != (InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)) {
                accountInput.text.clear()
                accountInput.inputType = (InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
            }
        }
    }


    /**
     * Shows the success toast and then leaves the screen.
     */
    override fun onInviteSuccess() {
        ToastUtil.showShortToast(TextManager.getText(StringKey.MEMBER_INVITE_INVITE_SUC))
        popBackStack()
    }

}
