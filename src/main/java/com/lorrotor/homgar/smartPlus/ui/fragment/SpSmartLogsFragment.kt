/*
 * Shows smart scene execution logs in a pull-to-refresh list. The presenter delivers pages of raw
 * log records: showRefreshedLogs replaces the records list and appendLogs merges new pages into
 * it. Every change reruns buildLogItems, which rebuilds the adapter's whole list from records.
 * That list groups entries under day headers (type 0) and per-scene headers (type 1), with one row
 * (type 2) per parsed device result. initView must run before initData and before any rebuild,
 * because the views and the adapter are lateinit and are created there. A failure from either
 * request ends only the refresh or load-more animation that is running.
 */
package com.lorrotor.homgar.smartPlus.ui.fragment

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.response.SmartSceneLogRecord
import com.lorrotor.homgar.api.http.response.SmartSceneLogResponse
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.bean.SmartLogRecordResult
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.smartPlus.ui.activity.SmartRnActivity
import com.lorrotor.homgar.smartPlus.ui.adapter.SpSmartLogsAdapter
import com.lorrotor.homgar.smartPlus.ui.adapter.SpSmartLogsAdapter.SpSmartSceneLogsBean
import com.lorrotor.homgar.ui.widget.HomgarFooter
import com.lorrotor.homgar.ui.widget.HomgarHeader
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshListener
import app.text.Logger
import text.StringKey
import app.text.TextManager
import app.device.mvp.SmartLogsView
import java.lang.reflect.Type
import java.util.ArrayList
import java.util.Calendar
import java.util.TimeZone
import app.device.SmartLogsPresenter
import app.device.CallbackDispatcher
import app.device.CallbackHandler
import app.ui.ClickBinder

import com.scwang.smart.refresh.layout.constant.RefreshState
/**
 * Acts as the SmartLogsView for SmartLogsPresenter, which it creates itself in initView and
 * reattaches in onResume.
 */
class SpSmartLogsFragment : BaseMvpFragment<SmartLogsPresenter>(), SmartLogsView {
    /**
     * Raw records gathered across refreshes and load-more pages. This is the only input to
     * buildLogItems, so every list change goes through it, and the adapter list is always rebuilt
     * from scratch.
     */
    val records: ArrayList<SmartSceneLogRecord> = ArrayList()

    lateinit var adapter: SpSmartLogsAdapter
    lateinit var headView: HomgarHeader
    lateinit var footerView: HomgarFooter
    lateinit var refreshLayout: SmartRefreshLayout
    lateinit var btnBack: ImageButton
    lateinit var tvTitle: TextView
    lateinit var lvLogs: ListView
    lateinit var llHint: LinearLayout
    lateinit var tvHint: TextView

    override fun showRefreshedLogs(response: SmartSceneLogResponse) {
        val total = response.total
        // A refresh replaces all records. When response.records is null the list ends up empty,
        // and the hint view is shown.
        records.clear()
        response.records?.let { records.addAll(it) }
        buildLogItems()
        // Ends the header animation after a 400 ms delay. Load-more is then offered only if at
        // least one record exists.
        refreshLayout.finishRefresh(400)
        refreshLayout.setEnableLoadMore(records.isNotEmpty())
    }

    override fun initData() {
        ClickBinder.bindClick(btnBack) { popBackStack() }
        refreshLayout.setOnRefreshListener(CallbackHandler(this, 11))
        refreshLayout.setOnLoadMoreListener(CallbackDispatcher(this, 16))
        // Tapping an action in a row opens SmartRnActivity. The scene id travels as the int "id"
        // inside a Bundle stored under the "data" extra, not as a top-level extra.
        adapter.listener = object : SpSmartLogsAdapter.ActionClickListener {
            override fun onActionClick(sceneId: Int) {
                Logger.logError(TAG, "sceneId=" + sceneId)
                val bundle = Bundle()
                bundle.putInt("id", sceneId)
                val intent = Intent(getMContext(), SmartRnActivity::class.java)
                intent.putExtra("data", bundle)
                startActivity(intent)
            }
        }
    }

    override fun initView() {
        presenter = SmartLogsPresenter()
        presenter.mView = this
        // Views are looked up from the inflated layout, so the fragment's view must already exist;
        // requireView throws otherwise.
        refreshLayout = requireView().findViewById(R.id.refreshLayout)
        btnBack = requireView().findViewById(R.id.btnBack)
        tvTitle = requireView().findViewById(R.id.tvTitle)
        lvLogs = requireView().findViewById(R.id.lvLogs)
        llHint = requireView().findViewById(R.id.llHint)
        tvHint = requireView().findViewById(R.id.tvHint)

        headView = HomgarHeader(getMContext())
        headView.init()

        footerView = HomgarFooter(getMContext())
        headView.loadStateTexts()
        footerView.loadStateTexts()
        refreshLayout.setRefreshHeader(headView)
        refreshLayout.setRefreshFooter(footerView)

        // The adapter must exist before buildLogItems runs below, because that method writes
        // adapter.dataList and toggles the visibility of lvLogs.
        adapter = SpSmartLogsAdapter(getMContext())
        lvLogs.adapter = adapter
        // records is still empty on first creation, so load-more starts disabled until a page
        // arrives.
        refreshLayout.setEnableLoadMore(records.isNotEmpty())
        refreshLayout.setEnableRefresh(true)
        buildLogItems()
        // start an automatic refresh, delayed while the layout is not yet attached
        refreshLayout.autoRefresh()
    }

    /**
     * Rebuilds the flat row list from records. Type 0 is a day header with sceneId -1, type 1 is a
     * scene header and type 2 is one result row. oldTriggerTime holds the trigger time of the last
     * record that produced rows. A value of 0 means none yet, so the first such record always
     * opens a day group.
     */
    private fun buildLogItems() {
        val newList: ArrayList<SpSmartSceneLogsBean> = ArrayList()
        var oldTriggerTime: Long = 0
        records.forEach { record ->
            val sceneBean = Business.sceneList.firstOrNull { it.id == record.sceneMainId }
            if (sceneBean != null && record.result.isNotEmpty()) {
                // result holds a JSON array of per-device results. A null or empty array also
                // skips the record.
                val type: Type = object : TypeToken<ArrayList<SmartLogRecordResult>>() {}.type
                val results: ArrayList<SmartLogRecordResult>? = Gson().fromJson(record.result, type)
                if (results != null && results.isNotEmpty()) {
                    var beginLog = oldTriggerTime == 0L
                    if (!beginLog) {
                        // Days are cut at midnight in the home's zone name, falling back to UTC
                        // when the name is missing or empty.
                        var timeZoneId: String = Business.mHome?.zoneName ?: ""
                        if (timeZoneId.isEmpty()) {
                            timeZoneId = "UTC"
                        }
                        val curCal: Calendar =
                            Calendar.getInstance(TimeZone.getTimeZone(timeZoneId)).also {
                                it.timeInMillis = record.triggerTime
                                it[Calendar.HOUR_OF_DAY] = 0
                                it[Calendar.MINUTE] = 0
                                it[Calendar.SECOND] = 0
                                it[Calendar.MILLISECOND] = 0
                            }
                        val oldCal: Calendar =
                            Calendar.getInstance(TimeZone.getTimeZone(timeZoneId)).also {
                                it.timeInMillis = oldTriggerTime
                                it[Calendar.HOUR_OF_DAY] = 0
                                it[Calendar.MINUTE] = 0
                                it[Calendar.SECOND] = 0
                                it[Calendar.MILLISECOND] = 0
                            }
                        adapter.logTag.apply { Logger.logError(this, "newTime=" + curCal.time + ",oldTIme=" + oldCal.time) }
                        // Only a day earlier than the previous kept record's day opens a new day
                        // header. The same day, or a later day, merges into the current day group.
                        if (curCal.time < oldCal.time) {
                            beginLog = true
                        }
                    }
                    var getPos = -1
                    if (!beginLog) {
                        // The backward search stops at the nearest day header or at this scene's
                        // header, whichever comes first. A type-1 hit therefore means the scene
                        // already has a header inside the current day.
                        val lastBean: SpSmartSceneLogsBean? = newList.reversed()
                            .firstOrNull {
                                return@firstOrNull when {
                                    it.type == 0 -> true
                                    (it.type == 1) and (it.sceneId == sceneBean.id.toLong()) -> true
                                    else -> false
                                }
                            }
                        if (lastBean != null && lastBean.type == 1) {
                            getPos = newList.indexOf(lastBean)
                        }
                        if (getPos != -1) {
                            // Moves to the end of that scene's block: either the next header of
                            // another scene or the end of the list. Example: with [day, A, a1, B,
                            // b1] and a new A record, lastBean is at index 1 and getPos becomes 3,
                            // so A's new rows go before B.
                            var pos = getPos
                            while (pos < newList.size) {
                                if (newList[pos].type == 1 && newList[pos].sceneId != sceneBean.id.toLong()) break
                                pos++
                            }
                            getPos = pos
                        }
                        // If this scene has no header in the current day, a fresh scene header is
                        // appended at the end.
                        beginLog = getPos == -1
                    } else {
                        // The day header row carries the trigger time used for its date. It is
                        // always followed by a scene header, since beginLog is true here.
                        newList.add(SpSmartSceneLogsBean(value = "", state = 0, type = 0, sceneName = sceneBean.sceneName, sceneId = -1L, logTime = record.triggerTime))
                        getPos = -1
                    }
                    if (beginLog) {
                        newList.add(SpSmartSceneLogsBean(value = "", state = 0, type = 1, sceneName = sceneBean.sceneName, sceneId = sceneBean.id.toLong(), logTime = record.triggerTime))
                    }
                    for (logRecord: SmartLogRecordResult in results) {
                        // Four-digit rt values keep status 2, which is also used for 200. An rt of
                        // 0 gives 0 and every other value gives 1. Example: rt 1001 has four
                        // digits and stays 2, while rt 101 becomes 1.
                        var status: Int = 2
                        if (logRecord.rt.toString().length != 4) {
                            when (logRecord.rt) {
                                0 -> status = 0
                                200 -> status = 2
                                else -> status = 1
                            }
                        }
                        var statusResult = ""
                        // mid 0 marks a result with no device, shown as a notification-sent line.
                        // Otherwise addr 0 selects the main device, and any other addr selects its
                        // sub-device.
                        if (logRecord.mid != 0) {
                            var deviceName: String? = null
                            if (logRecord.addr != 0) {
                                val subDevice: SubDevice? = Business.getSubDevice(logRecord.mid.toString(), logRecord.addr)
                                deviceName = subDevice?.displayName
                            } else {
                                val mainDevice: MainDevice? = Business.getMainDevice(logRecord.mid.toString())
                                deviceName = mainDevice?.deviceName
                            }
                            // A device that cannot be found yields only the no-device text, with
                            // no name.
                            if (deviceName != null) {
                                deviceName = "$deviceName "
                                // Four-digit codes are looked up with getErrorCodeText. Unlike the
                                // other branches, this text does not start with the device name.
                                statusResult = if (logRecord.rt.toString().length == 4) {
                                    val errDesc = TextManager.TextLookup.getText(StringKey.SCENE_LOGS_FAILED) + "\r\n" + TextManager.TextLookup.getErrorCodeText(logRecord.rt)
                                    errDesc
                                } else {
                                    // Other codes map to a heading (failed or exception) and a
                                    // reason, joined by CRLF. Unlisted codes reuse the reason
                                    // shown for 102.
                                    deviceName + when (logRecord.rt) {
                                        0 -> TextManager.TextLookup.getText(StringKey.SCENE_LOGS_SUC)
                                        1 -> TextManager.TextLookup.getText(StringKey.SCENE_LOGS_FAILED) + "\r\n" + TextManager.TextLookup.getText(StringKey.UNKNOWN_ERROR)
                                        200 -> TextManager.TextLookup.getText(StringKey.SCENE_LOGS_FAILED) + "\r\n" + TextManager.TextLookup.getText(StringKey.SCENE_LOGS_ERR_TIMEOUT)
                                        100 -> TextManager.TextLookup.getText(StringKey.SCENE_LOGS_EXCEPTION) + "\r\n" + TextManager.TextLookup.getText(StringKey.SCENE_LOGS_ERR_INVALID)
                                        101 -> TextManager.TextLookup.getText(StringKey.SCENE_LOGS_EXCEPTION) + "\r\n" + TextManager.TextLookup.getText(StringKey.SCENE_LOGS_ERR_NO_DEVICE)
                                        102 -> TextManager.TextLookup.getText(StringKey.SCENE_LOGS_EXCEPTION) + "\r\n" + TextManager.TextLookup.getText(StringKey.ERROR_CODE_4003)
                                        103 -> TextManager.TextLookup.getText(StringKey.SCENE_LOGS_EXCEPTION) + "\r\n" + TextManager.TextLookup.getText(StringKey.SCENE_LOGS_ERR_DP_ERROR)
                                        104,
                                        105,
                                        106 -> TextManager.TextLookup.getText(StringKey.SCENE_LOGS_EXCEPTION) + "\r\n" + TextManager.TextLookup.getText(StringKey.SCENE_LOGS_ERR_PLAN_CLASH)
                                        107 -> TextManager.TextLookup.getText(StringKey.SCENE_LOGS_EXCEPTION) + "\r\n" + TextManager.TextLookup.getText(StringKey.DEVICE_LOW_POWER_HINT)
                                        108 -> TextManager.TextLookup.getText(StringKey.SCENE_LOGS_EXCEPTION) + "\r\n" + TextManager.TextLookup.getText(StringKey.SCENE_LOGS_ERR_TOO_FREQUENTLY)
                                        else -> TextManager.TextLookup.getText(StringKey.SCENE_LOGS_EXCEPTION) + "\r\n" + TextManager.TextLookup.getText(StringKey.ERROR_CODE_4003)
                                    }
                                }
                            } else {
                                statusResult += TextManager.TextLookup.getText(StringKey.SCENE_LOGS_ERR_NO_DEVICE)
                            }
                        } else {
                            statusResult += TextManager.TextLookup.getText(StringKey.SCENE_LOGS_NOTIFICATION_SEND)
                        }
                        // A new block appends rows at the end. Otherwise rows are inserted at
                        // getPos, and the post-increment keeps several results from one record in
                        // their original order.
                        if (beginLog) {
                            newList.add(SpSmartSceneLogsBean(value = statusResult, state = status, type = 2, sceneName = sceneBean.sceneName, sceneId = sceneBean.id.toLong(), logTime = record.triggerTime))
                        } else {
                            newList.add(getPos++, SpSmartSceneLogsBean(value = statusResult, state = status, type = 2, sceneName = sceneBean.sceneName, sceneId = sceneBean.id.toLong(), logTime = record.triggerTime))
                        }
                    }
                    // Updated only for records that produced rows, so the next day comparison is
                    // made against the last shown record.
                    oldTriggerTime = record.triggerTime
                }
            }
        }
        adapter.dataList = newList
        adapter.notifyDataSetChanged()
        // An empty result shows the hint layout in place of the list.
        if (adapter.dataList.isNotEmpty()) {
            lvLogs.visibility = View.VISIBLE
            llHint.visibility = View.GONE
        } else {
            lvLogs.visibility = View.GONE
            llHint.visibility = View.VISIBLE
        }
    }

    override fun getLayoutId2(): Int {
        return R.layout.fragment_sp_smart_logs
    }

    override fun onResume() {
        super.onResume()
        // The view is reattached on every resume, and the title and hint texts are reread from
        // TextManager here rather than in initView.
        presenter.mView = this
        tvTitle.text = TextManager.TextLookup.getText(StringKey.SCENE_LOGS)
        tvHint.text = TextManager.TextLookup.getText(StringKey.SCENE_NO_LOGS)
    }

    override fun appendLogs(response: SmartSceneLogResponse) {
        val total = response.total
        response.records?.let {
            // When records is empty, the page is added whole, including any repeated ids.
            // Otherwise only records whose id is not already present are added, so overlapping
            // pages do not duplicate rows.
            if (records.isEmpty()) {
                records.addAll(it)
            } else {
                it.forEach { racord ->
                    if (records.firstOrNull { it.id == racord.id } == null) {
                        records.add(racord)
                    }
                }
            }
        }
        buildLogItems()
        refreshLayout.finishLoadMore(400)
        // Whether load-more stays enabled depends only on records being non-empty, not on whether
        // this page added anything.
        refreshLayout.setEnableLoadMore(records.isNotEmpty())
    }

    override fun onLoadFailed(errorMsg: String) {
        // Runs the SmartLogsView default first. Then only the animation that is actually running
        // is finished as failed, so a failed refresh leaves load-more alone and the reverse.
        super<SmartLogsView>.onLoadFailed(errorMsg)
        if (refreshLayout.isRefreshing()) {
            refreshLayout.finishRefresh(false)
        }
        if (refreshLayout.state == RefreshState.Loading) {
            refreshLayout.finishLoadMore(false)
        }
    }

    companion object {
        const val DEFAULT_VALUE = 0
    }
}
