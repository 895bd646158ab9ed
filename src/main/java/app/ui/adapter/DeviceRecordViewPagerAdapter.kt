package app.ui.adapter

import android.os.Bundle
import androidx.fragment.app.FragmentManager
import com.lorrotor.homgar.ui.fragment.device.DeviceRecordFragment
import com.lorrotor.homgar.ui.fragment.device.DeviceRecordWebFragment
import com.qmuiteam.qmui.arch.QMUIFragment
import com.qmuiteam.qmui.arch.QMUIFragmentPagerAdapter

/**
 * The two chart pages of DeviceRecordFragment: the first in its first tab's time unit, the second
 * in the other's. Each page gets the device the record screen was opened for; only the first
 * loads at once.
 */
class DeviceRecordViewPagerAdapter(
    private val fragment: DeviceRecordFragment,
    fragmentManager: FragmentManager
) : QMUIFragmentPagerAdapter(fragmentManager) {

    override fun createFragment(position: Int): QMUIFragment {
        val page = DeviceRecordWebFragment()
        val arguments = Bundle()
        arguments.putString("type", fragment.deviceType)
        arguments.putString("MID", fragment.deviceMid)
        arguments.putInt("addr", fragment.deviceAddress)
        arguments.putInt("port", fragment.devicePort)
        arguments.putBoolean("lazyLoad", position != 0)
        arguments.putString("echartType", if (position == 0) fragment.intervalUnit else fragment.rangeUnit)
        page.arguments = arguments
        return page
    }

    override fun getCount(): Int = 2
}
