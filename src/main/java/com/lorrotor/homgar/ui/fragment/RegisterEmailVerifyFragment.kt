/*
 * Shows the registration step where the user confirms an email verification code before choosing a
 * password. onCreate reads the account, code and target address from the arguments, initViews
 * binds the views and creates the presenter, and onResume fills in localized text. The next button
 * posts the code through the presenter's client. A zero response code passes the returned token to
 * RegisterPasswordFragment; any other code or an error shows a centered toast.
 */
package com.lorrotor.homgar.ui.fragment

import android.os.Bundle
import android.view.Gravity
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import com.lorrotor.homgar.HomgarApp
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.configuration
import com.lorrotor.homgar.base.BaseMvpFragment

import contract.RegisterEmailVerifyView
import ext.clickIt
import app.text.TextManager
import text.StringKey
import app.device.RegisterEmailVerifyPresenter
import app.text.ToastUtil

import okhttp3.MediaType
import okhttp3.RequestBody

import org.json.JSONObject

class RegisterEmailVerifyFragment : BaseMvpFragment<RegisterEmailVerifyPresenter>(),
    RegisterEmailVerifyView {

    /**
     * Registration account: sent as "email" in the check request and forwarded as "account" to the
     * password step.
     */
    var account = ""

    /**
     * Verification code: displayed in tvCode and sent as "content".
     */
    var content = ""

    /**
     * Address substituted for [email_address] in the hint text.
     */
    var targetEmail = ""
    lateinit var tvTitle: TextView
    lateinit var tvSubTitle: TextView
    lateinit var tvHint: TextView
    lateinit var tvCode: TextView
    lateinit var btnBack: ImageButton
    lateinit var btnNext: Button

    override fun showToast(errorMsg: String) {
        // Only show the toast while the app has an active activity
        if (HomgarApp.instance.activityCount > 0 && errorMsg.isNotEmpty()) {
            // Cancelling the previous toast lets a new message replace it instead of queuing
            // behind it.
            ToastUtil.toast?.cancel()
            ToastUtil.toast = Toast.makeText(HomgarApp.context, errorMsg, Toast.LENGTH_LONG)
            ToastUtil.toast?.setGravity(Gravity.CENTER, 0, 0)
            ToastUtil.toast?.show()
        }
    }

    /**
     * tempToken is response.data from a successful check.
     */
    override fun toPasswordStep(tempToken: String) {
        val bundle = Bundle()
        bundle.putString("account", account)
        bundle.putString("temp_token", tempToken)
        val fragment = RegisterPasswordFragment()
        fragment.arguments = bundle
        startFragment(fragment)
    }


    override fun getLayoutId(): Int {
        return R.layout.fragment_register_email_verify
    }

    override fun initListeners() {
        btnBack clickIt {
            popBackStack()
        }

        btnNext clickIt {
            val verifyPresenter = presenter
            val areaCode = Business.lastAreaCode
            val email = account
            val code = content
            // Loading is shown before the request, and both the success and error callbacks hide
            // it again.
            verifyPresenter.view?.showLoading()
            val jsonObject = JSONObject()
            jsonObject.put("areaCode", areaCode)
            jsonObject.put("email", email)
            jsonObject.put("content", code)
            jsonObject.put("appCode", "1")
            val body = RequestBody.create(
                MediaType.parse("application/json; charset=utf-8"),
                jsonObject.toString()
            )
            // The subscription is passed through the view's bindAutoDispose, so the view must be
            // attached when the button is clicked.
            verifyPresenter.client.checkRegisterEmail(body).configuration()
                .`as`(verifyPresenter.view!!.bindAutoDispose())
                .subscribe({ response ->
                    verifyPresenter.view?.hideLoading()
                    // Only code 0 counts as success; any other code shows the server's msg.
                    if (response.code == 0) {
                        verifyPresenter.view?.toPasswordStep(response.data)
                    } else {
                        verifyPresenter.view?.showToast(response.msg)
                    }
                }, { throwable ->
                    verifyPresenter.view?.hideLoading()
                    // A throwable with no message becomes "", which showToast ignores.
                    verifyPresenter.view?.showToast(throwable.message ?: "")
                })
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing keys default to "", but requireArguments throws if the fragment has no arguments
        // at all.
        account = requireArguments().getString("account", "")
        content = requireArguments().getString("content", "")
        targetEmail = requireArguments().getString("target_email", "")
    }

    override fun onResume() {
        super.onResume()
        // Reattaches this fragment as the presenter's view on every resume.
        presenter.view = this@RegisterEmailVerifyFragment
        tvTitle.text = TextManager.TextLookup.getText(StringKey.REGISTER_TITLE)
        tvSubTitle.text =
            TextManager.TextLookup.getText(StringKey.REGISTER_SMALL_TITLE)
        val nextButtonText = TextManager.TextLookup.getText(StringKey.BUTTON_NEXT_TEXT)
        tvHint.text = TextManager.TextLookup.getText(StringKey.REGISTER_VERIFY_EMAIL_HINT_1).replace(
            "[button_name]", nextButtonText
        ).replace("[email_address]", targetEmail).replace(
            "[register_email]",
            account
        )
        btnNext.text = TextManager.TextLookup.getText(StringKey.BUTTON_NEXT_TEXT)
        tvCode.text = content
    }

    override fun initViews() {
        // initListeners and onResume both read presenter, so this assignment must have run before
        // them.
        presenter = RegisterEmailVerifyPresenter().also { it.view = this }
        tvTitle = requireView().findViewById(R.id.tvTitle)
        tvSubTitle = requireView().findViewById(R.id.tvSubTitle)
        tvHint = requireView().findViewById(R.id.tvHint)
        tvCode = requireView().findViewById(R.id.tvCode)
        btnBack = requireView().findViewById(R.id.btnBack)
        btnNext = requireView().findViewById(R.id.btnNext)
    }
}
