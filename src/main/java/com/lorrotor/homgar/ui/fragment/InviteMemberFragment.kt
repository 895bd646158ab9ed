/*
 * Lets the user invite someone into the current home by phone number or e-mail. On resume the
 * texts are filled and updateCountryAndHint picks the country label and input mode from
 * Business.lastAreaCode; area-code effects run that update again. A text watcher enables the
 * invite button only when the input fits accountMode. A click first checks the passed member list
 * for the same account, then either shows an "exists" toast or posts a JSON invite request whose
 * result goes to presenter callbacks. onInviteSuccess shows a toast and pops back.
 */
package com.lorrotor.homgar.ui.fragment

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import app.ui.ClickBinder
import com.lorrotor.homgar.HomgarApp
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.HomgarClient
import com.lorrotor.homgar.api.http.ServiceGenerator
import com.lorrotor.homgar.api.http.configuration
import com.lorrotor.homgar.base.BaseFragment
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.Country
import com.lorrotor.homgar.bean.Member
import com.lorrotor.homgar.msg.AreaCodeEffect
import common.ActivityUtils
import common.ToastHolder
import app.device.mvp.InviteMemberView
import repository.CountryRepository
import text.StringKey
import app.text.TextManager
import app.device.InviteMemberPresenter
import presenter.PresenterCallback
import callback.PresenterErrorCallback2

import okhttp3.MediaType
import okhttp3.RequestBody

import org.json.JSONObject

import com.qmuiteam.qmui.arch.effect.QMUIFragmentEffectHandler
class InviteMemberFragment : BaseMvpFragment<InviteMemberPresenter>(), InviteMemberView {
    /**
     * 0 allows phone or e-mail (area code 86), 1 allows only e-mail; written by
     * updateCountryAndHint and read by the text watcher to decide whether the invite button is
     * enabled.
     */
    var accountMode = 0
    /**
     * Underline views; line1 is selected while etAccount lacks focus and line2 while it has it.
     */
    lateinit var line1: View
    lateinit var line2: View
    /**
     * Existing members from the arguments, used to block duplicate invites; when null the
     * duplicate check is skipped and any valid account is sent.
     */
    var members: ArrayList<Member>? = null

    lateinit var btnBack: ImageButton

    lateinit var llCountry: LinearLayout

    lateinit var btnInvited: Button

    lateinit var etAccount: EditText

    lateinit var ivIcon1: ImageView

    lateinit var tvTitle: TextView

    lateinit var tvCountry: TextView

    /**
     * The toast appears only if at least one activity is counted and the text is non-empty; any
     * earlier toast in ToastHolder is cancelled first so they don't stack. The fragment pops back
     * either way.
     */
    override fun onInviteSuccess() {
        val stringD = TextManager.TextLookup.getText(StringKey.MEMBER_INVITE_INVITE_SUC)
        if (HomgarApp.getInstance().activityCount > 0 && stringD.isNotEmpty()) {
            ToastHolder.toast?.cancel()
            val makeText: Toast = Toast.makeText(HomgarApp.getContext(), stringD, Toast.LENGTH_SHORT)
            ToastHolder.toast = makeText
            makeText?.setGravity(17, 0, 0)
            ToastHolder.toast?.show()
        }
        popBackStack()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // shouldHandleEffect drops effects whose area code is null or empty; handleEffect reruns
        // updateCountryAndHint on the UI thread because it touches views, and does nothing if the
        // fragment has no activity.
        registerEffect(this, object : QMUIFragmentEffectHandler<AreaCodeEffect> {
            override fun shouldHandleEffect(effect: AreaCodeEffect): Boolean {
                val areaCode: String? = effect.areaCode
                return !(areaCode == null || areaCode.length == 0)
            }

            override fun handleEffect(effect: AreaCodeEffect) {
                val activity: Activity? = ActivityUtils.getActivity(this@InviteMemberFragment)
                if (activity != null) {
                    activity.runOnUiThread {
                        this@InviteMemberFragment.updateCountryAndHint()
                    }
                }
            }
        })
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        // requireArguments throws when the fragment was started without a bundle; a bundle without
        // "members" just leaves the list null.
        members = requireArguments().getParcelableArrayList("members")
    }

    override fun onResume() {
        super.onResume()
        // The invite click reads presenter.view for showLoading and the main scheduler, so it
        // relies on this assignment having run.
        presenter.view = this
        tvTitle.setText(TextManager.TextLookup.getText(StringKey.MEMBER_INVITE_TITLE))
        btnInvited.setText(TextManager.TextLookup.getText(StringKey.BUTTON_INVITE_TEXT))
        updateCountryAndHint()
    }

    override val layoutId: Int
        get() = R.layout.fragment_invite_member

    /**
     * Creates the presenter and binds all views; line1 starts selected since the account field
     * begins unfocused.
     */
    override fun initViews() {
        presenter = InviteMemberPresenter()
        line1 = requireView().findViewById(R.id.line1)
        line2 = requireView().findViewById(R.id.line2)
        btnBack = requireView().findViewById(R.id.btnBack)
        llCountry = requireView().findViewById(R.id.llCountry)
        btnInvited = requireView().findViewById(R.id.btnInvited)
        etAccount = requireView().findViewById(R.id.etAccount)
        ivIcon1 = requireView().findViewById(R.id.ivIcon1)
        tvTitle = requireView().findViewById(R.id.tvTitle)
        tvCountry = requireView().findViewById(R.id.tvCountry)
        line1.setSelected(true)
    }

    /**
     * The app language picks the first argument to CountryRepository.findCountry: 1 for "zh-CN", 2
     * for "de", otherwise 0. If no country or an empty area name comes back, Business.country is
     * shown instead, e.g. area name "X" with code 49 gives "X +49".
     */
    fun updateCountryAndHint() {
        var country: Country? = null
        val business = Business
        if (business.language == "zh-CN") {
            country = CountryRepository.findCountry(1, business.isoCode)
        } else if (business.language == "de") {
            country = CountryRepository.findCountry(2, business.isoCode)
        } else {
            country = CountryRepository.findCountry(0, business.isoCode)
        }
        if (country != null && country.areaName.length > 0) {
            tvCountry.setText("${country.areaName} +${country.code}")
        } else {
            tvCountry.setText("${business.country.areaName} +${
                business.country.code
            }")
        }
        // Mainland China (+86) accepts phone or e-mail, elsewhere only e-mail
        if (business.lastAreaCode == "86") {
            // The field is cleared only when the input type really changes, so calling this again
            // in the same mode keeps what was typed.
            accountMode = 0
            etAccount.setHint(TextManager.TextLookup.getText(StringKey.LOGIN_ACCOUNT))
            if (etAccount.getInputType() != 1) {
                etAccount.getText().clear()
                etAccount.setInputType(1)
            }
        } else {
            accountMode = 1
            etAccount.setHint(TextManager.TextLookup.getText(StringKey.REGISTER_EMAIL))
            if (etAccount.getInputType() != 33) {
                etAccount.getText().clear()
                etAccount.setInputType(33)
            }
        }
    }

    override fun initListeners() {
        ClickBinder.onClick(btnBack) {
            popBackStack()
        }
        ClickBinder.onClick(llCountry) {
            // The keyboard is hidden before the country list opens so it does not stay over the
            // new screen.
            BaseFragment.hideKeyboard(etAccount)
            val bundle: Bundle = Bundle()
            bundle.putInt("launcher_type", 1)
            val fragment: CountryListFragment = CountryListFragment()
            fragment.arguments = bundle
            startFragment(fragment)
        }
        ClickBinder.onClick(btnInvited) {
            // An e-mail is compared with displayName as typed; anything else is compared as
            // "areaCode-account", e.g. area code 86 and 13800000000 give "86-13800000000". The
            // loops don't stop early, but any match makes the result true.
            val account: String = etAccount.getText().toString()
            val business = Business
            val areaCode: String = business.lastAreaCode
            // Phone members are listed as "areaCode-number"
            val flag: Boolean = if (members != null) {
                val matches: Boolean =
                    android.util.Patterns.EMAIL_ADDRESS.matcher(account).matches()
                var flag2: Boolean
                if (matches) {
                    flag2 = false
                    for (member: Member in members!!) {
                        if (account == member.displayName) {
                            flag2 = true
                        }
                    }
                } else {
                    val phoneAccount: String = "$areaCode-$account"
                    flag2 = false
                    for (member2: Member in members!!) {
                        if (phoneAccount == member2.displayName) {
                            flag2 = true
                        }
                    }
                }
                flag2
            } else {
                false
            }
            if (!flag) {
                // The account is read again from the field. A matching e-mail goes as "email";
                // otherwise it goes as "phone" plus the current "areaCode". If no setting home
                // exists, the null HID means org.json leaves the key out.
                val inviteAccount: String = etAccount.getText().toString()
                val areaCode2: String = business.lastAreaCode
                presenter.view?.showLoading()
                val createHomgarService: HomgarClient =
                    ServiceGenerator.createHomgarService(business.mToken)
                val jSONObject: JSONObject = JSONObject()
                jSONObject.put(
                    "HID",
                    business.mSettingHome?.HID
                )
                if (android.util.Patterns.EMAIL_ADDRESS.matcher(inviteAccount).matches()) {
                    jSONObject.put("email", inviteAccount)
                } else {
                    jSONObject.put("phone", inviteAccount)
                    jSONObject.put("areaCode", areaCode2)
                }
                val create: RequestBody = RequestBody.create(
                    MediaType.parse("application/json; charset=utf-8"),
                    jSONObject.toString()
                )
                // The inviteMember call is wrapped by configuration, then d is called with the
                // view's main scheduler, and a subscribes with the presenter-bound success and
                // error callbacks; the returned subscription is kept in the fragment's field.
                val bound =
                    configuration(
                        createHomgarService.inviteMember(create)
                    ).d(
                        (presenter.view as InviteMemberView).getMainScheduler()
                    )
                val inviteMemberPresenter = presenter as InviteMemberPresenter
                subscription = bound.a(
                    PresenterCallback(inviteMemberPresenter, 8),
                    PresenterErrorCallback2(inviteMemberPresenter, 16)
                )
            } else {
                // A matching member sends no request; only the "member exists" toast is shown,
                // under the same activity-count and empty-text rule as on success.
                val stringD =
                    TextManager.TextLookup.getText(StringKey.MEMBER_INVITE_MEMBER_EXIST)
                if (HomgarApp.getInstance().activityCount > 0 && stringD.isNotEmpty()) {
                    ToastHolder.toast?.cancel()
                    val makeText: Toast =
                        Toast.makeText(HomgarApp.getContext(), stringD, Toast.LENGTH_SHORT)
                    ToastHolder.toast = makeText
                    makeText?.setGravity(17, 0, 0)
                    ToastHolder.toast?.show()
                }
            }
        }
        val accountWatcher = object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {}
            override fun beforeTextChanged(
                charSequence: CharSequence,
                i: Int,
                i2: Int,
                i3: Int
            ) {
            }

            override fun onTextChanged(
                charSequence: CharSequence,
                i: Int,
                i2: Int,
                i3: Int
            ) {
                // In mode 0, since && binds tighter than ||, the input must be 11 characters
                // matching PHONE, or a valid e-mail; mode 1 needs a valid e-mail. E.g.
                // "13800000000" enables the button in mode 0 but not in mode 1.
                btnInvited.setEnabled(
                    charSequence.length != 0 && (if (accountMode == 0) {
                        charSequence.length == 11 && android.util.Patterns.PHONE.matcher(
                            charSequence
                        ).matches() || android.util.Patterns.EMAIL_ADDRESS.matcher(
                            charSequence
                        ).matches()
                    } else {
                        android.util.Patterns.EMAIL_ADDRESS.matcher(charSequence)
                            .matches()
                    })
                )
            }
        }
        etAccount.addTextChangedListener(accountWatcher)
        // Moves the selected underline to line2 while the field has focus and back to line1 when
        // it loses it.
        etAccount.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                line1.setSelected(false)
                line2.setSelected(true)
            } else {
                line1.setSelected(true)
                line2.setSelected(false)
            }
        }
    }

    companion object {
        const val DEFAULT_ARG = 0
    }
}
