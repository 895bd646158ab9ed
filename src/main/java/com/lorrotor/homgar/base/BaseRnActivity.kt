package com.lorrotor.homgar.base

import android.app.Dialog
import android.os.Bundle

/**
 * Host of the React Native screens. The screens set their own root view; this class keeps the
 * loading dialog that the load screen and the BLE connector show over them.
 */
abstract class BaseRnActivity : HomGarBaseActivity() {

    @JvmField
    var loadingDialog: Dialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        loadingDialog = BaseFragment.createLoadingDialog(this).apply { setCancelable(false) }
    }

    fun showLoading() { loadingDialog?.takeIf { !it.isShowing }?.show() }

    fun hideLoading() {
        loadingDialog?.takeIf { it.isShowing }?.dismiss()
    }

    override fun onDestroy() {
        loadingDialog?.takeIf { it.isShowing }?.dismiss()
        loadingDialog = null
        super.onDestroy()
    }
}
