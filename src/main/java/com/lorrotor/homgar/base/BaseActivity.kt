/*
 * Serves presenters through BaseView: one loading dialog built lazily with the fragments' factory
 * and then reused, error toasts, and an AutoDispose converter tied to ON_DESTROY. Creation is
 * split between onCreate, which sets the layout, and onPostCreate, which runs the hooks. Both
 * steps stop when the activity is already finishing.
 */
package com.lorrotor.homgar.base

import android.app.Dialog
import android.os.Bundle
import android.widget.Toast
import androidx.lifecycle.Lifecycle
import app.base.BaseView
import com.uber.autodispose.AutoDispose
import com.uber.autodispose.AutoDisposeConverter
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider

/**
 * An activity with its own layout. The layout is set in onCreate; the hooks run once the
 * subclass's onCreate has read its extras: initView, then initData, then initListener.
 */
abstract class BaseActivity : HomGarBaseActivity(), BaseView {

    private var loadingDialog: Dialog? = null

    abstract fun getLayoutId(): Int

    abstract fun initView()

    abstract fun initData()

    abstract fun initListener()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If the superclass call finished the activity, no layout is set.
        if (isFinishing) return
        setContentView(getLayoutId())
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        if (isFinishing) return
        initView()
        initData()
        initListener()
    }

    override fun showLoading() {
        // The dialog is built on first use and kept, so repeated calls show the same dialog.
        val dialog = loadingDialog ?: BaseFragment.createLoadingDialog(this).also { loadingDialog = it }
        // It is not cancelable, so only hideLoading closes it.
        dialog.setCancelable(false)
        if (!isFinishing && !dialog.isShowing) dialog.show()
    }

    override fun hideLoading() {
        loadingDialog?.takeIf { it.isShowing }?.dismiss()
    }

    override fun showError(message: String?) {
        if (!isFinishing && !message.isNullOrEmpty()) Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    override fun <T> bindAutoDispose(): AutoDisposeConverter<T> =
        AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY))

    override fun onDestroy() {
        // The dialog is dismissed before the activity goes, so its window does not outlive the
        // activity.
        hideLoading()
        loadingDialog = null
        super.onDestroy()
    }
}
