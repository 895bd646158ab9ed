/*
 * Opens LoginFragment first through the DefaultFirstFragment annotation, relies otherwise on
 * BaseFragmentActivity and leaves its init hooks empty.
 */
package com.lorrotor.homgar.ui.activity

import com.lorrotor.homgar.base.BaseFragmentActivity
import com.lorrotor.homgar.ui.fragment.login.LoginFragment
import com.qmuiteam.qmui.arch.annotation.DefaultFirstFragment

@DefaultFirstFragment(LoginFragment::class)
class LoginActivity : BaseFragmentActivity() {


   override fun initData() {

   }

    override fun initListener() {

    }

    override fun initView() {

    }

}
