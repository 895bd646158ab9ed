/*
 * Starts DeviceActivity hosting AlarmListFragment for the clicked alarm. The bundle carries MID,
 * addr, a port fixed at 1, and the iot_id.
 */
package app.ui.adapter

import android.os.Bundle
import android.view.View

import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.bean.AlarmBean
import com.lorrotor.homgar.ui.activity.DeviceActivity
import com.lorrotor.homgar.ui.fragment.device.AlarmListFragment
import com.qmuiteam.qmui.arch.QMUIFragmentActivity

class AlarmOpenClickAction(
    private val item: Any,
    private val adapter: PlanListAdapter
) : (View) -> Unit {
    override fun invoke(view: View) {
        // The click does nothing unless Business.getMainDevice returns a device for the alarm's
        // MID. The iot_id is taken from that device, not from the alarm.
        val device = Business.getMainDevice((item as AlarmBean).MID) ?: return
        val bundle = Bundle()
        bundle.putString("MID", item.MID)
        bundle.putInt("addr", item.addr)
        bundle.putInt("port", 1)
        bundle.putString("iot_id", device.iotId)
        adapter.context.startActivity(
            QMUIFragmentActivity.intentOf(
                adapter.context,
                DeviceActivity::class.java,
                AlarmListFragment::class.java,
                bundle
            )
        )
    }
}
