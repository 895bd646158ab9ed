/*
 * Second step of account deletion: the user types the password, and the confirm button hands it to
 * DeleteAccountPresenter. initView creates the presenter and finds the views, initData wires the
 * clicks and the text watcher, and onResume binds the presenter to this fragment and loads the
 * texts. The RefreshView callback refresh opens LoginActivity and finishes the hosting activity.
 */
package com.lorrotor.homgar.ui.fragment.account

import android.content.Intent
import android.graphics.Typeface
import android.text.Editable
import android.text.TextWatcher
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import app.device.mvp.RefreshView
import app.activity.ReactViewUtils.getHomGarActivity
import app.device.DeleteAccountPresenter
import text.StringKey
import app.text.StringResources
import app.ui.ClickBinder
import app.util.ViewUtils.moveCursorToEnd
import com.lorrotor.homgar.R
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.ui.activity.LoginActivity
import com.lorrotor.homgar.ui.widget.NullMenuEditText

/**
 * 账户删除界面
 */
class DeleteAccountFragment : BaseMvpFragment<DeleteAccountPresenter>(), RefreshView {

    lateinit var backButton: ImageButton
    lateinit var confirmButton: Button
    lateinit var passwordEditText: NullMenuEditText
    lateinit var showPasswordButton: ImageButton
    lateinit var clearPasswordButton: ImageButton
    lateinit var titleView: TextView
    lateinit var hintView: TextView
    /**
     * Tracks which transformation the toggle last applied, where false means masked, so the first
     * tap switches to plain text.
     */
    var passwordVisible = false

    override fun getLayoutId2(): Int {
        return R.layout.fragment_delete_account
    }

    override fun initView() {
        // The presenter is created here but gets its view only in onResume.
        presenter = DeleteAccountPresenter()
        backButton = requireView().findViewById(R.id.btnBack)
        confirmButton = requireView().findViewById(R.id.btnConfirm)
        passwordEditText = requireView().findViewById(R.id.etPassword)
        showPasswordButton = requireView().findViewById(R.id.btnShow)
        clearPasswordButton = requireView().findViewById(R.id.btnClearPassword)
        titleView = requireView().findViewById(R.id.tvTitle)

        hintView = requireView().findViewById(R.id.tvHint)

        // The ?. skips both calls when loadingDialog is null; otherwise the dialog closes neither
        // on a touch outside nor on back.
        loadingDialog?.setCanceledOnTouchOutside(false)
        loadingDialog?.setCancelable(false)
        passwordEditText.typeface = Typeface.SANS_SERIF
    }

    override fun initData() {
        // 返回按钮点击事件
        ClickBinder.setOnClick(backButton) {
            popBackStack()
        }

        // 确认按钮点击事件
        ClickBinder.setOnClick(confirmButton) {
            // Sends the field's text as it stands, already without spaces because of the watcher
            // below; an empty field is sent as an empty string with no check here.
            presenter.deleteAccount(passwordEditText.text.toString())
        }

        passwordEditText.addTextChangedListener(object: TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            // Changing s here calls afterTextChanged again for the new text, so the nested call
            // removes the remaining spaces and the outer loop then finds none; e.g. "a b" becomes
            // "ab" after one delete.
            override fun afterTextChanged(s: Editable) {
                // 删除输入中的所有空格
                var index: Int = s.indexOf(' ')
                while (index >= 0) {
                    s.delete(index, index + 1)
                    index = s.indexOf(' ')
                }
                // INVISIBLE, not GONE, keeps the button's space in the layout.
                clearPasswordButton.setVisibility(
                    if (s.length == 0) View.INVISIBLE else View.VISIBLE
                )
            }
        })

        // 显示/隐藏密码按钮点击事件
        ClickBinder.setOnClick(showPasswordButton) {
            // The method, the icon and passwordVisible change together, so the flag always matches
            // what is applied; HideReturnsTransformationMethod shows the characters as typed.
            if (passwordVisible) {
                // 隐藏密码
                passwordEditText.transformationMethod = PasswordTransformationMethod.getInstance()
                moveCursorToEnd(passwordEditText)
                showPasswordButton.setImageResource(R.mipmap.btn_show_disable)
                passwordVisible = false
            } else {
                // 显示密码
                passwordEditText.transformationMethod = HideReturnsTransformationMethod.getInstance()
                moveCursorToEnd(passwordEditText)
                showPasswordButton.setImageResource(R.mipmap.btn_show_enable)
                passwordVisible = true
            }
        }

        ClickBinder.setOnClick(clearPasswordButton) {
            // Clearing fires the text watcher, which hides this button again because the length
            // becomes 0.
            passwordEditText.text!!.clear()
        }
    }

    override fun onResume() {
        super.onResume()
        // The presenter is bound again on every resume, so it holds this instance after the
        // fragment comes back.
        presenter.view = this // 设置PRESENTER绑定

        // These texts are read again on each resume, so they follow the current string lookup.
        titleView.setText(StringResources.defaultLookup.getText(StringKey.ACCOUNT_DELETE_ACCOUNT))
        hintView.setText(StringResources.defaultLookup.getText(StringKey.DELETE_ACCOUNT_PWD_HINT))
        passwordEditText.setHint(StringResources.defaultLookup.getText(StringKey.LOGIN_PASSWORD))
        confirmButton.setText(StringResources.defaultLookup.getText(StringKey.BUTTON_CONFIRM_TEXT))
    }

    override fun refresh() {
        // LoginActivity is started first; if getHomGarActivity returns null, no activity is
        // finished.
        val intent = Intent(getAppContext(), LoginActivity::class.java)
        startActivity(intent)
        val activity = getHomGarActivity(this)
        activity?.finish()
    }

    /**
     * System back returns to AccountSettingsFragment, whereas the on-screen back button pops only
     * this fragment.
     */
    override fun onBackPressed() {
        popBackStack(AccountSettingsFragment::class.java)
    }
}
