/*
 * Loads the current home's device event list in pages and filters out paired gateway status
 * records. loadEventList sends the request bound to the view's lifecycle, while
 * removeDuplicateEvents takes a list and returns a trimmed copy.
 */
package app.device

import app.device.mvp.EventListView
import app.dispatch2.RequestResultCallback
import app.handler.ErrorHandler as ResponseHandler
import app.text.Logger
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.HomgarClient
import com.lorrotor.homgar.api.http.ServiceGenerator
import com.lorrotor.homgar.api.http.configuration
import com.lorrotor.homgar.bean.EventBean
import com.lorrotor.homgar.bean.Rule
import events.EventCatalog
import app.base.BasePresenter
import java.text.SimpleDateFormat

class EventListPresenter : BasePresenter<EventListView>() {
    val api: HomgarClient = ServiceGenerator.createHomgarService(Business.mToken)
    /**
     * Sent as the size of each page request.
     */
    val pageSize: Int = 50
        get

    /**
     * 移除一分钟内成对出现的告警事件
     */
    fun removeDuplicateEvents(eventList: ArrayList<EventBean>): ArrayList<EventBean> {
        // ArrayList.clone is a shallow copy, so the caller's list keeps its length while the event
        // objects are shared.
        val temps: ArrayList<EventBean> = eventList.clone() as ArrayList<EventBean>
        // The list is walked from the end, and each later record looks backwards for its partner.
        var destroyIndex: Int = temps.size - 1
        while (destroyIndex >= 0) {
            val destroyEvent: EventBean = temps[destroyIndex]
            var destroyed: Boolean = false
            if (destroyEvent.code == EventCatalog.gatewayStatusRecord.code && destroyEvent.rule.isNotEmpty()) {
                val destroyRule: Rule? = destroyEvent.rule.find { it.type == "8" }
                // Only a type-8 rule whose value is not "1" can start a pair; its partner must
                // have value "1".
                if (destroyRule != null && destroyRule.value != "1") {
                    val destroyTime: Long = if (destroyEvent.time.isNotEmpty()) {
                        // The time string with "T" replaced by a space is parsed in the default
                        // time zone; an empty time falls back to timestamp.
                        SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(destroyEvent.time.replace("T", " ")).time
                    } else {
                        destroyEvent.timestamp
                    }
                    for (tempIndex in destroyIndex - 1 downTo 0) {
                        val temp: EventBean = temps[tempIndex]
                        if (temp.mid == destroyEvent.mid &&
                            temp.addr == destroyEvent.addr &&
                            temp.DID == destroyEvent.DID &&
                            temp.code == EventCatalog.gatewayStatusRecord.code &&
                            temp.rule.isNotEmpty()
                        ) {
                            temp.rule.find { it.type == "8" && it.value == "1" } ?: continue
                            val tempTime: Long = if (temp.time.isNotEmpty()) {
                                SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(temp.time.replace("T", " ")).time
                            } else {
                                temp.timestamp
                            }
                            // The partner must come at or up to one minute after the starting
                            // record: 10:00:00 and 10:00:45 differ by 45000 ms and are removed.
                            if (tempTime - destroyTime <= 60000L && tempTime >= destroyTime) {
                                Logger.logError(
                                    tag,
                                    "delete event\n index:${destroyIndex} $destroyEvent,\n tempIndex:${tempIndex} $temp"
                                )
                                // The higher index goes first, so tempIndex still points at the
                                // partner.
                                temps.removeAt(destroyIndex)
                                temps.removeAt(tempIndex)
                                destroyed = true
                                break
                            }
                        }
                    }
                }
            }
            if (!destroyed) {
                destroyIndex--
            }
            // After a pair is removed the index is not decremented, and this clamp keeps it within
            // the shrunken list.
            destroyIndex = destroyIndex.coerceAtMost(temps.size - 1)
        }
        return temps
    }

    /**
     * The page, isRead and deviceName values go out as addr, port and mid, and hid falls back when
     * no home is set.
     */
    fun loadEventList(eventType: Int?, deviceName: String?, page: Int?, isRead: Int?, time: Long?) {
        val deviceEventList = api.getDeviceEventList(
            addr = page,
            begin = time,
            code = eventType,
            end = null,
            hid = Business.mHome?.hid ?: "",
            mid = deviceName,
            port = isRead,
            size = pageSize,
        ).configuration().`as`(view!!.bindToLifecycle())

        // Results go to the request callback and errors to the handler, each tagged with its own
        // code.
        deviceEventList.subscribe(
            RequestResultCallback(
                this@EventListPresenter,
                22
            ), ResponseHandler(
                this@EventListPresenter,
                13
            )
        )
    }
}
