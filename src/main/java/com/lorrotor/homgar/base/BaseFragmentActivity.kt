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

    /** Whether a fragment started under this tag (its class's simple name) is in the back stack. */
    fun hasFragment(tag: String): Boolean = supportFragmentManager.findFragmentByTag(tag) != null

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
