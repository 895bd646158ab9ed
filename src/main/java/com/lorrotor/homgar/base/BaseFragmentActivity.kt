package com.lorrotor.homgar.base

import android.os.Bundle
import com.lorrotor.homgar.R

/**
 * An activity that shows fragments: QMUI opens its first fragment in the container this class
 * names, then the hooks run in the order initView, initData, initListener.
 */
abstract class BaseFragmentActivity : HomGarBaseActivity() {

    /** Id of the fragment container. */
    open fun getLayoutId(): Int = R.id.activity_fragment

    open fun getFragmentContainerId(): Int = getLayoutId()

    override fun getContextViewId(): Int = getFragmentContainerId()

    abstract fun initView()

    abstract fun initData()

    abstract fun initListener()

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        if (isFinishing) return
        initView()
        initData()
        initListener()
    }
}
