/*
 * Applies a saved home location once the request returns. The given lat and lon and the server's
 * homeVersion are written into Business.mSettingHome, which is then handed to the owner's
 * throttle. If that home is also the current home, mHome is refreshed and an event is posted, and
 * the HomeLocationView is told the update is done.
 */
package app.device

import app.device.mvp.HomeLocationView
import app.ui.adapter.setActionAndPost
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.response.ParamVerResponse
import com.lorrotor.homgar.api.http.response.base.Optional
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import io.reactivex.functions.Consumer

class HomeSettingConsumer(
    private val lat: Int,
    private val lon: Int,
    private val owner: HomeLocationPresenter
) :
    Consumer<Any> {
    override fun accept(it: Any) {
        val lat = lat
        val lon = lon
        it as Optional<*>
        val response = it.get() as ParamVerResponse
        with(Business) {
            mSettingHome?.lat = lat
            mSettingHome?.lon = lon
            mSettingHome?.homeVersion = response.homeVersion
            mSettingHome?.let { o -> owner.throttle.updateHome(o) }
            // Only when the edited home shares its hid with the current home is mHome replaced and
            // the home screen told to refresh.
            if (mHome?.hid == mSettingHome?.hid) {
                mHome = mSettingHome?.copy()
                EventMsg().also {
                    it.mode = "multi"
                    it.setActionAndPost(Action.UPDATE_HOME_FRAGMENT, it)
                }
            }
        }
        (owner.view as? HomeLocationView)?.hideLoading()
        (owner.view as? HomeLocationView)?.onHomeLocationUpdated()
    }
}
