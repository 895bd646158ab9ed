/*
 * Click handler that opens TimerFragment inside DeviceActivity for one timer. It does nothing
 * unless a main device exists for the timer's MID. The bundle takes MID, addr and port from the
 * timer but iot_id from the main device.
 */
package adapter

import android.os.Bundle
import android.view.View
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.bean.TimerBean
import com.lorrotor.homgar.ui.activity.DeviceActivity
import com.lorrotor.homgar.ui.fragment.device.TimerFragment
import com.qmuiteam.qmui.arch.QMUIFragmentActivity

class TimerEditAction(val plan: Any, val owner: PlanAdapter) : (View) -> Unit {

    override fun invoke(view: View) {
        Business.getMainDevice((plan as TimerBean).MID)?.let { device ->
            val fragment = TimerFragment::class.java
            val rep = Bundle()
            val item = plan as TimerBean
            rep.putString("MID", item.MID)
            rep.putInt("addr", item.addr)
            rep.putInt("port", item.port)
            rep.putString("iot_id", device.iotId)
            owner.context.startActivity(QMUIFragmentActivity.intentOf(owner.context, DeviceActivity::class.java, fragment, rep))
        }
    }
}
