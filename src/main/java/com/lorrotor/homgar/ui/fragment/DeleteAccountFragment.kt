/*
 * Collects the account password, checks its length and sends an account-deletion request through
 * the presenter's client, then opens the login screen on success. initViews binds the views and
 * creates the presenter, and setListeners wires the buttons and password field. onResume attaches
 * this fragment as the presenter's view and loads the localized texts; the confirm handler depends
 * on that attachment, since it reaches the view through the presenter. A successful deletion comes
 * back through onAccountDeleted, which replaces the whole activity.
 */
package com.lorrotor.homgar.ui.fragment

import android.content.Intent
import android.text.Editable
import android.text.TextWatcher
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.http.configuration
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.ui.activity.LoginActivity
import com.lorrotor.homgar.ui.widget.NullMenuEditText
import contract.DeleteAccountView
import extension.ButtonClickBindScope
import filter.NameInputFilter
import text.StringKey
import app.text.TextManager
import okhttp3.MediaType
import okhttp3.RequestBody
import org.json.JSONObject
import app.device.DeleteAccountPresenter
import security.PasswordEncoder
import ext.FragmentUtils

class DeleteAccountFragment : BaseMvpFragment<DeleteAccountPresenter>(), DeleteAccountView {
    /**
     * Starts false to match the masked field; only the btnShow handler flips it, so it must stay
     * in step with the transformation method set on etPassword.
     */
    var passwordVisible = false

    lateinit var btnBack: ImageButton
    lateinit var btnConfirm: Button
    lateinit var etPassword: NullMenuEditText
    lateinit var ivIcon: ImageView
    lateinit var line: View
    lateinit var btnShow: ImageButton
    lateinit var btnClearPassword: ImageButton
    lateinit var tvTitle: TextView
    lateinit var tvHint: TextView
    
    /**
     * Emptied by clearViewCache when the view is destroyed; nothing in this class adds entries.
     */
    val viewCache = mutableMapOf<Any, Any>()

    override fun getLayoutId(): Int {
        return R.layout.fragment_delete_account
    }

    override fun initViews() {
        // A new presenter is made each time the views are built, but its view is only set in
        // onResume.
        presenter = DeleteAccountPresenter()

        // requireView throws until the fragment's view exists, so initViews must run after the
        // layout is inflated.
        btnBack = requireView().findViewById(R.id.btnBack)
        btnConfirm = requireView().findViewById(R.id.btnConfirm)
        etPassword = requireView().findViewById(R.id.etPassword)
        ivIcon = requireView().findViewById(R.id.ivIcon)
        line = requireView().findViewById(R.id.line)
        btnShow = requireView().findViewById(R.id.btnShow)
        btnClearPassword = requireView().findViewById(R.id.btnClearPassword)
        tvTitle = requireView().findViewById(R.id.tvTitle)
        tvHint = requireView().findViewById(R.id.tvHint)

        // The loading dialog can't be dismissed by the user
        loadingDialog?.setCanceledOnTouchOutside(false)
        loadingDialog?.setCancelable(false)

        // Setup password input filter
        etPassword.filters = arrayOf(
            NameInputFilter().apply {
                this.excludedChars = charArrayOf(' ').toSet()
            }
        )
    }

    override fun setListeners() {
        btnBack.ButtonClickBindScope {
            popBackStack()
        }

        btnConfirm.ButtonClickBindScope {
            val deletePresenter = presenter
            val password = etPassword.text.toString()
            // Loading is shown before validation, so the invalid branch must hide it again.
            deletePresenter.view?.showLoading()
            // The password must be 6 to 20 characters long
            disposable = if (password.isEmpty() || password.length < 6 || password.length > 20) {
                deletePresenter.view?.hideLoading()
                deletePresenter.view?.showToast(
                    TextManager.TextLookup.getText(StringKey.DELETE_ACCOUNT_PWD_ERROR)
                )
                null
            } else {
                val json = JSONObject()
                // The password is passed through PasswordEncoder before going into the JSON body
                // under the "password" key.
                json.put("password", PasswordEncoder.encode(password))
                val body = RequestBody.create(
                    MediaType.parse("application/json; charset=utf-8"),
                    json.toString()
                )
                // The call is bound to the view's lifecycle through bindAutoDispose; success hides
                // loading and calls onAccountDeleted, while an error only hides loading and shows
                // nothing.
                deletePresenter.client.deleteAccount(body).configuration()
                    .`as`(deletePresenter.view!!.bindAutoDispose())
                    .subscribe({
                        deletePresenter.view?.hideLoading()
                        deletePresenter.view?.onAccountDeleted()
                    }, {
                        deletePresenter.view?.hideLoading()
                    })
            }
        }

        etPassword.setOnFocusChangeListener { view, isFocused ->
        }

        etPassword.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            // INVISIBLE rather than GONE keeps the clear button's layout space when the field is
            // empty.
            override fun afterTextChanged(s: Editable) {
                btnClearPassword.visibility = if (s.isEmpty()) View.INVISIBLE else View.VISIBLE
            }
        })

        btnShow.ButtonClickBindScope {
            // Swapping the transformation method moves the cursor, so setSelection puts it back at
            // the end of the text in both branches.
            if (passwordVisible) {
                etPassword.transformationMethod = PasswordTransformationMethod.getInstance()
                etPassword.setSelection(etPassword.text.length)
                btnShow.setImageResource(R.mipmap.btn_show_disable)
                passwordVisible = false
            } else {
                etPassword.transformationMethod = HideReturnsTransformationMethod.getInstance()
                etPassword.setSelection(etPassword.text.length)
                btnShow.setImageResource(R.mipmap.btn_show_enable)
                passwordVisible = true
            }
        }

        btnClearPassword.ButtonClickBindScope {
            etPassword.text.clear()
        }
    }

    override fun onBackPressed() {
        // Back returns to AccountSettingsFragment on the stack rather than just the previous
        // screen.
        popBackStack(AccountSettingsFragment::class.java)
    }

    override fun onAccountDeleted() {
        // If activityOf returns null, the login screen is still started but the host activity is
        // not finished.
        startActivity(Intent(mContext, LoginActivity::class.java))
        FragmentUtils.activityOf(this)?.finish()
    }

    override fun onResume() {
        super.onResume()
        // The texts are reloaded on every resume, so TextManager changes made while away are
        // picked up.
        presenter.view = this
        
        tvTitle.text = TextManager.TextLookup.getText(StringKey.ACCOUNT_DELETE_ACCOUNT)
        
        tvHint.text = TextManager.TextLookup.getText(StringKey.DELETE_ACCOUNT_PWD_HINT)
        etPassword.hint = TextManager.TextLookup.getText(StringKey.LOGIN_PASSWORD)
        btnConfirm.text = TextManager.TextLookup.getText(StringKey.BUTTON_CONFIRM_TEXT)
    }

    override fun clearViewCache() {
        viewCache.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Runs after super.onDestroyView.
        clearViewCache()
    }
}
