/*
 * Hosts fragments in the activity_fragment container and opens GatewayFragment first through the
 * DefaultFirstFragment annotation. The init hooks required by BaseFragmentActivity are left empty.
 */
package com.lorrotor.homgar.ui.activity

import com.lorrotor.homgar.R
import com.lorrotor.homgar.base.BaseFragmentActivity
import com.lorrotor.homgar.ui.fragment.GatewayFragment
import com.qmuiteam.qmui.arch.annotation.DefaultFirstFragment

@DefaultFirstFragment(GatewayFragment::class)
class DeviceActivity : BaseFragmentActivity() {
    override fun initView() {

    }

    override fun initData() {

    }

    override fun getFragmentContainerId(): Int {
        return R.id.activity_fragment
    }

    override fun initListener() {

    }
}
