/*
 * Hosts a QMUI fragment stack whose first fragment is PrivacyAndAgreementFragment, chosen by the
 * DefaultFirstFragment annotation, and its view, listener and data setup hooks do nothing.
 */
package com.lorrotor.homgar.ui.activity

import com.lorrotor.homgar.R
import com.lorrotor.homgar.base.BaseFragmentActivity
import com.lorrotor.homgar.ui.fragment.PrivacyAndAgreementFragment
import com.qmuiteam.qmui.arch.annotation.DefaultFirstFragment

@DefaultFirstFragment(PrivacyAndAgreementFragment::class)
class WebActivity : BaseFragmentActivity() {
    override fun getLayoutId(): Int = R.id.activity_fragment

    override fun initView() {
    }

    override fun initListener() {
    }

    override fun initData() {
    }
}
