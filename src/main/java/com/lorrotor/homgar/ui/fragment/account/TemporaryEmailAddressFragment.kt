/*
 * Lets the user view and change the temporary email stored on the current user, and opens binding
 * of a real email. initView creates the presenter, looks up the views and fills in localized text.
 * initData then wires the clicks and the input watcher and reads those lateinit fields, so it must
 * run after initView. Saving an edited address sends a JSON body with an "email" field through the
 * service built with the current token, and passes the reply to TaskDispatcher and CallbackHandler
 * with the presenter. goBackToSettings is the view callback that returns to account settings.
 */
package com.lorrotor.homgar.ui.fragment.account

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Patterns
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import app.device.CallbackHandler
import app.device.TemporaryEmailPresenter
import app.device.mvp.TemporaryEmailView
import app.dispatch2.TaskDispatcher
import text.StringKey
import app.text.StringResources
import app.text.ValidEmailDomains
import app.ui.adapter.setTextFromResult
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.ServiceGenerator
import com.lorrotor.homgar.api.http.configuration
import com.lorrotor.homgar.base.BaseMvpFragment
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import org.json.JSONObject
import app.ui.ClickBinder

class TemporaryEmailAddressFragment :
    BaseMvpFragment<TemporaryEmailPresenter>(),
    TemporaryEmailView {
    private lateinit var emailInput: EditText
    private lateinit var saveButton: Button
    private lateinit var backButton: ImageView
    private lateinit var bindEmailText: TextView
    private lateinit var cleanImage: ImageView
    private lateinit var titleText: TextView
    private lateinit var hintText: TextView
    private var tipText: TextView? = null

    override fun initData() {
        ClickBinder.bindClick(saveButton) {
            // Unchanged input skips the request and goes straight back to settings. When mUser is
            // null the right side is null, which never equals a String, so the request is sent.
            if (emailInput.text.toString() == Business.mUser?.tmpEmail) {
                startFragmentAndPopTo(AccountSettingsFragment::class.java)
            } else {
                val presenter = presenter
                val email = emailInput.text.toString()
                // Loading is shown before the call. The request is tied to the view's lifecycle
                // binding through `as` before subscribing.
                presenter.view?.showLoading()
                ServiceGenerator.createHomgarService(Business.mToken).setUser(
                    RequestBody.create(
                        "application/json; charset=utf-8".toMediaTypeOrNull(),
                        JSONObject().apply {
                            put("email", email)
                        }.toString()
                    )
                )
                    .configuration()
                    .`as`(presenter.view!!.bindToLifecycle())
                    .subscribe(TaskDispatcher(presenter, 10, email), CallbackHandler(presenter, 6))
            }
        }
        ClickBinder.bindClick(backButton) {
            popBackStack()
        }
        ClickBinder.bindClick(bindEmailText) {
            // These arguments mark BindFragment as opened from this screen, with empty tmpSign and
            // account values.
            val bundle = Bundle().apply {
                putBoolean("isFromTemporary", true)
                putInt("bindType", 2)
                putBoolean("isChangeBindAccount", false)
                putString("tmpSign", "")
                putString("account", "")
            }
            startFragment(BindFragment().apply {
                arguments = bundle
            })
        }
        emailInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(sequence: CharSequence?, p1: Int, p2: Int, p3: Int) {}
            override fun onTextChanged(s: CharSequence, p1: Int, p2: Int, p3: Int) {}

            override fun afterTextChanged(s: Editable) {
                // Spaces are stripped in place. Each delete changes the Editable and re-enters
                // this callback, and every pass removes one space, so the nesting ends. Typing "a
                // b" leaves "ab".
                var i = s.indexOf(' ')
                while (i >= 0) {
                    s.delete(i, i + 1)
                    i = s.indexOf(' ')
                }
                tipText?.visibility = View.INVISIBLE
                // An empty input keeps the save button enabled
                var isOk = true
                if (s.isNotEmpty()) {
                    // A non-empty address that fails the platform email pattern disables save. A
                    // well-formed address also shows the tip view when isAllowedEmailDomain
                    // returns true.
                    if (!Patterns.EMAIL_ADDRESS.matcher(s).matches()) isOk = false
                    else if (ValidEmailDomains.isAllowedEmailDomain(s.toString())) {
                        tipText?.visibility = View.VISIBLE
                    }
                }
                saveButton.isEnabled = isOk

                cleanImage.visibility = if (s.isNotEmpty()) View.VISIBLE else View.INVISIBLE
            }
        })
        // This is set after the watcher is attached, so the button state and clear icon are
        // computed for the stored address. A null tmpEmail gives empty text, which leaves save
        // enabled and the icon hidden.
        emailInput.setText(Business.mUser?.tmpEmail)
        ClickBinder.bindClick(cleanImage) {
            emailInput.text.clear()
        }
    }

    override fun initView() {
        presenter = TemporaryEmailPresenter().also {
            it.view = this
        }
        emailInput = requireView().findViewById(R.id.etEmailAddress)
        saveButton = requireView().findViewById(R.id.btnSave)
        backButton = requireView().findViewById(R.id.btn_back)
        bindEmailText = requireView().findViewById(R.id.txt_bind_email)
        cleanImage = requireView().findViewById(R.id.img_clean)
        titleText = requireView().findViewById(R.id.text_temporary_email_address_title)
        hintText = requireView().findViewById(R.id.text_temporary_email_address_hint)

        // Build-flavor check; the format hint view is optional
        if ("Greenfield" != "Dewline") {
            tipText = requireView().findViewById(R.id.tvHint)
        }
        titleText.setTextFromResult(StringResources.lookup, StringKey.COMMON_TEMPORARY_EMAIL)
        emailInput.setHint(StringResources.lookup.text(StringKey.COMMON_EMAIL_ADDRESS))
        hintText.text = StringResources.lookup.text(StringKey.TEMPORARY_EMAIL_HINT)
        saveButton.text = StringResources.lookup.text(StringKey.BUTTON_SAVE_TEXT)
        bindEmailText.text = StringResources.lookup.text(StringKey.BIND_EMAIL)
        tipText?.text = StringResources.lookup.text(StringKey.EMAIL_FORMAT_ERR_HINT)

        // getBoolean returns false for a missing key, so the bind link is shown unless the caller
        // passes isFromBind as true. requireArguments throws when the fragment has no arguments.
        val isFromBind = requireArguments().getBoolean("isFromBind")
        if (!isFromBind) {
            bindEmailText.visibility = View.VISIBLE
        }
    }

    override fun getLayoutId2(): Int {
        return R.layout.fragment_temporary_email_address
    }

    override fun goBackToSettings() {
        startFragmentAndPopTo(AccountSettingsFragment::class.java)
    }
}
