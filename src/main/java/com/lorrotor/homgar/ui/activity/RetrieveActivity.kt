/*
 * Opens the password retrieval flow. DefaultFirstFragment starts RetrieveFragment in the
 * activity_fragment container, and the view, data and listener init hooks are empty.
 */
package com.lorrotor.homgar.ui.activity

import com.lorrotor.homgar.R
import com.lorrotor.homgar.base.BaseFragmentActivity
import com.lorrotor.homgar.ui.fragment.login.RetrieveFragment
import com.qmuiteam.qmui.arch.annotation.DefaultFirstFragment

@DefaultFirstFragment(RetrieveFragment::class)
class RetrieveActivity : BaseFragmentActivity() {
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
