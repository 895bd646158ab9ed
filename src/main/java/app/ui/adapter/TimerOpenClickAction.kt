/*
 * Starts DeviceActivity hosting TimerFragment for the clicked timer. The bundle carries MID, addr
 * and port from the timer.
 */
package app.ui.adapter

import android.os.Bundle
import android.view.View

import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.bean.TimerBean
import com.lorrotor.homgar.ui.activity.DeviceActivity
import com.lorrotor.homgar.ui.fragment.device.TimerFragment
import com.qmuiteam.qmui.arch.QMUIFragmentActivity

class TimerOpenClickAction(
    private val item: Any,
    private val adapter: PlanListAdapter
) : (View) -> Unit {
    override fun invoke(view: View) {
        // The click does nothing unless a main device is found for the timer's MID. The iot_id is
        // read from that device rather than from the timer.
        val device = Business.getMainDevice((item as TimerBean).MID) ?: return
        val bundle = Bundle()
        bundle.putString("MID", item.MID)
        bundle.putInt("addr", item.addr)
        bundle.putInt("port", item.port)
        bundle.putString("iot_id", device.iotId)
        adapter.context.startActivity(
            QMUIFragmentActivity.intentOf(
                adapter.context,
                DeviceActivity::class.java,
                TimerFragment::class.java,
                bundle
            )
        )
    }
}
