package com.lorrotor.homgar.ui.fragment.addDevice.addMianDevice

import app.activity.ReactViewUtils
import com.lorrotor.homgar.api.udp.UdpUtils
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import tasks.FetchTask

/**
 * Confirm of "stop adding" on the gateway search screen (its back button; the back key does the
 * same): the add statistics are sent once, the search stops, the devices found are reported, and
 * the screen closes.
 */
class StopConfirmListener(private val fragment: AddGatewayFragment) : (HintDialog) -> Unit {
    override fun invoke(dialog: HintDialog) {
        val f = fragment
        synchronized(f.addWifiDevBean) {
            if (!f.addWifiDevBean.isSend) {
                f.addWifiDevBean.scanDuration = f.countDownProgress.elapsedTime
                f.addWifiDevBean.isSuc = 2
                UdpUtils.sendUdpMessage(f.addWifiDevBean.toString())
                f.addWifiDevBean.isSend = true
            }
        }
        f.presenter.stopSearch()
        f.presenter.resetState()
        dialog.dismiss()
        if (f.foundDevices.size != 0) {
            f.presenter.reportFoundDevices(null, "", f.foundDevices)
            Thread(FetchTask(f, 1)).start()
        } else {
            ReactViewUtils.getHomGarActivity(f)?.runOnUiThread { f.popBackStack() }
        }
    }
}
