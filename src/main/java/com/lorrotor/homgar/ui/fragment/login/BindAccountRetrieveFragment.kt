/*
 * Lets the user choose whether the phone number or the email of Business.mUser receives a
 * password-retrieval verification code. Each row is shown only when its value is non-empty, and
 * phoneSelected together with the two check images tracks the current choice. Pressing send stores
 * the chosen value in account and asks the presenter to send the code. When the presenter later
 * calls openVerifyCodeScreen, that same account is passed on to
 * BindAccountRetrieveVerifyCodeFragment. This means account must be set by the send click before
 * that callback runs.
 */
package com.lorrotor.homgar.ui.fragment.login

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.data.store.LocalDataStore
import app.device.SendCodePresenter
import app.device.mvp.LoginView
import text.StringKey
import app.text.TextManager
import app.ui.adapter.ViewUtilsKt.setTextFromResult
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.ui.fragment.account.BindAccountRetrieveVerifyCodeFragment
import com.lorrotor.homgar.ui.widget.HGImageButton
import app.ui.ClickBinder

class BindAccountRetrieveFragment : BaseMvpFragment<SendCodePresenter>(),
    LoginView {

    lateinit var textEmail: TextView
    lateinit var textPhone: TextView

    lateinit var btnSendCode: TextView

    lateinit var llEmail: View
    lateinit var llPhone: View

    lateinit var tvTitle: TextView
    lateinit var btnBack: HGImageButton

    lateinit var imgPhoneSelected: ImageView
    lateinit var imgEmailSelected: ImageView
    lateinit var txtForgotPasswordHint: TextView

    lateinit var selectImage: Drawable
    lateinit var unselectImage: Drawable

    /**
     * Defaults to phone, and stays true when the user has a phone or has neither phone nor email.
     */
    var phoneSelected = true
    /**
     * Holds the value sent by the last send click. It stays empty until then.
     */
    var account = ""

    override fun getLayoutId2(): Int {
        return R.layout.fragment_bind_account_retrieve
    }

    override fun initView() {
        this.presenter = SendCodePresenter()
        presenter.view = this
        textEmail = requireView().findViewById(R.id.text_email)
        textPhone = requireView().findViewById(R.id.text_phone)

        btnSendCode = requireView().findViewById(R.id.btn_send_code)

        llEmail = requireView().findViewById(R.id.ll_email)
        llPhone = requireView().findViewById(R.id.ll_phone)

        btnBack = requireView().findViewById(R.id.btnBack)

        tvTitle = requireView().findViewById(R.id.tvTitle)

        txtForgotPasswordHint = requireView().findViewById(R.id.txt_forgot_password_hint)

        imgPhoneSelected = requireView().findViewById(R.id.img_phone_selected)
        imgEmailSelected = requireView().findViewById(R.id.img_email_selected)

        // mutate() gives this fragment its own drawable state instead of the one shared by every
        // user of the resource.
        selectImage =
            @Suppress("DEPRECATION")
            this.resources.getDrawable(R.mipmap.home_list_selected_homgar).mutate()

        unselectImage =
            @Suppress("DEPRECATION")
            this.resources.getDrawable(R.mipmap.home_list_unselect_homgar).mutate()

        // Both rows start unselected, and the branches below mark at most one of them.
        imgPhoneSelected.setImageDrawable(unselectImage)
        imgEmailSelected.setImageDrawable(unselectImage)

        // When the user has both a phone and an email, the phone row is preselected.
        if (!Business.mUser?.phone.isNullOrEmpty()) {
            llPhone.visibility = View.VISIBLE
            phoneSelected = true
            imgPhoneSelected.setImageDrawable(selectImage)
            // The area code prefix comes from areaCode when it is non-empty. Otherwise it is the
            // country code looked up by isocode, or empty if that lookup fails. For example,
            // areaCode "44" and phone "7700" give "44-7700", while an empty areaCode with a failed
            // lookup gives "-7700".
            textPhone.text = if (Business.mUser != null && Business.mUser?.areaCode != null) {
                "${if (Business.mUser?.areaCode.isNullOrEmpty()) LocalDataStore.getCountryByName(Business.mUser?.isocode ?: "")?.code.orEmpty() else Business.mUser?.areaCode}-${Business.mUser?.phone}"
            } else {
                "${LocalDataStore.getCountryByName(Business.mUser?.isocode ?: "")
                    ?.code.orEmpty()}-${Business.mUser?.phone}"
            }
        }
        if (!Business.mUser?.email.isNullOrEmpty()) {
            llEmail.visibility = View.VISIBLE
            textEmail.text = Business.mUser?.email
            // Email is preselected only when there is no phone.
            if (Business.mUser?.phone.isNullOrEmpty()) {
                phoneSelected = false
                imgEmailSelected.setImageDrawable(selectImage)
            }
        }

        setTextFromResult(TextManager.lookup, StringKey.LOGIN_FORGET_PWD, this.tvTitle)
        this.txtForgotPasswordHint.text = TextManager.lookup
            .getText(StringKey.CHOOSE_METHOD_RECEIVE_CODE_HINT)
        this.btnSendCode.text = TextManager.lookup.getText(StringKey.REGISTER_SEND_CODE)
    }


    /**
     * Reads the account saved by the most recent send click.
     */
    override fun openVerifyCodeScreen() {
        val bundle = Bundle()
        bundle.putString("account", account)
        startFragment(BindAccountRetrieveVerifyCodeFragment().apply {
            arguments = bundle
        })
    }

    override fun initData() {
        ClickBinder.bindClick(btnSendCode)
        {
            // The phone value sent here is the bare number, without the area code prefix shown in
            // textPhone.
            account =
                if (phoneSelected) Business.mUser?.phone.toString() else Business.mUser?.email.toString()
            // The handle returned by the presenter is kept in disposable.
            disposable = presenter.sendVerificationCode(account)
        }

        // Tapping a row switches both check images so that exactly one appears selected.
        ClickBinder.bindClick(llPhone) {
            phoneSelected = true
            imgPhoneSelected.setImageDrawable(selectImage)
            imgEmailSelected.setImageDrawable(unselectImage)
        }
        ClickBinder.bindClick(llEmail) {
            phoneSelected = false
            imgPhoneSelected.setImageDrawable(unselectImage)
            imgEmailSelected.setImageDrawable(selectImage)
        }
        ClickBinder.bindClick(btnBack) { this.popBackStack() }
    }
}
