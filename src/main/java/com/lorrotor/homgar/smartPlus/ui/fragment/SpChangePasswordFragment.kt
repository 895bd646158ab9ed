/*
 * Runs a password-change screen. initView binds the layout's views to the lateinit fields, creates
 * the presenter and sets localized texts; initData then attaches click, focus and text listeners
 * to those fields, so initView has to run first or initData would hit uninitialized properties.
 * Confirm sends both field texts to the presenter, and success comes back through
 * onPasswordChanged, which sends the user to login and exits the session. onResume re-attaches
 * this fragment as the presenter's view. Two flags track whether each password field shows plain
 * text.
 */
package com.lorrotor.homgar.smartPlus.ui.fragment

import app.activity.ReactViewUtils.getHomGarActivity
import app.ui.adapter.setTextFromResult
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
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.base.HomGarBaseActivity
import com.lorrotor.homgar.ui.activity.LoginActivity
import com.lorrotor.homgar.ui.widget.NullMenuEditText
import app.device.PasswordChangePresenter
import app.ui.listeners.ChangePasswordFocusListener
import app.ui.listeners.FocusHighlightListener
import app.device.mvp.ChangePasswordView
import text.StringKey
import app.text.TextManager
import app.text.ToastUtil
import app.ui.onClick
import util.moveCursorToEnd

/**
 * @Description 修改密码
 */
class SpChangePasswordFragment : BaseMvpFragment<PasswordChangePresenter>(), ChangePasswordView {
    lateinit var etNewPassword: NullMenuEditText
    lateinit var etOldPassword: NullMenuEditText
    lateinit var btnConfirm: Button
    lateinit var btnBack: ImageButton
    lateinit var icon1: ImageView
    lateinit var icon2: ImageView
    lateinit var line1: View
    lateinit var line2: View
    lateinit var btnShow1: ImageButton
    lateinit var btnShow2: ImageButton
    lateinit var btnClearPassword1: ImageButton
    lateinit var btnClearPassword2: ImageButton
    lateinit var tvTitle: TextView
    /**
     * False means the next tap on btnShow1 reveals the old password as plain text; only that click
     * handler changes this flag, and newPasswordVisible works the same way for btnShow2.
     */
    var oldPasswordVisible = false
    var newPasswordVisible = false

    override fun initData() {
        btnBack.onClick {
            popBackStack()
        }
        btnConfirm.onClick {
            // The texts are read at click time, after the watchers below have removed every space,
            // so neither argument contains a space character.
            disposable = presenter.changePassword(
                    etOldPassword.text.toString(),
                    etNewPassword.text.toString(),
            )
        }
        etOldPassword.onFocusChangeListener = ChangePasswordFocusListener(this)
        etNewPassword.onFocusChangeListener = FocusHighlightListener(this, 0)

        btnShow1.onClick {
            // PasswordTransformationMethod masks the characters and
            // HideReturnsTransformationMethod shows them. The cursor is moved to the end after
            // each switch, and the icon and flag are updated together so the icon matches the
            // field's current state.
            if (oldPasswordVisible) {
                etOldPassword.transformationMethod = PasswordTransformationMethod.getInstance()
                etOldPassword.moveCursorToEnd()
                btnShow1.setImageResource(R.mipmap.btn_show_disable)
                oldPasswordVisible = false
            } else {
                etOldPassword.transformationMethod = HideReturnsTransformationMethod.getInstance()
                etOldPassword.moveCursorToEnd()
                btnShow1.setImageResource(R.mipmap.btn_show_enable)
                oldPasswordVisible = true
            }
        }
        btnShow2.onClick {
            if (newPasswordVisible) {
                etNewPassword.transformationMethod = PasswordTransformationMethod.getInstance()
                etNewPassword.moveCursorToEnd()
                btnShow2.setImageResource(R.mipmap.btn_show_disable)
                newPasswordVisible = false
            } else {
                etNewPassword.transformationMethod = HideReturnsTransformationMethod.getInstance()
                etNewPassword.moveCursorToEnd()
                btnShow2.setImageResource(R.mipmap.btn_show_enable)
                newPasswordVisible = true
            }
        }
        etOldPassword.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            // Each delete edits the Editable inside its own afterTextChanged, so Android calls
            // this method again for the shortened text. Example: typing gives "a b", index 1 is
            // deleted to leave "ab", indexOf returns -1 and the loop ends. The clear button is
            // then shown only while text remains.
            override fun afterTextChanged(s: Editable) {
                var index = s.indexOf(' ')
                while (index >= 0) {
                    s.delete(index, index + 1)
                    index = s.indexOf(' ')
                }
                btnClearPassword1.visibility = if (s.isEmpty()) View.INVISIBLE else View.VISIBLE
            }
        })
        etNewPassword.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            // Strips spaces the same way as the old-password watcher, including pasted text, and
            // controls btnClearPassword2's visibility.
            override fun afterTextChanged(s: Editable) {
                var index = s.indexOf(' ')
                while (index >= 0) {
                    s.delete(index, index + 1)
                    index = s.indexOf(' ')
                }
                btnClearPassword2.visibility = if (s.isEmpty()) View.INVISIBLE else View.VISIBLE
            }
        })
        btnClearPassword1.onClick {
            // Clearing the text fires the watcher above, which makes btnClearPassword1 invisible
            // because the text is now empty.
            etOldPassword.text?.clear()
        }
        btnClearPassword2.onClick {
            etNewPassword.text?.clear()
        }
    }

    override fun initView() {
        presenter = PasswordChangePresenter()
        etNewPassword = requireView().findViewById(R.id.etNewPassword)
        etOldPassword = requireView().findViewById(R.id.etOldPassword)
        btnConfirm = requireView().findViewById(R.id.btnConfirm)
        btnBack = requireView().findViewById(R.id.btnBack)
        icon1 = requireView().findViewById(R.id.ivIcon1)
        icon2 = requireView().findViewById(R.id.ivIcon2)
        line1 = requireView().findViewById(R.id.line1)
        line2 = requireView().findViewById(R.id.line2)
        btnShow1 = requireView().findViewById(R.id.btnShow1)
        btnShow2 = requireView().findViewById(R.id.btnShow2)
        btnClearPassword1 = requireView().findViewById(R.id.btnClearPassword1)
        btnClearPassword2 = requireView().findViewById(R.id.btnClearPassword2)
        tvTitle = requireView().findViewById(R.id.tvTitle)
        // These hints and the button text are set again in onResume, so the texts follow whatever
        // TextManager.lookup returns each time the screen resumes.
        etOldPassword.hint = TextManager.lookup[StringKey.CHANGE_PWD_OLD_PWD_HINT]
        etNewPassword.hint = TextManager.lookup[StringKey.CHANGE_PWD_NEW_PWD_HINT]
        btnConfirm.text = TextManager.lookup[StringKey.BUTTON_CONFIRM_TEXT]
    }

    companion object {
        const val DEFAULT_INDEX = 0
    }

    override fun getLayoutId2(): Int {
        return R.layout.fragment_sp_change_password
    }

    /**
     * Success callback from the presenter: show a confirmation toast, open LoginActivity, finish
     * the hosting activity and call Business.exit(false), in that order. If getHomGarActivity
     * returns null, no activity is finished, but Business.exit still runs.
     */
    override fun onPasswordChanged() {
        ToastUtil.showShortToast(TextManager.lookup[StringKey.ACCOUNT_SETTING_CHANGE_PASSWORD_HINT])
        startActivity(Intent(getAppContext(), LoginActivity::class.java))
        getHomGarActivity(this)?.finish()
        Business.exit(false)
    }

    override fun onResume() {
        super.onResume()
        // Set on every resume so the presenter's callbacks reach this fragment. It comes after
        // super.onResume, and initView has already created the presenter by then.
        presenter.view = this
        // The title is filled only here, through setTextFromResult, while the hints and button
        // text are set both here and in initView.
        TextManager.lookup.setTextFromResult(StringKey.ACCOUNT_CHANGE_PASSWORD, tvTitle)
        etOldPassword.hint = TextManager.lookup[StringKey.CHANGE_PWD_OLD_PWD_HINT]
        etNewPassword.hint = TextManager.lookup[StringKey.CHANGE_PWD_NEW_PWD_HINT]
        btnConfirm.text = TextManager.lookup[StringKey.BUTTON_CONFIRM_TEXT]
    }
}
