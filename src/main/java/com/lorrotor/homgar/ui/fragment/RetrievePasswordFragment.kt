/*
 * Lets a user set a new password once an account and temporary token have been passed in as
 * fragment arguments. onCreate reads those arguments, initViews binds the views and blocks spaces
 * in the password field, and setupListeners wires the confirm, show/hide, clear and back controls.
 * On confirm, the length is checked locally, then a JSON body with phone or email, area code,
 * encoded password and app code is posted through a client built from the token. Success hides
 * loading and finishes the host activity. The confirm handler needs presenter.view, which onResume
 * sets, so it relies on onResume having run before a click.
 */
package com.lorrotor.homgar.ui.fragment

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.util.Patterns
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.configuration
import com.lorrotor.homgar.api.http.HomgarClient
import com.lorrotor.homgar.api.http.ServiceGenerator
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.ui.widget.NullMenuEditText
import contract.RetrievePasswordView
import security.PasswordEncoder
import filter.NameInputFilter
import helper.StringsHelper
import text.StringKey
import app.text.TextManager
import mvp.RetrievePasswordPresenter
import okhttp3.MediaType
import okhttp3.RequestBody
import org.json.JSONObject
import app.ui.ClickBinder
import java.util.LinkedHashMap

class RetrievePasswordFragment : BaseMvpFragment<RetrievePasswordPresenter>(), RetrievePasswordView {
    companion object {
        @JvmField
        val topBar: Int = 0
    }

    /**
     * Emptied by clearCache whenever the view is destroyed.
     */
    private val cache = LinkedHashMap<Any, Any>()
    private var account: String? = null
    private var tempToken: String? = ""

    private lateinit var etPassword: NullMenuEditText
    private lateinit var btnClearPassword: ImageButton
    private lateinit var ivIcon: ImageView
    private lateinit var btnOk: Button
    private lateinit var tvBrand: TextView
    private lateinit var tvTitle: TextView
    private lateinit var btnBack: ImageButton
    private lateinit var lineDivider: View
    private lateinit var btnShow: ImageButton
    private var passwordVisible: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        account = requireArguments().getString("account")
        // getString returns null when the key is absent, which overwrites the empty default; with
        // a null token the confirm button only hides the keyboard.
        tempToken = requireArguments().getString("temp_token")
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_retrieve_password
    }

    override fun initViews() {
        presenter = RetrievePasswordPresenter()
        etPassword = requireView().findViewById(R.id.etPassword)
        tvBrand = requireView().findViewById(R.id.textView2)
        btnBack = requireView().findViewById(R.id.btnBack)
        btnShow = requireView().findViewById(R.id.btnShow)
        btnOk = requireView().findViewById(R.id.btnOk)
        tvTitle = requireView().findViewById(R.id.tvTitle)
        btnClearPassword = requireView().findViewById(R.id.btnClearPassword)
        ivIcon = requireView().findViewById(R.id.ivIcon1)
        lineDivider = requireView().findViewById(R.id.line2)
        tvBrand.text = "Verdantly"

        // spaces are not allowed in the password
        val nameFilter = NameInputFilter().apply { blockedChars = listOf(' ') }
        etPassword.filters = arrayOf(nameFilter)

        btnOk.text = TextManager.TextLookup.getText(StringKey.BUTTON_OK_TEXT)
        etPassword.hint = TextManager.TextLookup.getText(StringKey.LOGIN_PASSWORD)
    }

    override fun setupListeners() {
        ClickBinder.bind(btnOk) {
            hideKeyboard(etPassword)
            val token = tempToken
            if (token != null) {
                val accountText = account ?: ""
                val password = etPassword.text.toString()
                // Loading is shown before validation, so the failure branch below must hide it
                // again.
                presenter.view?.showLoading()
                // the password must be 6 to 20 characters long
                disposable = if (password.isEmpty() || password.length < 6 || password.length > 20) {
                    presenter.view?.hideLoading()
                    presenter.view?.showMessage(TextManager.TextLookup.getText(StringKey.REGISTER_PASSWORD_ERROR_LENGTH))
                    null
                } else {
                    val client: HomgarClient = ServiceGenerator.createHomgarService(token)
                    val jsonObject = JSONObject()
                    if (Patterns.PHONE.matcher(accountText).matches()) {
                        jsonObject.put("areaCode", Business.lastAreaCode)
                        jsonObject.put("phone", accountText)
                    } else {
                        jsonObject.put("areaCode", Business.lastAreaCode)
                        jsonObject.put("email", accountText)
                    }
                    // The password is sent only after PasswordEncoder.encode, never as typed.
                    jsonObject.put("password", PasswordEncoder.encode(password))
                    jsonObject.put("appCode", "1")
                    val body = RequestBody.create(
                        MediaType.parse("application/json; charset=utf-8"),
                        jsonObject.toString()
                    )
                    // Binding to the view's lifecycle ties the subscription to it; the !! throws
                    // if onResume has not yet set presenter.view. Errors only stop the loading
                    // indicator and show no message.
                    client.resetPassword(body).configuration()
                        .`as`(presenter.view!!.bindToLifecycle())
                        .subscribe({
                            presenter.view?.hideLoading()
                            presenter.view?.finishPage()
                        }, {
                            presenter.view?.hideLoading()
                        })
                }
            }
        }
        ClickBinder.bind(btnShow) {
            // Switching the transformation method can move the cursor, so setSelection puts it
            // back at the end of the text in both branches.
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
        ClickBinder.bind(btnBack) { popBackStack() }

        etPassword.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                // INVISIBLE rather than GONE keeps the clear button's layout space, so the field
                // does not shift as text appears or disappears.
                btnClearPassword.visibility = if (s.isNullOrEmpty()) View.INVISIBLE else View.VISIBLE
            }
        })
        // The icon and divider follow the field's focus through their selected state.
        etPassword.setOnFocusChangeListener { _, hasFocus ->
            ivIcon.isSelected = hasFocus
            lineDivider.isSelected = hasFocus
        }
        ClickBinder.bind(btnClearPassword) { etPassword.text.clear() }
    }

    override fun finishPage() {
        // Finishes the whole host activity, not just this fragment; the back button uses
        // popBackStack instead.
        activity?.finish()
    }

    override fun onResume() {
        super.onResume()
        presenter.view = this
        // Title, hint and button text are read again on every resume, so text changes made while
        // the fragment was paused show up. This hint replaces the one set in initViews.
        StringsHelper.setStringText(TextManager.TextLookup, StringKey.RETRIEVE_TITLE, tvTitle)
        etPassword.hint = TextManager.TextLookup.getText(StringKey.PWD_LENGTH_HINT)
        btnOk.text = TextManager.TextLookup.getText(StringKey.BUTTON_OK_TEXT)
    }

    override fun clearCache() {
        cache.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearCache()
    }
}
