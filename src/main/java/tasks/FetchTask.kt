package tasks

import app.activity.ReactViewUtils
import com.lorrotor.homgar.ui.fragment.addDevice.addMianDevice.AddGatewayFragment

/**
 * The user stopped the gateway search after devices were found and reported (kind 1, off the UI
 * thread): a second later the search screen closes.
 */
class FetchTask(private val fragment: AddGatewayFragment, private val kind: Int) : Runnable {
    override fun run() {
        if (kind != 1) return
        try {
            Thread.sleep(1000L)
        } catch (e: InterruptedException) {
            return
        }
        if (fragment.isAttachedToActivity) {
            ReactViewUtils.getHomGarActivity(fragment)?.runOnUiThread { fragment.popBackStack() }
        }
    }
}
