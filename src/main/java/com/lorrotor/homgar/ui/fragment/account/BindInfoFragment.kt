/*
 * Shows the phone number or email bound to Business.mUser and offers to change or unbind it.
 * initView fills the texts by bindType, with 1 meaning phone and any other value email. initData
 * opens ChangeBindFragment with account and bindType. The unbind link opens a HintDialog whose
 * confirm action is UnbindThirdPartyClick, and it is hidden when the user's other contact field is
 * empty.
 */
package com.lorrotor.homgar.ui.fragment.account

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import app.data.store.LocalDataStore
import presenters.BindInfoPresenter
import views.BindInfoView
import text.StringKey
import app.text.TextManager
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import app.ui.ClickBinder

class BindInfoFragment : BaseMvpFragment<BindInfoPresenter>(), BindInfoView {
    /**
     * Exposed to Java as a plain public field; holds 1 until initView reads the argument.
     */
    @JvmField
    var bindType = 1
    private var account: String? = null
    private lateinit var txtBindEmail: TextView
    private lateinit var btnChangeEmail: Button
    private lateinit var txtUnbind: TextView
    private lateinit var txtTitle: TextView
    private lateinit var btnBack: ImageView
    private lateinit var tvTitle: TextView
    private lateinit var txtChangeEmailHint: TextView
    override fun initView() {
        mPresenter = BindInfoPresenter()
        mPresenter.view = this
        txtBindEmail = requireView().findViewById(R.id.txt_bind_email)
        btnChangeEmail = requireView().findViewById(R.id.btn_change_email)
        txtUnbind = requireView().findViewById(R.id.txt_unbind)
        btnBack = requireView().findViewById(R.id.btnBack)
        txtTitle = requireView().findViewById(R.id.txt_title)
        tvTitle = requireView().findViewById(R.id.tvTitle)
        txtChangeEmailHint = requireView().findViewById(R.id.txt_change_email_hint)

        // Null when the argument is absent; passed as is to ChangeBindFragment.
        account = requireArguments().getString("account")
        bindType = requireArguments().getInt("bindType", 1)

        if (bindType == 1) {
            Business.mUser.let {
                // The number is shown as "areaCode-phone"; an empty or null area code is replaced
                // by the code of the country found for the user's isocode, so areaCode "" with
                // country code "44" gives "44-" plus the phone, and no country match gives "-"
                // plus the phone.
                var areaCode = Business.mUser?.areaCode
                var bindPhone = ""
                if (areaCode != null) {
                    if (areaCode.isEmpty()) {
                        areaCode = LocalDataStore.getCountryByName(Business.mUser?.isocode?: "")?.code ?: ""
                    }
                    bindPhone = areaCode + "-" + Business.mUser?.phone
                } else {
                    val countryCode = LocalDataStore.getCountryByName(Business.mUser?.isocode?: "")
                    bindPhone = countryCode?.code.orEmpty() + "-" + Business.mUser?.phone
                }
                txtBindEmail.text = bindPhone
            }
            btnChangeEmail.text = TextManager.getText(StringKey.CHANGE_PHONE_NUMBER)
            txtTitle.text = TextManager.getText(StringKey.YOUR_PHONE_NUMBER)
            tvTitle.text = TextManager.getText(StringKey.COMMON_PHONE_NUMBER)
            txtChangeEmailHint.text =
                TextManager.getText(StringKey.CHANGE_PHONE_NUMBER_HINT)
            // Unbinding the phone is offered only when an email is also on record; the email
            // branch below mirrors this with the phone.
            if (Business.mUser?.email.isNullOrEmpty()) {
                txtUnbind.visibility = View.GONE
            }
        } else {
            txtBindEmail.text = Business.mUser?.email
            btnChangeEmail.text = TextManager.getText(StringKey.CHANGE_EMAIL)
            txtTitle.text = TextManager.getText(StringKey.YOUR_EMAIL)
            tvTitle.text = TextManager.getText(StringKey.COMMON_EMAIL_ADDRESS)
            txtChangeEmailHint.text =
                TextManager.getText(StringKey.CHANGE_EMAIL_HINT)
            if (Business.mUser?.phone.isNullOrEmpty()) {
                txtUnbind.visibility = View.GONE
            }
        }
        txtUnbind.text = TextManager.getText(StringKey.COMMON_UNBIND)
    }

    override fun initData() {
        ClickBinder.bind(btnChangeEmail) {
            val bundle = Bundle()
            bundle.putString("account", account)
            bundle.putInt("bindType", bindType)
            val fragment = ChangeBindFragment()
            fragment.arguments = bundle
            startFragment(fragment)
        }
        ClickBinder.bind(btnBack) {
            popBackStack()
        }

        // Chosen once when initData runs, so the dialog text follows the bindType set in initView.
        val hintText: String =
            if (bindType == 1) TextManager
                .getText(StringKey.UNBIND_PHONE_NUMBER_HINT) else TextManager
                .getText(StringKey.UNBIND_EMAIL_HINT)

        ClickBinder.bind(txtUnbind) {
            val builder = HintDialog.DialogBuilder(getAppContext())
            builder.setHintText(hintText)
            // The dialog can be dismissed with back but not by touching outside it.
            builder.dialog.setCancelable(true)
            builder.dialog.setCanceledOnTouchOutside(false)
            builder.setConfirmListener(  TextManager.getText(StringKey.BUTTON_OK_TEXT),
                UnbindThirdPartyClick(this@BindInfoFragment)
            )
            builder.fitHintGravity(false).show()
        }
    }

    /**
     * Before leaving, Business.lastAccount gets the contact that is not shown here: the email in
     * phone mode, the phone in email mode, or "" when that value is null.
     */
    override fun OnBackPressed() {
        if (bindType == 1) {
            Business.lastAccount = Business.mUser?.email ?: ""
        } else {
            Business.lastAccount = Business.mUser?.phone ?: ""
        }
        popBackStack()
    }

    override fun getLayoutId(): Int = R.layout.fragment_bind_info

}
