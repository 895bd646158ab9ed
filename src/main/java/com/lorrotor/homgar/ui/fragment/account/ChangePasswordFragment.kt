/*
 * Lets the user change their password by typing the old and new password into two masked fields
 * and passing both to PasswordChangePresenter. initView looks up the views and creates the
 * presenter, initData wires up the clicks and text watchers, and onResume sets every label from
 * TextManager and registers this fragment as the presenter's view. The two watchers strip spaces,
 * show a field's clear button only while the field has text, and enable confirm only while both
 * fields hold at least six characters. When the presenter reports success through
 * onPasswordChanged, the fragment shows a toast, opens LoginActivity, finishes the host activity
 * and calls Business.exit(false).
 */
package com.lorrotor.homgar.ui.fragment.account

import android.content.Intent
import android.text.Editable
import android.text.TextWatcher
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import app.activity.ReactViewUtils
import app.device.PasswordChangePresenter
import app.device.mvp.ChangePasswordView
import text.StringKey
import app.text.TextManager
import app.text.ToastUtil
import app.ui.adapter.ViewUtilsKt.setTextFromResult
import util.moveCursorToEnd
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.ui.activity.LoginActivity
import com.lorrotor.homgar.ui.widget.NullMenuEditText
import app.ui.ClickBinder

class ChangePasswordFragment : BaseMvpFragment<PasswordChangePresenter>(),
    ChangePasswordView {

    /**
     * True while the matching field shows plain text. The eye button's click handler flips this
     * flag and swaps the transformation method and icon together, so they stay in step.
     */
    var oldPasswordVisible = false
    var newPasswordVisible = false

    /**
     * The view fields are assigned only in initView, so any access before it runs throws
     * UninitializedPropertyAccessException.
     */
    lateinit var oldPasswordInput: NullMenuEditText
    lateinit var newPasswordInput: NullMenuEditText
    lateinit var confirmButton: Button
    lateinit var backButton: ImageButton
    lateinit var clearOldPasswordButton: ImageButton
    lateinit var clearNewPasswordButton: ImageButton
    lateinit var showOldPasswordButton: ImageButton
    lateinit var showNewPasswordButton: ImageButton
    lateinit var titleView: TextView
    lateinit var hintView: TextView

    /**
     * Labels and hints are read again from TextManager.lookup on every resume, not once at
     * creation.
     */
    public override fun onResume() {
        super.onResume()
        // The view is set on each resume so that presenter callbacks such as onPasswordChanged
        // reach this instance; the presenter itself must already have been created in initView.
        presenter.view = this
        setTextFromResult(TextManager.lookup, StringKey.ACCOUNT_CHANGE_PASSWORD, titleView)
        oldPasswordInput.hint = TextManager.lookup.getText(StringKey.CHANGE_PWD_OLD_PWD_HINT)
        newPasswordInput.hint = TextManager.lookup.getText(StringKey.CHANGE_PWD_NEW_PWD_HINT)
        confirmButton.text = TextManager.lookup.getText(StringKey.BUTTON_CONFIRM_TEXT)
        hintView.text = TextManager.lookup.getText(StringKey.PWD_LENGTH_HINT)
    }

    override fun getLayoutId2(): Int {
        return R.layout.fragment_change_password
    }

    override fun initData() {
        ClickBinder.setOnClickListener(backButton) { popBackStack() }
        // The returned disposable is stored in the inherited disposable field.
        ClickBinder.setOnClickListener(confirmButton) {
            // 处理确认按钮点击事件
            disposable = presenter.changePassword(
                oldPasswordInput.text.toString(),
                newPasswordInput.text.toString()
            )
        }

        // A visible field is masked again, and a masked field is shown as plain text by
        // HideReturnsTransformationMethod.
        ClickBinder.setOnClickListener(showOldPasswordButton) {
            if (oldPasswordVisible) {
                oldPasswordInput.transformationMethod = PasswordTransformationMethod.getInstance()
                // Swapping the transformation method redraws the text, so the cursor is put back
                // after the last character.
                oldPasswordInput.moveCursorToEnd()
                showOldPasswordButton.setImageResource(R.mipmap.btn_show_disable)

                oldPasswordVisible = false
            } else {
                oldPasswordInput.transformationMethod = HideReturnsTransformationMethod.getInstance()
                oldPasswordInput.moveCursorToEnd()
                showOldPasswordButton.setImageResource(R.mipmap.btn_show_enable)
                oldPasswordVisible = true
            }
        }

        ClickBinder.setOnClickListener(showNewPasswordButton) {
            if (newPasswordVisible) {
                newPasswordInput.transformationMethod = PasswordTransformationMethod.getInstance()
                newPasswordInput.moveCursorToEnd()
                showNewPasswordButton.setImageResource(R.mipmap.btn_show_disable)

                newPasswordVisible = false
            } else {
                newPasswordInput.transformationMethod = HideReturnsTransformationMethod.getInstance()
                newPasswordInput.moveCursorToEnd()
                showNewPasswordButton.setImageResource(R.mipmap.btn_show_enable)
                newPasswordVisible = true
            }
        }

        oldPasswordInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                charSequence: CharSequence?,
                i: Int,
                i1: Int,
                i2: Int
            ) {
            }

            override fun onTextChanged(
                charSequence: CharSequence?,
                i: Int,
                i1: Int,
                i2: Int
            ) {
            }

            // Removing a space edits the Editable inside this callback, which Android answers by
            // calling afterTextChanged again on the new text. Each pass deletes one space and
            // searches again until none are left, e.g. "ab c" becomes "abc".
            override fun afterTextChanged(editable: Editable) {
                var spaceIndex = editable.indexOf(' ');
                while (spaceIndex >= 0) {
                    editable.delete(spaceIndex, spaceIndex + 1);
                    spaceIndex = editable.indexOf(' ');
                }
                clearOldPasswordButton.visibility =
                    if (editable.isEmpty()) View.INVISIBLE else View.VISIBLE
                // Both fields are checked, not only this one. For example, old "abc123" (6 chars)
                // with new "12345" (5 chars) leaves confirm disabled, and typing one more
                // character into the new field enables it.
                confirmButton.isEnabled =
                    oldPasswordInput.getText()!!.length >= 6 &&
                            newPasswordInput.getText()!!.length >= 6
            }
        })
        newPasswordInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                charSequence: CharSequence?,
                i: Int,
                i1: Int,
                i2: Int
            ) {
            }

            override fun onTextChanged(
                charSequence: CharSequence?,
                i: Int,
                i1: Int,
                i2: Int
            ) {
            }

            // This mirrors the old-password watcher and toggles the new field's clear button.
            override fun afterTextChanged(editable: Editable) {
                var spaceIndex = editable.indexOf(' ');
                while (spaceIndex >= 0) {
                    editable.delete(spaceIndex, spaceIndex + 1);
                    spaceIndex = editable.indexOf(' ');
                }
                clearNewPasswordButton.visibility =
                    if (editable.isEmpty()) View.INVISIBLE else View.VISIBLE
                confirmButton.isEnabled =
                    oldPasswordInput.getText()!!.length >= 6 &&
                            newPasswordInput.getText()!!.length >= 6
            }
        })
        // Clearing the text fires that field's watcher, which hides the clear button and disables
        // confirm.
        ClickBinder.setOnClickListener(clearOldPasswordButton) {
            oldPasswordInput.getText()!!.clear()
        }
        ClickBinder.setOnClickListener(clearNewPasswordButton) {
            newPasswordInput.getText()!!.clear()
        }
    }

    /**
     * This is called by the presenter once the change succeeds.
     */
    override fun onPasswordChanged() {
        ToastUtil.showShortToast(TextManager.lookup.getText(StringKey.ACCOUNT_SETTING_CHANGE_PASSWORD_HINT))
        startActivity(Intent(getAppContext(), LoginActivity::class.java))
        // If no host activity is found, the finish step is skipped, but Business.exit(false) still
        // runs.
        ReactViewUtils.getHomGarActivity(this)?.finish()
        Business.exit(false)
    }

    /**
     * The presenter is created here, before onResume assigns its view.
     */
    override fun initView() {
        presenter = PasswordChangePresenter()
        newPasswordInput = requireView().findViewById(R.id.etNewPassword)
        oldPasswordInput = requireView().findViewById(R.id.etOldPassword)
        confirmButton = requireView().findViewById(R.id.btnConfirm)
        backButton = requireView().findViewById(R.id.btnBack)
        showOldPasswordButton = requireView().findViewById(R.id.btnShow1)
        showNewPasswordButton = requireView().findViewById(R.id.btnShow2)
        clearOldPasswordButton = requireView().findViewById(R.id.btnClearPassword1)
        clearNewPasswordButton = requireView().findViewById(R.id.btnClearPassword2)
        titleView = requireView().findViewById(R.id.tvTitle)
        hintView = requireView().findViewById(R.id.tvHint)

    }

    companion object {
        const val defaultIndex = 0
    }
}
