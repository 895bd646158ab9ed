package com.lorrotor.homgar.presenter

import app.base.BasePresenter
import app.device.EventListPresenter
import app.device.mvp.EventView
import app.text.Logger
import app.text.TextManager
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.HomgarClient
import com.lorrotor.homgar.api.http.ServiceGenerator
import com.lorrotor.homgar.api.http.configuration
import com.lorrotor.homgar.api.http.exception.ApiException
import com.lorrotor.homgar.api.http.response.base.Optional
import com.lorrotor.homgar.bean.EventBean
import io.reactivex.Observable
import text.StringKey

/**
 * Loads the current home's device events, a page of PAGE_SIZE at a time, newest first. A query
 * (type code, device mid/addr, port) stays in force for the refreshes and pages that follow, until
 * loadEvents is called from offset 0 without one, which is how the screens drop their filter.
 */
class EventPresenter : BasePresenter<EventView>() {
    val client: HomgarClient = ServiceGenerator.createHomgarService(Business.mToken)

    private var code: Int? = null
    private var mid: String? = null
    private var addr: Int? = null
    private var port: Int? = null

    /** The newest event timestamp received so far; refreshes ask only for later events. */
    private var newestTime: Long = 0L

    private fun request(begin: Long?, end: Long?): Observable<Optional<ArrayList<EventBean>>> =
        client.getDeviceEventList(
            addr = addr,
            begin = begin,
            code = code,
            end = end,
            hid = Business.mHome?.hid ?: "",
            mid = mid,
            port = port,
            size = PAGE_SIZE
        ).configuration()

    private fun remember(events: ArrayList<EventBean>) {
        events.maxOfOrNull { it.timestamp }?.let { if (it > newestTime) newestTime = it }
    }

    /**
     * A page of events. From offset 0 the filter is dropped and the newest page comes; past it the
     * page holds the events older than oldestTime. The page goes to appendEvents.
     */
    fun loadEvents(offset: Int, oldestTime: Long, newestTime: Long) {
        if (offset == 0) {
            clearQuery()
        } else if (newestTime > this.newestTime) {
            this.newestTime = newestTime
        }
        val end = if (offset == 0 || oldestTime <= 0L) null else oldestTime - 1
        request(null, end)
            .`as`(view!!.bindAutoDispose<Optional<ArrayList<EventBean>>>())
            .subscribe({ optional ->
                val events = optional.get() ?: ArrayList()
                remember(events)
                view?.appendEvents(events)
            }, { throwable -> onError(throwable) })
    }

    /**
     * Asks for the events newer than the newest one received (all of the first page when none was)
     * and hands them with their count to refreshEvents.
     */
    fun loadInitialEvents() {
        val begin = if (newestTime > 0L) newestTime + 1 else null
        request(begin, null)
            .`as`(view!!.bindAutoDispose<Optional<ArrayList<EventBean>>>())
            .subscribe({ optional ->
                val events = optional.get() ?: ArrayList()
                remember(events)
                view?.refreshEvents(events.size, events)
            }, { throwable -> onError(throwable) })
    }

    /** The smart-plus screen's name for loadInitialEvents. */
    fun refreshEvents() = loadInitialEvents()

    /** A page as the list shows it: without the alarms that come in pairs within a minute. */
    fun mergeEvents(events: ArrayList<EventBean>): ArrayList<EventBean> = pairedAlarms.removeDuplicateEvents(events)

    /** Holds the paired-alarm rule of the device event list (EventListPresenter.removeDuplicateEvents). */
    private val pairedAlarms by lazy { EventListPresenter() }

    /**
     * Starts a filtered list: the type code and the device (mid, addr and port; null leaves each
     * out), with events up to time when it is given. The first page goes to showEvents.
     */
    fun queryEvents(code: Int?, mid: String?, addr: Int?, port: Int?, time: Long?) {
        this.code = code
        this.mid = mid
        this.addr = addr
        this.port = port
        this.newestTime = 0L
        request(null, time)
            .`as`(view!!.bindAutoDispose<Optional<ArrayList<EventBean>>>())
            .subscribe({ optional ->
                val events = optional.get() ?: ArrayList()
                remember(events)
                view?.showEvents(events)
            }, { throwable -> onError(throwable) })
    }

    /**
     * The next page of a filtered list: the filter as given (see queryEvents), with the events
     * older than time, handed to appendEvents.
     */
    fun loadMoreDeviceEvents(code: Int?, mid: String?, addr: Int?, port: Int?, time: Long) {
        this.code = code
        this.mid = mid
        this.addr = addr
        this.port = port
        loadEvents(1, time, 0L)
    }

    private fun clearQuery() {
        code = null
        mid = null
        addr = null
        port = null
        newestTime = 0L
    }

    private fun onError(throwable: Throwable) {
        if (throwable is ApiException) {
            view?.onLoadError(throwable.displayMessage)
        } else {
            Logger.logError(tag, throwable.toString())
            view?.onLoadError(TextManager.TextLookup.getText(StringKey.UNKNOWN_ERROR))
        }
    }

    companion object {
        const val PAGE_SIZE = 50
    }
}
