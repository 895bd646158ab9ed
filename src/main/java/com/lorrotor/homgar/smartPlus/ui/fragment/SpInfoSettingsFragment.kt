/*
 * Lets the user pick which info panels appear on the home screen, put them in order, and turn the
 * weather display on or off, then saves those choices. initView reads the home's selected ids from
 * Business and splits allInfoPanels into a selected list and an unselected list. It orders the
 * selected list by the stored sort string and records the starting id string. initData wires the
 * back and save buttons and, when editing is allowed, the taps that move panels between the two
 * adapters. It reads selectAdapter, so initView must have run first. saveSettings stores the
 * preferences, posts to the server only when something differs, and leaves the screen once that
 * succeeds.
 */
package com.lorrotor.homgar.smartPlus.ui.fragment

import android.view.KeyEvent
import android.view.View
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.configuration
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.DevicePanel
import com.lorrotor.homgar.ui.widget.HGImageButton
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import app.device.mvp.DeviceView
import app.device.InfoSettingsPresenter
import app.dialog.MiscUtils
import app.text.PreferenceDelegate
import text.StringKey
import app.text.TextManager.TextLookup
import adapter.DeviceAdapter
import app.ui.ClickBinder
import consumer.ErrorConsumer
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.util.Collections

/**
 * Implements DeviceMoveListener so that drags in the selected list reach onMove, and DeviceView so
 * the presenter can show and hide loading.
 */
class SpInfoSettingsFragment : BaseMvpFragment<InfoSettingsPresenter>(), DeviceView,
    DeviceAdapter.DeviceTouchCallback.DeviceMoveListener {
    lateinit var btnBack: HGImageButton
    lateinit var tvTitle: TextView
    lateinit var btnSave: ImageButton
    lateinit var tvDisplayTitle: TextView
    lateinit var cbDisplay: CheckBox
    lateinit var llDevice: LinearLayout
    lateinit var clvSelected: RecyclerView
    lateinit var tvUnselected: TextView
    lateinit var clvUnselected: RecyclerView
    lateinit var llNoInfo: LinearLayout
    lateinit var tvHint: TextView
    var allPanels: ArrayList<DevicePanel> = ArrayList()
    /**
     * In initView this same list object is handed to selectAdapter. After a tap in the unselected
     * list it is reassigned to selectAdapter.devices, so fragment and adapter keep sharing one
     * list, which saveSettings and hasUnsavedChanges read.
     */
    var selectPanels: ArrayList<DevicePanel> = ArrayList()
    lateinit var selectAdapter: DeviceAdapter
    var unSelectPanels: ArrayList<DevicePanel> = ArrayList()
    lateinit var unSelectAdapter: DeviceAdapter
    lateinit var panelTouchHelper: DeviceAdapter.DeviceTouchCallbackHolder
    /**
     * Set in initView; when false, no tap listeners or drag helper are installed, so both lists
     * are display only.
     */
    var canEdit = false
    //标记是否有用户手动改动的操作
    var hasPendingChanges = false
    //用户手动操作过的面板
    var changedPanels: ArrayList<DevicePanel> = ArrayList()
    /**
     * The key is built when the fragment is created, from the hid of Business.mHome and the UID at
     * that moment. The value is the comma-joined newIds of the selected panels.
     */
    var sortStr: String by PreferenceDelegate(
        "${Business.SHARE_TARGET}_info_sort_${Business.mHome?.hid}_${Business.UID}",
        ""
    )
    /**
     * Stores the inverse of cbDisplay: a checked box is saved as false.
     */
    var hideWeather: Boolean by PreferenceDelegate(
        "${Business.SHARE_TARGET}_hide_weather_${Business.mHome?.hid}_${Business.UID}",
        false
    )
    //页面进入时，服务端保存的排序信息
    var savedInfoParam: String = ""
    override fun onBackPressed() {
        this.popBackStack()
    }

    override fun initData() {
        // With unsaved changes a dialog offers discard, which leaves without saving, or save,
        // which runs saveSettings and stays on screen if the request fails.
        ClickBinder.bind(btnBack){
            if (hasUnsavedChanges()) {
                val builder = HintDialog.DialogBuilder(appContext)
                MiscUtils.showHintDialog(TextLookup, StringKey.SAVE_HINT, builder)
                builder.setCancelListener(
                    TextLookup.getText(StringKey.BUTTON_DISCARD_TEXT)
                ) {
                    it.dismiss()
                    this.popBackStack()
                }
                builder.setConfirmListener(
                    TextLookup.getText(StringKey.BUTTON_SAVE_TEXT)
                ) {
                    saveSettings(this)
                }
                builder.fitHintGravity(false).show()
            } else {
                this.popBackStack()
            }
        }
        ClickBinder.bind(btnSave){
            saveSettings(this)
        }
        // Returning false lets the checkbox still toggle. trackChange(null) resets
        // hasPendingChanges but leaves changedPanels as it is; the checkbox change itself is
        // caught by hasUnsavedChanges.
        cbDisplay.setOnTouchListener { _, _ ->
            trackChange(null)
            false
        }
        if (canEdit) {
            selectAdapter.listener = object : DeviceAdapter.DeviceListener {
                override fun onStartDrag(holder: DeviceAdapter.DeviceViewHolder) {
                    panelTouchHelper.startDrag(holder)
                }

                // Moves the tapped selected panel to the end of the unselected list and toggles it
                // in changedPanels.
                override fun onItemClick(position: Int) {
                    val panel: DevicePanel = selectPanels[position]
                    selectPanels.remove(panel)
                    unSelectPanels.add(panel)
                    selectAdapter.devices = selectPanels
                    selectAdapter.notifyDataSetChanged()
                    unSelectAdapter.devices = unSelectPanels
                    unSelectAdapter.notifyDataSetChanged()
                    trackChange(panel)
                }

            }
            unSelectAdapter.listener = object : DeviceAdapter.DeviceListener {
                override fun onItemClick(position: Int) {
                    val panel: DevicePanel = unSelectPanels[position]
                    unSelectPanels.remove(panel)
                    // Appends to the adapter's own list first, then points selectPanels at that
                    // list, so the panel lands at the end of the selected order.
                    selectAdapter.devices.add(panel)
                    selectAdapter.notifyDataSetChanged()
                    selectPanels = selectAdapter.devices
                    unSelectAdapter.devices = unSelectPanels
                    unSelectAdapter.notifyDataSetChanged()
                    trackChange(panel)
                }

                // Dragging is only supported in the selected list.
                override fun onStartDrag(holder: DeviceAdapter.DeviceViewHolder) {
                    //ignore
                }

            }
        }
    }

    override fun initView() {
        //初始化
        presenter = InfoSettingsPresenter()
        presenter.view = this
        btnBack = requireView().findViewById(R.id.btnBack)
        tvTitle = requireView().findViewById(R.id.tvTitle)
        btnSave = requireView().findViewById(R.id.btnSave)
        val rlDisplay: RelativeLayout = requireView().findViewById(R.id.rlDisplay)
        tvDisplayTitle = requireView().findViewById(R.id.tvDisplayTitle)
        cbDisplay = requireView().findViewById(R.id.cbDisplay)
        llDevice = requireView().findViewById(R.id.llDevice)
        clvSelected = requireView().findViewById(R.id.clvSelected)
        tvUnselected = requireView().findViewById(R.id.tvUnselected)
        clvUnselected = requireView().findViewById(R.id.clvUnselected)
        llNoInfo = requireView().findViewById(R.id.llNoInfo)
        tvHint = requireView().findViewById(R.id.tvHint)

        tvTitle.text = TextLookup.getText(StringKey.INFO_DISPLAY)
        tvDisplayTitle.text = TextLookup.getText(StringKey.WEATHER_INFORMATION)
        tvHint.text = TextLookup.getText(StringKey.NO_INFORMATION)
        tvUnselected.text = TextLookup.getText(StringKey.ROOM_SETTINGS_UNSELECTED)
        // Editing is allowed only when owner or rightCode equals 1.
        canEdit =
            if (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1) true else false
        allPanels = Business.allInfoPanels
        val selectedIds = Business.mHome?.infoParamIds ?: ArrayList()
        selectPanels.clear()
        unSelectPanels.clear()
        // Panels whose newId is in infoParamIds count as selected. At this point both lists keep
        // the order of allPanels.
        for (panel in allPanels) {
            if (selectedIds.contains(panel.newId)) {
                selectPanels.add(panel)
            } else {
                unSelectPanels.add(panel)
            }
        }
        // 按保存的排序字符串排列已选面板，未出现在排序中的放在最后
        selectPanels = if (selectPanels.isEmpty()) {
            ArrayList()
        } else {
            var panels = selectPanels.clone() as ArrayList<DevicePanel>
            if (panels.isEmpty()) {
                ArrayList()
            } else {
                // Each sort id pulls every panel with that newId into sorted, and the loop does
                // not advance after a removal. Example: sortStr "b,a" with selected [a,b,c] gives
                // [b,a] and then the leftover c, so [b,a,c]. An id that appears twice in sortStr
                // matches nothing the second time.
                val deviceSorts = ArrayList(sortStr.split(","))
                if (deviceSorts.isNotEmpty()) {
                    val sorted = ArrayList<DevicePanel>()
                    val iterator = deviceSorts.iterator()
                    while (iterator.hasNext()) {
                        val id = iterator.next()
                        var index = 0
                        while (index < panels.size) {
                            if (id == panels[index].newId) {
                                sorted.add(panels[index])
                                panels.removeAt(index)
                                continue
                            }
                            index++
                        }
                    }
                    sorted.addAll(panels)
                    panels = sorted
                }
                panels
            }
        }
        // Joins newIds with commas and no trailing comma: [b,a,c] gives "b,a,c" and an empty list
        // gives "". This is the baseline that hasUnsavedChanges compares against.
        var infoParam = ""
        for ((index, info) in selectPanels.withIndex()) {
            if (index == selectPanels.size - 1) infoParam =
                "$infoParam${info.newId}" else infoParam =
                "$infoParam${info.newId},"
        }
        savedInfoParam = infoParam
        if (allPanels.isEmpty()) {
            llNoInfo.visibility = View.VISIBLE
            llDevice.visibility = View.GONE
        } else {
            llDevice.visibility = View.VISIBLE
            llNoInfo.visibility = View.GONE
        }
        // Each adapter gets the fragment's list object itself, so later edits to the lists through
        // either one are seen by both.
        selectAdapter =
            DeviceAdapter(appContext, selectPanels, 1, canEdit)
        unSelectAdapter =
            DeviceAdapter(appContext, unSelectPanels, 2, canEdit)
        clvSelected.adapter = selectAdapter
        clvSelected.layoutManager = LinearLayoutManager(appContext)
        clvUnselected.adapter = unSelectAdapter
        clvUnselected.layoutManager = LinearLayoutManager(appContext)
        // The touch helper is attached only to the selected list and starts with dragEnabled
        // false. Drags begin through onStartDrag from the selected adapter.
        if (canEdit) {
            val callback = DeviceAdapter.DeviceTouchCallback()
            callback.listener = this
            panelTouchHelper = DeviceAdapter.DeviceTouchCallbackHolder(callback)
            panelTouchHelper.callback.dragEnabled = false
            panelTouchHelper.attachToRecyclerView(clvSelected)
        }
        //初始化触发结果检测
        trackChange(null)
    }

    companion object {
        @JvmStatic
        fun saveSettings(fragment: SpInfoSettingsFragment) {
            // Builds the same comma-joined string as initView and hasUnsavedChanges, in the
            // current selected order.
            var infoParam = ""
            for ((index, info) in fragment.selectPanels.withIndex()) {
                if (index == fragment.selectPanels.size - 1) infoParam =
                    "$infoParam${info.newId}" else infoParam =
                    "$infoParam${info.newId},"
            }
            // Both preferences are written before the change check, so the local order and weather
            // choice are kept even when nothing is posted or the request fails.
            fragment.sortStr = infoParam
            fragment.hideWeather = !fragment.cbDisplay.isChecked
            // hideWeather was just set from the checkbox, so its term in hasUnsavedChanges is
            // false here. Only pending panel taps or a changed id string lead to a request;
            // otherwise the screen simply closes.
            if (fragment.hasUnsavedChanges()) {
                val presenter = fragment.presenter
                presenter.view?.showLoading()
                val jsonObject = JSONObject()
                // Sends a body of the form {"hid": <home id>, "infoParam": "b,a,c"}.
                jsonObject.put("hid", Business.mHome?.hid)
                jsonObject.put("infoParam", infoParam)
                val body =
                    jsonObject.toString().toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())
                // Only a successful response updates the cached home's infoParam. An error ends the
                // loading and is shown; nothing is rolled back and the screen stays.
                presenter.client.setHome(body).configuration()
                    .`as`(presenter.view!!.bindLifecycle())
                    .subscribe({
                        // Resetting the baseline and the pending state makes hasUnsavedChanges
                        // false for this screen from now on.
                        Business.mHome?.infoParam = infoParam
                        fragment.savedInfoParam = infoParam
                        fragment.changedPanels.clear()
                        fragment.hasPendingChanges = false
                        presenter.view?.hideLoading()
                        fragment.popBackStack()
                    }, {
                        ErrorConsumer.showError(presenter, it)
                    })
            } else {
                fragment.popBackStack()
            }
        }
    }

    /**
     * True when a panel tap is pending, the checkbox differs from the stored weather preference,
     * or the current order differs from the order at entry.
     */
    fun hasUnsavedChanges(): Boolean {
        var infoParam = ""
        for ((index, info) in selectPanels.withIndex()) {
            if (index == selectPanels.size - 1) infoParam =
                "$infoParam${info.newId}" else infoParam =
                "$infoParam${info.newId},"
        }
        // `or` evaluates all three terms; none of them has side effects.
        return hasPendingChanges or (hideWeather != !cbDisplay.isChecked) or (savedInfoParam != infoParam)
    }

    /**
     * Toggles the panel in changedPanels, matching on ID and port, and removes every match.
     * Example: tapping A gives [A] and changed true; tapping A again gives [] and changed false. A
     * null panel always sets the flag to false.
     */
    fun trackChange(panel: DevicePanel?) {
        var changed = false
        if (panel != null) {
            var flag = true
            var index = 0
            while (index < changedPanels.size) {
                if (changedPanels[index].ID == panel.ID && changedPanels[index].port == panel.port) {
                    changedPanels.removeAt(index)
                    flag = false
                    continue
                }
                index++
            }
            if (flag) {
                changedPanels.add(panel)
            }
            if (changedPanels.size > 0) {
                changed = true
            }
        }
        hasPendingChanges = changed
    }

    override fun onItemSwiped(position: Int) {

    }

    override fun getLayoutId2(): Int {
        return R.layout.fragment_sp_info_settings
    }

    /**
     * Sets the checkbox from the stored preference on every resume, which overrides an unsaved
     * checkbox change.
     */
    override fun onResume() {
        super.onResume()
        presenter.view = this
        cbDisplay.isChecked = !hideWeather
    }

    /**
     * Swaps items in selectAdapter.devices, which is selectPanels, so the new order goes into the
     * saved string. It does not call trackChange; a reorder is found through the savedInfoParam
     * comparison.
     */
    override fun onMove(fromPosition: Int, toPosition: Int) {
        Collections.swap(selectAdapter.devices, fromPosition, toPosition)
        selectAdapter.notifyItemMoved(fromPosition, toPosition)
    }

    override fun onKeyDown(
        keyCode: Int,
        event: KeyEvent?
    ): Boolean {
        // Consumes every back key press and shows the same save-or-discard dialog as btnBack. Any
        // other key returns false.
        return if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (hasUnsavedChanges()) {
                val builder = HintDialog.DialogBuilder(appContext)
                MiscUtils.showHintDialog(TextLookup, StringKey.SAVE_HINT, builder)
                builder.setCancelListener(
                    TextLookup.getText(StringKey.BUTTON_DISCARD_TEXT)
                ) {
                    it.dismiss()
                    this.popBackStack()
                }
                builder.setConfirmListener(
                    TextLookup.getText(StringKey.BUTTON_SAVE_TEXT)
                ) {
                    saveSettings(this)
                }
                builder.fitHintGravity(false).show()
            } else {
                this.popBackStack()
            }
            true
        } else false
    }
}
