package com.lorrotor.homgar.ui.fragment

import android.view.View
import android.widget.ImageView
import util.ActivityUtils
import com.lorrotor.homgar.R
import com.lorrotor.homgar.base.BaseMvpFragment
import presenter.ControllerSettingsPresenter
import contract.ControllerSettingsView

class ControllerSettingsFragment : BaseMvpFragment<ControllerSettingsPresenter>(), ControllerSettingsView {

    lateinit var port3Chevron7: ImageView

    /**
     * Keeps entries in insertion order.
     */
    val itemCache = LinkedHashMap<Int, View>()

    override fun onViewReady() {
    }

    override fun reload() {
        loadData()
    }

    // Closes the activity hosting this fragment, if it is still attached
    override fun finishHostActivity() {
        ActivityUtils.findActivity(this)?.finish()
    }

    override fun clearCache() {
        itemCache.clear()
    }

    override fun getLayoutId() = R.layout.fragment_controller_setting

    override fun onDestroyView() {
        super.onDestroyView()
        // Cached views belong to the destroyed hierarchy, so they are dropped here rather than
        // kept until the next view is created.
        clearCache()
    }
}
