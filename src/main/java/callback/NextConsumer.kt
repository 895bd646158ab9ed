package callback

import app.device.EventListPresenter
import com.lorrotor.homgar.api.http.response.base.Optional
import com.lorrotor.homgar.bean.EventBean
import io.reactivex.functions.Consumer
import presenters.VD201ModuleStylePresenter
import java.util.ArrayList

/**
 * The success half of a presenter's request; [kind] is the request's number at its call site.
 * Kind 19: the old module background was deleted on the server, so the style screen goes back.
 * Kind 20: the next page of a device's events, without duplicates, is appended to the list.
 */
class NextConsumer(val presenter: Any, val kind: Int) : Consumer<Any> {
    override fun accept(value: Any) {
        when (kind) {
            19 -> {
                val modulePresenter = presenter as VD201ModuleStylePresenter
                modulePresenter.view?.hideLoading()
                modulePresenter.view?.navigateBack()
            }
            20 -> {
                val eventPresenter = presenter as EventListPresenter
                @Suppress("UNCHECKED_CAST")
                val events = (value as Optional<ArrayList<EventBean>>).get() ?: ArrayList()
                eventPresenter.view?.showMoreEvents(eventPresenter.removeDuplicateEvents(events))
            }
        }
    }
}
