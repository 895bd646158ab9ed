/*
 * Collects a new phone number or email to bind, checks it as the user types, and asks
 * VerifyCodePresenter to send a code to it. initView reads the arguments into fields and looks up
 * the views. initData wires the clicks and the input watcher, and onResume switches the page
 * between phone and email mode from bindType. Once the presenter reports the code was sent,
 * onCodeSent passes the typed account, tmpSign, bindType and the change flag to
 * BindVerifyCodeFragment. A bindType of 1 selects phone mode, and any other value takes the email
 * path.
 */
package com.lorrotor.homgar.ui.fragment.account

import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.Patterns
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.data.store.LocalDataStore
import app.device.VerifyCodePresenter
import app.device.mvp.BindVerifyCodeView
import text.StringKey
import app.text.TextManager
import app.text.ValidEmailDomains
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.Country
import com.lorrotor.homgar.bean.User
import app.ui.ClickBinder

class BindFragment : BaseMvpFragment<VerifyCodePresenter>(), BindVerifyCodeView {
    /**
     * True when an existing binding is being replaced; it picks send-code type 4 instead of 3 and
     * keeps the temporary-email link hidden.
     */
    private var changeBindAccount = false
    private var bindType = 1
    private  var account = ""
    /**
     * Token read from the arguments and forwarded unchanged to sendCode and to the verify page.
     */
    private var tmpSign = ""
    private lateinit var etAccount: EditText
    private lateinit var btnSendCode: Button
    private lateinit var imgClean: ImageView
    private lateinit var txtTemporaryEmailAddress: TextView
    private lateinit var imgBack: ImageView
    private lateinit var txtTitle: TextView
    private lateinit var txtHint: TextView
    private lateinit var tvCountry: TextView
    private lateinit var llCountry: LinearLayout
    /**
     * Nullable because it is only assigned inside the check below, so every use goes through a
     * safe call.
     */
    private var tvInvalidEmailHint: TextView? = null
    override fun initView() {
        mPresenter = VerifyCodePresenter()
        mPresenter.view = this
        etAccount = requireView().findViewById(R.id.etEmailAddress)
        btnSendCode = requireView().findViewById(R.id.btn_send_code)
        imgClean = requireView().findViewById(R.id.img_clean)
        imgBack = requireView().findViewById(R.id.img_back)
        txtTitle = requireView().findViewById(R.id.txt_title)
        txtHint = requireView().findViewById(R.id.txt_hint)
        llCountry = requireView().findViewById(R.id.llCountry)
        tvCountry = requireView().findViewById(R.id.tvCountry)
        txtTemporaryEmailAddress = requireView().findViewById(R.id.txt_temporary_email_address)
        // The invalid-email hint view is only looked up for this brand
        if ("Alderbrook" != "Mistvale") {
            tvInvalidEmailHint = requireView().findViewById(R.id.tvInvalidEmailHint)
        }

        // requireArguments throws if the fragment was created without arguments; missing keys fall
        // back to false, "" and 1.
        changeBindAccount = requireArguments().getBoolean("isChangeBindAccount", false)
        tmpSign = requireArguments().getString("tmpSign", "")

        account = requireArguments().getString("account", "")
        bindType = requireArguments().getInt("bindType", 1)
        btnSendCode.text = TextManager.getText(StringKey.REGISTER_SEND_CODE)
        txtHint.text= TextManager.getText(StringKey.CHANGE_EMAIL_HINT)
        txtTemporaryEmailAddress.text= TextManager.getText(StringKey.COMMON_TEMPORARY_EMAIL)

        tvInvalidEmailHint?.text = TextManager.getText(StringKey.EMAIL_FORMAT_ERR_HINT)
    }

    override fun initData() {
        ClickBinder.bind(btnSendCode) {
            val type: Int
            // Type 4 for changing an existing binding and 3 for a first one; the input is sent as
            // it stands, already stripped of spaces by the watcher.
            type = if (changeBindAccount) 4 else 3
            mPresenter.sendCode(type, etAccount.text.toString(), tmpSign)
        }

        ClickBinder.bind(txtTemporaryEmailAddress) {
            // When opened from the temporary-email page, this goes back to that page instead of
            // opening another copy of it.
            if (requireArguments().getBoolean("isFromTemporary", false)) {
                popBackStack()
            } else {
                val bundle = Bundle()
                bundle.putBoolean("isFromBind", true)
                val fragment = TemporaryEmailAddressFragment()
                fragment.arguments = bundle
                startFragment(fragment)
            }
        }
        etAccount.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable) {
                // 删除所有空格
                var index: Int = s.indexOf(' ')
                while (index >= 0) {
                    s.delete(index, index + 1)
                    index = s.indexOf(' ')
                }

                // The send button ends up enabled only if this becomes true; empty text leaves it
                // false and hides the clear icon.
                var isValid = false
                tvInvalidEmailHint?.visibility = View.INVISIBLE
                if (s.length != 0) {
                    // Phone mode needs a Patterns.PHONE match and exactly 11 characters: "138 0013
                    // 8000" becomes 11 digits after space removal and passes, while "+15550100"
                    // has 9 and fails.
                    if (bindType == 1) {
                        if (Patterns.PHONE.matcher(s).matches()) {
                            isValid = s.length == 11
                        }
                    } else {
                        isValid = Patterns.EMAIL_ADDRESS.matcher(s).matches()
                        if (isValid) {
                            // Only a well-formed address reaches this check; a true result shows
                            // the hint but leaves isValid unchanged, so sending stays enabled.
                            val invalidDomain=ValidEmailDomains.isAllowedEmailDomain(s.toString())
                            if (invalidDomain) {
                                tvInvalidEmailHint?.visibility = View.VISIBLE
                            }
                        }
                    }
                }
                btnSendCode.isEnabled = isValid
                imgClean.visibility = if (s.length == 0) View.INVISIBLE else View.VISIBLE
            }

        })
        ClickBinder.bind(imgClean) {
            etAccount.text.clear()
        }
        ClickBinder.bind(imgBack) {
            popBackStack()
        }
    }

    // The code was sent to the new account (VerifyCodePresenter.sendCode): its page takes it.
    override fun onCodeSent(msg: String?) {
        val bundle = Bundle()
        // Sends the current input, not the account argument read in initView.
        bundle.putString("account", etAccount.text.toString())
        bundle.putBoolean("isChangeBindAccount", changeBindAccount)
        bundle.putString("tmpSign", tmpSign)
        bundle.putInt("bindType", bindType)
        val fragment = BindVerifyCodeFragment()
        fragment.arguments = bundle
        startFragment(fragment)
    }

    override fun onCodeVerified() {
    }

    override fun onResume() {
        super.onResume()
        // Prefers the country matching the user's isocode and falls back to Business.country when
        // nothing matches or areaName is empty, shown as "areaName +code".
        val user: User? = Business.mUser
        val country: Country? = LocalDataStore.getCountryByName(
            user?.isocode ?: ""
        )
        if (country != null && country.areaName.length > 0) {
            tvCountry.text = country.areaName + " +" + country.code
        } else {
            tvCountry.text = Business.country.areaName + " +" + Business.country.code
        }

        if (bindType == 1) {
            etAccount.hint = TextManager.getText(StringKey.COMMON_PHONE_NUMBER)
            // Text is cleared only when the input type actually changes, so resuming the page
            // keeps what was typed.
            if (etAccount.inputType != InputType.TYPE_CLASS_PHONE) {
                etAccount.text.clear()
                etAccount.inputType = InputType.TYPE_CLASS_PHONE
            }
            txtTitle.text = TextManager.getText(StringKey.BIND_PHONE_NUMBER)
            txtHint.setVisibility(View.GONE)
            llCountry.setVisibility(View.VISIBLE)
        } else {
            etAccount.hint = TextManager.getText(StringKey.COMMON_EMAIL_ADDRESS)
            if (etAccount.inputType != (InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)) {
                etAccount.text.clear()
                etAccount.inputType = (InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
            }
            txtTitle.text = TextManager.getText(StringKey.BIND_EMAIL)
            txtHint.setVisibility(View.VISIBLE)
            llCountry.setVisibility(View.GONE)
            // The temporary-email link is made visible only for bindType exactly 2 on a first
            // binding not opened from the temporary-email page; nothing here hides it again.
            if (!requireArguments().getBoolean("isFromTemporary", false)) {
                if (bindType == 2 && !changeBindAccount) {
                    txtTemporaryEmailAddress.setVisibility(View.VISIBLE)
                }
            }
        }
    }

    override fun getLayoutId(): Int = R.layout.fragment_bind
}
