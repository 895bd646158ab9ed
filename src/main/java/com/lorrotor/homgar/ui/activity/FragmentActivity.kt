package com.lorrotor.homgar.ui.activity

import com.lorrotor.homgar.R
import com.lorrotor.homgar.base.BaseFragmentActivity

/**
 * No DefaultFirstFragment annotation here. Only the container id is supplied.
 */
class FragmentActivity : BaseFragmentActivity() {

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
