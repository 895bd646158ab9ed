/*
 * Opens the registration flow. The QMUI DefaultFirstFragment annotation makes RegisterFragment the
 * first fragment, hosted in the activity_fragment container, and the three BaseFragmentActivity
 * init hooks do nothing here.
 */
package com.lorrotor.homgar.ui.activity

import com.lorrotor.homgar.R
import com.lorrotor.homgar.base.BaseFragmentActivity
import com.lorrotor.homgar.ui.fragment.login.RegisterFragment
import com.qmuiteam.qmui.arch.annotation.DefaultFirstFragment

@DefaultFirstFragment(RegisterFragment::class)
class RegisterActivity : BaseFragmentActivity() {
    override fun getFragmentContainerId(): Int {
        return R.id.activity_fragment
    }

    override fun initView() {
        return
    }

    override fun initData() {
        return
    }

    override fun initListener() {
        return
    }
}
