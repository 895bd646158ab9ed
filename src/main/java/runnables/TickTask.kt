package runnables

import android.os.Bundle
import android.view.View
import com.lorrotor.homgar.ui.fragment.addDevice.addMianDevice.AddGatewayFragment
import com.lorrotor.homgar.ui.fragment.addDevice.addMianDevice.AddGatewayTimeoutFragment

/**
 * The search screen's second tick (kind 9, on the UI thread): a found-device hint that has shown
 * for 30 s closes; once no hint is open or waiting and the 120 s countdown has run out, the search
 * ends, the devices found (less the one being bound) are reported, and the timeout screen opens.
 */
class TickTask(
    private val fragment: AddGatewayFragment,
    private val kind: Int,
    private val timer: AddGatewayFragment.ElapsedTimer
) : Runnable {
    override fun run() {
        if (kind != 9) return
        val f = fragment
        f.hintDialogs.filter { it.isShowing && timer.elapsedSeconds - it.hintColor >= 30 }.forEach { it.dismiss() }
        if (f.hintDialogs.any { it.isShowing || it.singleButtonMode }) return
        if (f.countDownProgress.elapsedTime < 120 || f.shouldShowTimeout) return
        f.ivLoading.clearAnimation()
        f.ivLoading.visibility = View.INVISIBLE
        if (f.selectedIotId != "") {
            f.foundDevices.removeAll { it.iotId == f.selectedIotId }
        }
        f.presenter.stopSearch()
        timer.interrupt()
        if (f.foundDevices.isNotEmpty()) {
            f.presenter.reportFoundDevices(null, "", f.foundDevices)
        }
        f.shouldShowTimeout = true
        f.startFragmentAndDestroyCurrent(AddGatewayTimeoutFragment().apply {
            arguments = Bundle().apply {
                putInt("type", 0)
                putString("ssid", f.mSsid)
                putString("password", f.mPassword)
                putString("bssid", f.mBssid)
                putString("localIP", f.mLocalIp)
                putParcelable("data", f.dataBean)
                putParcelableArrayList("scanDevs", f.addWifiDevBean.scanDevBeans)
            }
        })
    }
}
