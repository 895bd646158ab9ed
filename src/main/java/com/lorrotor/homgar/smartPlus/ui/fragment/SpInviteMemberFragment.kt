/*
 * A screen for inviting a member to join by phone number or email, checking first that the account
 * is not already in the member list it was given. onCreate reads that list from the arguments, and
 * onAttach registers a handler for area-code effects. onResume attaches the presenter's view, sets
 * the texts and calls refreshCountry. refreshCountry sets accountType, which decides whether phone
 * numbers are accepted. The text watcher and the invite click then use that mode, and the
 * presenter calls onInviteSuccess to close the screen. onResume relies on initView having already
 * filled the lateinit views.
 */
package com.lorrotor.homgar.smartPlus.ui.fragment

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.Patterns
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseFragment
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.Country
import com.lorrotor.homgar.bean.Member
import com.lorrotor.homgar.msg.AreaCodeEffect
import com.lorrotor.homgar.ui.fragment.login.CountryListFragment
import com.qmuiteam.qmui.arch.effect.QMUIFragmentEffectHandler

import app.device.mvp.InviteMemberView
import app.device.InviteMemberPresenter
import app.data.store.LocalDataStore
import text.StringKey
import app.text.TextManager
import app.text.ToastUtil
import app.ui.ClickBinder
import app.activity.ReactViewUtils

class SpInviteMemberFragment : BaseMvpFragment<InviteMemberPresenter>(), InviteMemberView {

    lateinit var accountInput: EditText
    /**
     * 0 accepts an 11-character phone number or an email, and 1 accepts only an email.
     * refreshCountry sets it from the area code.
     */
    var accountType = 0
    lateinit var backButton: ImageButton
    lateinit var countryLayout: LinearLayout
    lateinit var countryView: TextView
    lateinit var firstLine: View
    lateinit var iconImage: ImageView
    lateinit var inviteButton: Button
    /**
     * This is used only for the duplicate check on invite. If it is null, the check is skipped and
     * the invite is always sent.
     */
    var members: ArrayList<Member>? = null
    lateinit var secondLine: View
    lateinit var titleView: TextView

    companion object {
        const val MODE_DEFAULT = 0
    }

    override fun getLayoutId2(): Int {
        return R.layout.fragment_sp_invite_member
    }

    override fun initView() {
        // The presenter is created here, but its view is only set in onResume.
        presenter = InviteMemberPresenter()
        firstLine = requireView().findViewById<View>(R.id.line1)
        secondLine = requireView().findViewById<View>(R.id.line2)
        backButton = requireView().findViewById<ImageButton>(R.id.btnBack)
        countryLayout = requireView().findViewById<LinearLayout>(R.id.llCountry)
        inviteButton = requireView().findViewById<Button>(R.id.btnInvited)
        accountInput = requireView().findViewById<EditText>(R.id.etAccount)
        iconImage = requireView().findViewById<ImageView>(R.id.ivIcon1)
        titleView = requireView().findViewById<TextView>(R.id.tvTitle)
        countryView = requireView().findViewById<TextView>(R.id.tvCountry)
        // The first underline starts highlighted, and the focus listener in initData keeps it in
        // step with the input's focus after that.
        firstLine.setSelected(true)
    }

    override fun initData() {
        ClickBinder.bindClick(backButton) { popBackStack() }
        // The keyboard is hidden before the country list opens. refreshCountry runs again on
        // resume, or when an AreaCodeEffect with a non-empty area code arrives.
        ClickBinder.bindClick(countryLayout) {
            BaseFragment.hideKeyboard(accountInput)
            val bundle = Bundle()
            bundle.putInt("launcher_type", 1)
            startFragment(CountryListFragment().apply {
                arguments = bundle
                return@apply
            })
        }
        ClickBinder.bindClick(inviteButton) {
            val account = accountInput.getText().toString()
            val areaCode = Business.getLastAreaCode()
            var exist = false
            val list = members
            if (list != null) {
                // An email is matched to member.email exactly, so case counts. Any other text is
                // matched as a phone number.
                if (Patterns.EMAIL_ADDRESS.matcher(account).matches()) {
                    list.forEach { member ->
                        if (account == member.email) exist = true
                    }
                } else run {
                    // The same area code prefixes both sides, so this matches only when account
                    // equals member.phone. For example, "86-13800000000" matches a member whose
                    // phone is "13800000000".
                    val identifier = "$areaCode-$account"
                    list.forEach { member ->
                        if (identifier == "$areaCode-${member.phone}") exist = true
                    }
                }
            }
            if (exist) ToastUtil.showShortToast(
                TextManager.lookup.getText(StringKey.MEMBER_INVITE_MEMBER_EXIST)
            )
            else {
                // The text and area code are read again here, not taken from the values checked
                // above.
                disposable = presenter.inviteMember(
                    accountInput.getText().toString(), Business.getLastAreaCode()
                )
            }
        }
        accountInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(editable: Editable) {
                // Every space is removed. For example, "138 0000" becomes "1380000". Deleting text
                // here fires this watcher again, but that second pass finds no spaces and stops.
                var index: Int = editable.indexOf(' ')
                while (index >= 0) {
                    editable.delete(index, index + 1)
                    index = editable.indexOf(' ')
                }
                // In mode 0, "13800000000" passes because it matches PHONE and has 11 characters,
                // while "1380000" fails. An email passes in either mode.
                inviteButton.setEnabled(
                    editable.isNotEmpty() && if (accountType == 0) {
                        Patterns.PHONE.matcher(editable).matches() && editable.length == 11 ||
                            Patterns.EMAIL_ADDRESS.matcher(editable).matches()
                    } else {
                        Patterns.EMAIL_ADDRESS.matcher(editable).matches()
                    }
                )
            }
        })
        accountInput.setOnFocusChangeListener { _, hasFocus -> firstLine.setSelected(hasFocus) }
    }

    @SuppressLint("SetTextI18n")
    fun refreshCountry() {
        // If the lookup returns null or has an empty areaName, the text falls back to
        // Business.getCountry().
        val country: Country? = LocalDataStore.getCountryByIsoCode(Business.getIsoCode())
        if (country != null && country.areaName.isNotEmpty()) {
            countryView.text = "${country.areaName} +${country.code}"
        } else {
            countryView.text =
                Business.getCountry().areaName + " +" + Business.getCountry().code
        }
        // Only area code "86" allows phone numbers, and input type 1 is TYPE_CLASS_TEXT.
        if (Business.getLastAreaCode() == "86") {
            accountType = 0
            accountInput.hint = TextManager.lookup.getText(StringKey.LOGIN_ACCOUNT)
            // The text is cleared only when the input type actually changes, so a repeated refresh
            // keeps what the user typed.
            if (accountInput.getInputType() != 1) {
                accountInput.getText().clear()
                accountInput.setInputType(1)
            }
        } else {
            accountType = 1
            accountInput.hint = TextManager.lookup.getText(StringKey.REGISTER_EMAIL)
            if (accountInput.getInputType() != (InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)) {
                accountInput.getText().clear()
                accountInput.setInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
            }
        }
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        // requireArguments throws if the fragment was started without arguments.
        members = requireArguments().getParcelableArrayList("members")
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        registerEffect(this, object : QMUIFragmentEffectHandler<AreaCodeEffect>() {
            // Effects with a null or empty area code are ignored.
            override fun shouldHandleEffect(effect: AreaCodeEffect): Boolean {
                val safevalue = effect.areaCode
                return !safevalue.isNullOrEmpty()
            }

            override fun handleEffect(effect: AreaCodeEffect) {
                // The refresh is posted to the UI thread through the activity. If no activity is
                // returned, nothing runs.
                ReactViewUtils.getHomGarActivity(this@SpInviteMemberFragment)
                    ?.runOnUiThread { refreshCountry() }
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // The view is attached again on every resume, before the country refresh that may change
        // the mode.
        presenter.view = this
        titleView.text = TextManager.lookup.getText(StringKey.MEMBER_INVITE_TITLE)
        inviteButton.text = TextManager.lookup.getText(StringKey.BUTTON_INVITE_TEXT)
        refreshCountry()
    }

    /**
     * A successful invite shows a toast and leaves the screen.
     */
    override fun onInviteSuccess() {
        ToastUtil.showShortToast(TextManager.lookup.getText(StringKey.MEMBER_INVITE_INVITE_SUC))
        popBackStack()
    }
}
