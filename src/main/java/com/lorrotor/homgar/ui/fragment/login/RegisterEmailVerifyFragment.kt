/*
 * Runs the email step of registration: it shows the content passed in, with a hint built from the
 * arguments, and when Next is pressed it asks the server to check the account email. onCreate
 * reads the account, content and target email from the arguments, and onResume then uses them to
 * fill the texts. The request result goes to the presenter's onCheckRegisterEmail together with
 * the content. onVerifySuccess, the view callback, opens RegisterPasswordFragment with the account
 * and the temporary token.
 */
package com.lorrotor.homgar.ui.fragment.login

import app.ui.adapter.ViewUtilsKt.setTextFromResult
import android.os.Bundle
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.configuration
import com.lorrotor.homgar.base.BaseMvpFragment
import contract.RegisterEmailVerifyView
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import org.json.JSONObject
import app.device.RegisterEmailVerifyPresenter
import app.ui.ClickBinder
import text.StringKey
import app.text.StringResources
import app.text.ToastUtil

class RegisterEmailVerifyFragment : BaseMvpFragment<RegisterEmailVerifyPresenter?>(),
    RegisterEmailVerifyView {
    private lateinit var tvTitle: TextView

    private lateinit var tvSubTitle: TextView
    private lateinit var tvHint: TextView
    private lateinit var btnBack: ImageButton
    private lateinit var tvCode: TextView
    private lateinit var btnNext: Button
    override fun getLayoutId2(): Int = R.layout.fragment_register_email_verify

    /**
     * Each of these is an empty string when its argument is missing.
     */
    private var account: String = ""
    private var content: String = ""
    private var targetEmail = ""

    override fun initView() {
        presenter = RegisterEmailVerifyPresenter()
        presenter!!.view = this

        tvTitle = requireView().findViewById(R.id.tvTitle)

        tvSubTitle = requireView().findViewById(R.id.tvSubTitle)
        tvHint = requireView().findViewById(R.id.tvHint)
        tvCode = requireView().findViewById(R.id.tvCode)
        btnBack = requireView().findViewById(R.id.btnBack)
        btnNext = requireView().findViewById(R.id.btnNext)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        account = requireArguments().getString("account", "")
        content = requireArguments().getString("content", "")
        targetEmail = requireArguments().getString("target_email", "")
    }

    override fun initData() {
        ClickBinder.setOnClick(
            btnBack
        ) { popBackStack() }

        ClickBinder.setOnClick(
            btnNext
        ) {
            val registerPresenter = presenter!!
            val areaCode = Business.getLastAreaCode()
            val email = this.account
            val code = this.content
            // Loading is shown before the request is built and sent.
            registerPresenter.view?.showLoading()
            val jsonObject = JSONObject()
            jsonObject.put("areaCode", areaCode)
            jsonObject.put("email", email)
            // The body carries the last stored area code as areaCode, the account as email, and
            // type 0.
            jsonObject.put("type", 0)
            val jsonString = jsonObject.toString()
            val body = RequestBody.create("application/json; charset=utf-8".toMediaTypeOrNull(), jsonString)
            // The stored content, not text the user typed, is passed to the presenter along with
            // the result.
            registerPresenter.model.checkRegisterEmail(body).configuration()
                .`as`(registerPresenter.view!!.bindAutoDispose())
                .subscribe(
                    { result -> registerPresenter.onCheckRegisterEmail(result, code) },
                    { throwable -> registerPresenter.onError(throwable) }
                )
        }
    }

    /**
     * Errors appear as a short toast.
     */
    override fun showError(errorMsg: String) {
        ToastUtil.showShortToast(errorMsg)
    }

    override fun onResume() {
        super.onResume()
        presenter!!.view = this


        // The texts are set in onResume, so they are set again on every resume.
        setTextFromResult(StringResources.lookup, StringKey.CHANGE_VERIFICATION_TITLE, tvTitle)

        tvSubTitle.setText(StringResources.StringLookup.getText(StringKey.REGISTER_SMALL_TITLE))
        // email holds the Next button label, which fills the [button_name] placeholder.
        var email: String = StringResources.StringLookup.getText(StringKey.BUTTON_NEXT_TEXT)

        var hint: String = StringResources.StringLookup.getText(StringKey.REGISTER_VERIFY_EMAIL_HINT_1)
        // Each placeholder is replaced wherever it occurs, so a hint "Press [button_name]" with
        // the label "Next" becomes "Press Next".
        hint = hint.replace("[button_name]", email)
        hint = hint.replace("[email_address]", targetEmail)
        hint = hint.replace("[register_email]", account)

        tvHint.setText(hint)


        btnNext.setText(StringResources.StringLookup.getText(StringKey.BUTTON_NEXT_TEXT))
        // tvCode shows the content argument unchanged.
        tvCode.setText(content)
    }

    public override fun onVerifySuccess(tempToken: String?) {
        // tempToken may be null, and then the password step gets no temp_token value.
        val args = Bundle()
        args.putString("account", account)
        args.putString("temp_token", tempToken)
        val fragment = RegisterPasswordFragment()
        fragment.setArguments(args)
        startFragment(
            fragment
        )
    }

    companion object {
        const val DEFAULT_INDEX: Int = 0
    }
}
