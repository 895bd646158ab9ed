/*
 * Handles the successful results of three kinds of requests in one RxJava Consumer, with the
 * integer branch choosing how target, value, extra and holder are cast. For an event page it
 * updates the stored JSON list of time ranges, merges the page through the presenter, inserts
 * events the local database does not already hold, and hands the page to the view. For a
 * sub-device or main-device parameter change it applies the new values locally only when the
 * response's home version is exactly one above the cached home's, and otherwise posts UPDATE_HOME
 * to HomeFragment instead.
 */
package app.device

import app.data.store.EventInsert
import app.data.store.EventQueryAction
import app.data.store.LocalDataStore
import app.dispatch2.EventMsgFactory
import app.helpers.TransformUtils
import app.text.Logger
import app.text.PreferenceDelegate
import app.ui.adapter.UtilityHelper
import app.ui.adapter.setActionAndPost
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.response.ParamVerResponse
import com.lorrotor.homgar.api.http.response.base.Optional
import com.lorrotor.homgar.bean.EventBean
import com.lorrotor.homgar.bean.EventListRecord
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.db.HomGarDBHelper
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.presenter.EventPresenter
import com.lorrotor.homgar.ui.widget.dialog.RainDelaySelectDialog
import com.google.gson.Gson
import kotlin.jvm.internal.Ref.ObjectRef

import io.reactivex.functions.Consumer
/**
 * The four constructor values carry no fixed type: each branch casts them, so a combination other
 * than the one its branch expects makes the casts fail on the first result.
 */
class ResultDispatcher(val target: Any?, val value: Any?, val extra: Any?, val holder: Any?, val branch: Int) : Consumer<Any> {
    override fun accept(t: Any) {
        // z stays true unless a parameter branch finds the home version out of step; branch 0
        // never reads it.
        var z = true
        // branch selects which of the three callbacks this instance stands for
        when (branch) {
            0 -> {
                val eventPresenter = target as EventPresenter
                // The record updates below pick one of four cases from whether j and j2 are each
                // exactly 0; null counts as non-zero.
                val j = value as Long?
                val j2 = extra as Long?
                val preferenceDelegate = holder as PreferenceDelegate<String>
                // The time ranges whose events are stored locally, newest first, kept as JSON in
                // the preference the presenter hands in.
                var eventListRecord: String by preferenceDelegate
                // A preference that is still empty is read as an empty list.
                val storedRecords = Gson().fromJson(eventListRecord.ifEmpty { "[]" }, Array<EventListRecord>::class.java).toList()
                val optionalResponse = t as Optional<*>
                val list2 = optionalResponse.get() as ArrayList<EventBean>
                Logger.logError(eventPresenter.tag, "getEventList, it size :${list2.size}")
                // Short and full pages update the records differently: a short page may close a
                // range (begin set to 0, two records joined, or end moved), while a full page only
                // writes timestamps taken from the page itself.
                if (list2.size < EventPresenter.PAGE_SIZE) {
                    val arrayList = ArrayList(storedRecords)
                    // The case with j and j2 both 0 is the else below, which replaces the stored
                    // list with one record whose end is the first event's timestamp; an empty page
                    // leaves the list untouched.
                    if (j == null || j != 0L || j2 == null || j2 != 0L) {
                        // False only when j2 is 0 and j is not; then the first record's end moves
                        // to the first event's timestamp, provided both the page and the stored
                        // list are non-empty.
                        if (j2 == null || j2 != 0L || (j != null && j == 0L)) {
                            // With j equal to 0 the first record's begin becomes 0; otherwise the
                            // first two records are joined, so [{begin 100, end 200}, {begin 20,
                            // end 50}] becomes [{begin 20, end 200}].
                            if ((j2 == null || j2 != 0L) && (j != null && j == 0L)) {
                                if (arrayList.size > 0) {
                                    (arrayList[0] as EventListRecord).begin = 0L
                                    val r = Gson().toJson(arrayList)
                                    eventListRecord = r
                                }
                            } else {
                                (arrayList[0] as EventListRecord).begin = (arrayList[1] as EventListRecord).begin
                                arrayList.removeAt(1)
                                val r1 = Gson().toJson(arrayList)
                                eventListRecord = r1
                            }
                        } else if (list2.size > 0 && arrayList.size > 0) {
                            (arrayList[0] as EventListRecord).end = list2[0].timestamp
                            val r2 = Gson().toJson(arrayList)
                            eventListRecord = r2
                        }
                    } else if (list2.size != 0) {
                        if (arrayList.size != 0) arrayList.clear()
                        arrayList.add(EventListRecord(end = list2[0].timestamp))
                        val r3 = Gson().toJson(arrayList)
                        eventListRecord = r3
                    }
                } else {
                    val arrayList2 = ArrayList(storedRecords)
                    // The same four cases for a full page, but begin takes the timestamp of the
                    // event TransformUtils.getFromEnd(list2, 1) returns, and nothing is joined or
                    // set to 0.
                    if (j == null || j != 0L || j2 == null || j2 != 0L) {
                        if (j2 == null || j2 != 0L || (j != null && j == 0L)) {
                            // Whether j is 0 or not, the first record's begin moves to that
                            // timestamp; only the path with j equal to 0 checks that a record
                            // exists.
                            if ((j2 == null || j2 != 0L) && j != null && j == 0L) {
                                if (arrayList2.size > 0) {
                                    (arrayList2[0] as EventListRecord).begin = (TransformUtils.getFromEnd(list2, 1) as EventBean).timestamp
                                    val r7 = Gson().toJson(arrayList2)
                                    eventListRecord = r7
                                }
                            } else {
                                (arrayList2[0] as EventListRecord).begin = (TransformUtils.getFromEnd(list2, 1) as EventBean).timestamp
                                val r6 = Gson().toJson(arrayList2)
                                eventListRecord = r6
                            }
                        } else if (arrayList2.size > 0) {
                            arrayList2.add(0, EventListRecord((TransformUtils.getFromEnd(list2, 1) as EventBean).timestamp, list2[0].timestamp))
                            val r5 = Gson().toJson(arrayList2)
                            eventListRecord = r5
                        }
                    } else {
                        // Both bounds 0: the stored list is replaced by one record built from
                        // those two timestamps.
                        if (arrayList2.size != 0) arrayList2.clear()
                        arrayList2.add(EventListRecord((TransformUtils.getFromEnd(list2, 1) as EventBean).timestamp, list2[0].timestamp))
                        val r4 = Gson().toJson(arrayList2)
                        eventListRecord = r4
                    }
                }
                Logger.logError(eventPresenter.tag, "lastEventTime:$eventListRecord")
                // Captured before mergeEvents runs, so refreshEvents receives the count of the page
                // as received.
                val size = list2.size
                // mergeEvents decides what the database and the view receive; the record updates
                // above run on list2 before it is called.
                val mergedList = eventPresenter.mergeEvents(list2)
                // The database work is skipped for an empty page, though the view is still updated
                // below.
                if (list2.isNotEmpty()) {
                    // The helper is rebuilt when it is missing or when HomGarDBHelper reports a
                    // platform change, before any lookup runs.
                    if (LocalDataStore.dbHelper == null || HomGarDBHelper.isPlatformChanged()) {
                        LocalDataStore.dbHelper = HomGarDBHelper.provider.getInstance(LocalDataStore.mContext)
                    }
                    // Each merged event is looked up for the current Business.UID before it can be
                    // inserted.
                    val it = mergedList.iterator()
                    while (it.hasNext()) {
                        val eventBean = it.next() as EventBean
                        // Events already stored are only logged, new ones are inserted.
                        LocalDataStore.dbHelper?.let { forbidArea ->
                            val uid = Business.UID
                            val ref = ObjectRef<String>()
                            val ref2 = ObjectRef<EventBean>()
                            ref.element = Gson().toJson(eventBean.rule)
                            // ref carries the rule as JSON. ref2.element is read right after
                            // use; only when it is null does the elvis branch insert the event.
                            // With no dbHelper, nothing is stored.
                            forbidArea.helper.use(EventQueryAction(uid, eventBean, ref, ref2))
                            ref2.element
                        }?.let {
                            Logger.logError(LocalDataStore.TAG, "去除重复事件,$eventBean")
                        } ?: LocalDataStore.dbHelper?.let { forbidArea2 ->
                            val str = ""
                            // An event with addr above 0 is stored with the sid of the sub device
                            // found by mid and addr, falling back to str when none is found; every
                            // other event gets str.
                            if (eventBean.addr > 0) {
                                val subDevice = Business.getSubDevice(eventBean.mid, eventBean.addr)
                                forbidArea2.helper.use(EventInsert(ObjectRef<String>().apply { element = subDevice?.sid ?: str }, eventBean))
                            } else {
                                forbidArea2.helper.use(EventInsert(ObjectRef<String>().apply { element = str }, eventBean))
                            }
                        }
                    }
                }
                // With no end bound (j2 equal to 0) the page holds the newest events and goes to
                // refreshEvents with the count received; a page older than j2 (null included) is
                // added at the end of the list.
                if (j2 != null && j2 == 0L) {
                    eventPresenter.view?.refreshEvents(size, mergedList)
                    return
                } else {
                    eventPresenter.view?.appendEvents(mergedList)
                    return
                }
            }
            1 -> {
                val subDevice2 = target as SubDevice
                val str2 = value as String
                val str3 = extra as String
                val itemAdapter = holder as SubDeviceStatusPresenter
                val optionalResponse2 = t as Optional<*>
                val paramVerResponse = optionalResponse2.get() as ParamVerResponse
                val mHome = Business.mHome
                // Cached home version 7 with a response of 8 updates the device in place; a
                // response of 9, or no cached home at all, posts UPDATE_HOME instead.
                if (mHome == null || mHome.homeVersion != paramVerResponse.homeVersion - 1) {
                    z = false
                }
                if (z) {
                    // A missing main device skips the device save, but the home is still updated
                    // and UPDATE_HOME_FRAGMENT is still posted.
                    val mainDevice = Business.getMainDevice(subDevice2.mid ?: "")
                    if (mainDevice != null) {
                        subDevice2.param = str2
                        subDevice2.style = str3
                        // The changed sub device is written into its main device, which is then
                        // saved through the presenter's requestQueue and replaced in Business.
                        mainDevice.setSubDevice(subDevice2)
                        itemAdapter.requestQueue.saveMainDevice(mainDevice)
                        Business.updateMainDevice(mainDevice)
                    }
                    // The home carrying the new version is saved only when
                    // updateParamVerAndGetHome returns one.
                    UtilityHelper.updateParamVerAndGetHome(paramVerResponse, Business)?.let {
                        itemAdapter.requestQueue.saveHome(it)
                    }
                    EventMsgFactory.create("multi").run {
                        this.setActionAndPost(Action.UPDATE_HOME_FRAGMENT, this)
                    }
                    return
                } else {
                    UtilityHelper.createEventMsg("HomeFragment").run {
                        this.setActionAndPost(Action.UPDATE_HOME, this)
                    }
                    return
                }
            }
            else -> {
                val deviceSettingsPresenter = target as DeviceSettingsPresenter
                val str4 = value as String
                val str5 = extra as String
                val rainDelayOption = holder as RainDelaySelectDialog.Duration?
                val optionalResponse3 = t as Optional<*>
                // Same version rule as branch 1, applied to a main device's own param; the loading
                // indicator is hidden first, whatever the outcome.
                deviceSettingsPresenter.view?.hideLoading()
                val paramVerResponse2 = optionalResponse3.get() as ParamVerResponse
                val mHome2 = Business.mHome
                if (mHome2 == null || mHome2.homeVersion != paramVerResponse2.homeVersion - 1) {
                    z = false
                }
                if (z) {
                    val mainDevice2 = Business.getMainDevice(str4)
                    // Set through a safe call, so an unknown device id changes nothing here.
                    mainDevice2?.param = str5
                    if (mainDevice2 != null) {
                        deviceSettingsPresenter.loader.saveMainDevice(mainDevice2)
                        Business.updateMainDevice(mainDevice2)
                    }
                    UtilityHelper.updateParamVerAndGetHome(paramVerResponse2, Business)?.let {
                        deviceSettingsPresenter.loader.saveHome(it)
                    }
                    EventMsgFactory.create("multi").run {
                        this.setActionAndPost(Action.UPDATE_HOME_FRAGMENT, this)
                    }
                } else {
                    UtilityHelper.createEventMsg("HomeFragment").run {
                        this.setActionAndPost(Action.UPDATE_HOME, this)
                    }
                }
                // Runs after either version path, so the rain delay option handed in is shown even
                // when the local update was skipped; a null option is passed on unchanged.
                deviceSettingsPresenter.view?.showRainDelay(rainDelayOption)
                return
            }
        }
    }
}
