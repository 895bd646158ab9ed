/*
 * Builds the add-device picker: a tab strip over grids of product models taken from
 * GlobalModelUtils, where tapping a product opens the next setup screen. initViews fills the
 * views, the trimmed model lists and one adapter per grid. bindListeners then wires the taps, and
 * reads the lateinit fields and lists that initViews set, so it must run after initViews. A
 * main-device pick goes straight to AddGatewayWifiFragment. Every other pick goes through
 * startAddDevice, which chooses a path from how many entries in Business.deviceList match the
 * product.
 */
package com.lorrotor.homgar.ui.fragment

import app.ui.adapter.DeviceGridAdapter
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TabHost
import android.widget.TextView
import android.widget.Toast
import com.lorrotor.homgar.HomgarApp
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseFragment
import com.lorrotor.homgar.ui.widget.CompactGridView
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import com.lorrotor.homgar.utils.GlobalModelUtils
import app.ui.onClick
import listener.onItemClick
import text.StringKey
import app.text.TextManager
import listener.ConfirmClickListener
import listener.TabChangeListener
import product.ProductCodes
import product.ProductCodes.DeviceModelInfo
import common.ToastHolder
import java.util.ArrayList
import java.util.LinkedHashMap

class ChooseAllDeviceFragment : BaseFragment() {
    lateinit var backButton: ImageButton
    lateinit var titleView: TextView
    lateinit var tabHost: TabHost
    lateinit var mainDeviceGrid: CompactGridView
    lateinit var subDeviceGrid: CompactGridView
    lateinit var ctrlDeviceGrid: CompactGridView
    lateinit var sensorDeviceGrid: CompactGridView
    lateinit var othersDeviceGrid: CompactGridView

    /** 临时数据 */
    var tempMap = LinkedHashMap<Any?, Any?>()
    var mainDeviceList = arrayListOf<DeviceModelInfo>()
    var subDeviceList = arrayListOf<DeviceModelInfo>()
    var ctrlDeviceList = arrayListOf<DeviceModelInfo>()
    var sensorDeviceList = arrayListOf<DeviceModelInfo>()
    var othersDeviceList = arrayListOf<DeviceModelInfo>()

    /**
     * The layout must contain every view id looked up in initViews, including llContent1, which
     * all five tabs use as their content.
     */
    override fun getLayoutId(): Int = R.layout.fragment_select_all_device
    override fun initViews() {
        backButton = requireView().findViewById(R.id.btnBack)
        titleView = requireView().findViewById(R.id.tvTitle)
        tabHost = requireView().findViewById(R.id.tabHost)
        mainDeviceGrid = requireView().findViewById(R.id.gvMainDevice)
        subDeviceGrid = requireView().findViewById(R.id.gvSubDevice)
        ctrlDeviceGrid = requireView().findViewById(R.id.gvCtrlDevice)
        sensorDeviceGrid = requireView().findViewById(R.id.gvSensorDevice)
        othersDeviceGrid = requireView().findViewById(R.id.gvOthersDevice)

        // TabHost.setup() has to be called before addTab when the TabHost is found by id rather
        // than hosted by a TabActivity.
        tabHost.setup()
        // Each tab points at the same content view (llContent1), so switching tabs does not swap
        // panels by itself; which grids are visible is decided elsewhere.
        tabHost.addTab(
            tabHost.newTabSpec("tabAll")
                .setIndicator(createTabIndicator(TextManager.TextLookup.getText(StringKey.DEVICE_TYPE_ALL))).setContent(
                    R.id.llContent1
                )
        )
        tabHost.addTab(
            tabHost.newTabSpec("tabGateway")
                .setIndicator(createTabIndicator(TextManager.TextLookup.getText(StringKey.DEVICE_TYPE_GATEWAY)))
                .setContent(R.id.llContent1)
        )
        tabHost.addTab(
            tabHost.newTabSpec("tabCtrl")
                .setIndicator(createTabIndicator(TextManager.TextLookup.getText(StringKey.DEVICE_TYPE_CONTROLLER)))
                .setContent(R.id.llContent1)
        )
        tabHost.addTab(
            tabHost.newTabSpec("tabSensor")
                .setIndicator(createTabIndicator(TextManager.TextLookup.getText(StringKey.DEVICE_TYPE_SENSOR)))
                .setContent(R.id.llContent1)
        )
        tabHost.addTab(
            tabHost.newTabSpec("tabOthers")
                .setIndicator(createTabIndicator(TextManager.TextLookup.getText(StringKey.DEVICE_TYPE_OTHER)))
                .setContent(R.id.llContent1)
        )

        titleView.text = TextManager.TextLookup.getText(StringKey.ADD_DEVICE)

        // 从每个主机型号的子设备代码中移除无效代码, 没有有效子设备代码的主机型号不显示
        val tempMainDeviceList: ArrayList<DeviceModelInfo> = ArrayList()
        // ArrayList copies only references, so the subCodes assigned below are written onto the
        // same DeviceModelInfo objects the source list holds.
        val tempList: ArrayList<DeviceModelInfo> = ArrayList(GlobalModelUtils.mainDeviceModels)
        for (i in tempList.indices) {
            val deviceInfo = tempList[i]
            val subCodes = deviceInfo.subCodes
            // Works on a growable copy of the codes, so invalid entries can be removed before a
            // new IntArray of the exact size is built.
            val tempSubCodes: ArrayList<Int> = ArrayList()
            subCodes?.forEach {
                tempSubCodes.add(it)
            }
            // j is not advanced after a removal because the next code shifts into slot j. With
            // three codes where the second is invalid, j=0 is kept and j becomes 1. Slot 1 is then
            // removed, j stays 1 and now checks the former third code, leaving two codes.
            var j = 0
            while (j < tempSubCodes.size) {
                if (!ProductCodes.isValidCode(tempSubCodes[j])) {
                    tempSubCodes.removeAt(j)
                    continue
                }
                j++
            }

            // A model whose subCodes is null or holds only invalid codes is left out of
            // mainDeviceList, so it never appears in the main grid.
            if (tempSubCodes.isNotEmpty()) {
                deviceInfo.subCodes = IntArray(tempSubCodes.size)
                for (j in tempSubCodes.indices) {
                    deviceInfo.subCodes?.set(j, tempSubCodes[j])
                }
                tempMainDeviceList.add(deviceInfo)
            }
        }
        mainDeviceList = tempMainDeviceList
        ctrlDeviceList = ArrayList(GlobalModelUtils.ctrlDeviceModels)
        sensorDeviceList = ArrayList(GlobalModelUtils.sensorDeviceModels)
        othersDeviceList = ArrayList(GlobalModelUtils.othersDeviceModels)

        // subDeviceList is the controller, sensor and other lists joined in that order. Clearing
        // first keeps a repeated initViews call from appending duplicates.
        subDeviceList.clear()
        subDeviceList.addAll(ctrlDeviceList)
        subDeviceList.addAll(sensorDeviceList)
        subDeviceList.addAll(othersDeviceList)

        mainDeviceGrid.adapter = DeviceGridAdapter(getHostContext(), mainDeviceList)
        subDeviceGrid.adapter = DeviceGridAdapter(getHostContext(), subDeviceList)
        ctrlDeviceGrid.adapter = DeviceGridAdapter(getHostContext(), ctrlDeviceList)
        sensorDeviceGrid.adapter = DeviceGridAdapter(getHostContext(), sensorDeviceList)
        othersDeviceGrid.adapter = DeviceGridAdapter(getHostContext(), othersDeviceList)

        // The initial state matches the "all" tab: main and combined sub grids shown, the three
        // per-category grids hidden.
        mainDeviceGrid.visibility = View.VISIBLE
        subDeviceGrid.visibility = View.VISIBLE
        ctrlDeviceGrid.visibility = View.GONE
        sensorDeviceGrid.visibility = View.GONE
        othersDeviceGrid.visibility = View.GONE
    }

    override fun bindListeners() {
        backButton.onClick {
            popBackStack()
        }

        tabHost.setOnTabChangedListener(TabChangeListener(this))

        // position indexes the list object handed to this grid's adapter in initViews. If either
        // the list or the adapter is changed alone, taps can map to the wrong model or go out of
        // range.
        mainDeviceGrid.onItemClick { _, _, position, _ ->
            val productId = mainDeviceList[position]
            val bundle = Bundle()
            bundle.putParcelable("data", productId)
            startFragment(AddGatewayWifiFragment().apply {
                arguments = bundle
            })
        }

        subDeviceGrid.onItemClick { _, _, position, _ ->
            val productId = subDeviceList[position]
            startAddDevice(this, productId)
        }

        ctrlDeviceGrid.onItemClick { _, _, position, _ ->
            val productId = ctrlDeviceList[position]
            startAddDevice(this, productId)
        }

        sensorDeviceGrid.onItemClick { _, _, position, _ ->
            val productId = sensorDeviceList[position]
            startAddDevice(this, productId)
        }

        othersDeviceGrid.onItemClick { _, _, position, _ ->
            val productId = othersDeviceList[position]
            startAddDevice(this, productId)
        }
    }

    fun createTabIndicator(name: String): RelativeLayout {
        // The inflated root is cast to RelativeLayout, so item_tab's root element must be a
        // RelativeLayout or this throws ClassCastException. It is inflated with no parent because
        // TabHost attaches the indicator itself.
        val view = LayoutInflater.from(getHostContext()).inflate(R.layout.item_tab, null) as RelativeLayout
        val tvTabName = view.findViewById<TextView>(R.id.tvTabName)
        tvTabName.text = name
        return view
    }

    companion object {
        const val DEFAULT_INDEX = 0

        /**
         * Picks the next screen for a child product. With no matching main device it shows a
         * dialog. With exactly one it checks that device and opens the guide. With several it lets
         * the user choose one.
         */
        fun startAddDevice(fragment: ChooseAllDeviceFragment, deviceInfo: DeviceModelInfo) {
            // Filters a copy so the removals below leave Business.deviceList untouched.
            val mainDeviceList = ArrayList(Business.deviceList)

            // 筛选出对应的主机
            var i = 0
            // Same in-place filter pattern: i only advances when the device is kept, because a
            // removal shifts the next device into slot i.
            while (i < mainDeviceList.size) {
                val device = mainDeviceList[i]
                if (GlobalModelUtils.isMatch(device, deviceInfo)) {
                    i++
                } else {
                    mainDeviceList.removeAt(i)
                }
            }

            // The dialog's confirm button gets a ConfirmClickListener built on this fragment, and
            // the method returns without navigating.
            if (mainDeviceList.isEmpty()) {   // 没有主机 先添加主机
                val builder = HintDialog.DialogBuilder(fragment.getHostContext())
                builder.setMessage(TextManager.TextLookup.getText(StringKey.ADD_CHILD_NO_GATEWAY_HINT))
                builder.setConfirmButton(TextManager.TextLookup.getText(StringKey.BUTTON_CONFIRM_TEXT), ConfirmClickListener(fragment))
                val dialog = builder.create()
                dialog.show()
                return
            }

            if (mainDeviceList.size == 1) {   // 如果只有一台主机的话就直接跳下一页
                val device = mainDeviceList[0]
                // A null enabled is treated as enabled; only an explicit 0 blocks the flow with a
                // hint.
                if (device.enabled != null && device.enabled == 0) {
                    val hint = TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT)
                    // A toast is shown only when at least one activity is counted and the hint
                    // text is non-empty. Cancelling the shared toast first stops hints from
                    // stacking up when the user taps repeatedly.
                    if (HomgarApp.AppState.getInstance().activityCount > 0 && hint.isNotEmpty()) {
                        ToastHolder.toast?.cancel()
                        ToastHolder.toast = Toast.makeText(
                            HomgarApp.AppState.getContext(),
                            hint,
                            Toast.LENGTH_SHORT
                        ).also { toast -> toast.setGravity(Gravity.CENTER, 0, 0) }
                        ToastHolder.toast?.show()
                    }
                } else {
                    // Only the panel for this device's MID decides online state. A missing panel
                    // counts the same as one that is not taken on, and both show the offline hint.
                    val panel = Business.getMainDevicePanel(mainDeviceList, device.MID)
                    if (panel == null || !panel.isTakeOn) {
                        val hint = TextManager.TextLookup.getText(StringKey.DEVICE_OFFLINE)
                        if (HomgarApp.AppState.getInstance().activityCount > 0 && hint.isNotEmpty()) {
                            ToastHolder.toast?.cancel()
                            ToastHolder.toast = Toast.makeText(
                                HomgarApp.AppState.getContext(),
                                hint,
                                Toast.LENGTH_SHORT
                            ).also { toast ->
                                toast.setGravity(Gravity.CENTER, 0, 0) }
                            ToastHolder.toast?.show()
                        }
                    } else {
                        // VD201 has its own creation screen, which needs only the MID. Every other
                        // product goes to the generic guide with MID, iot_id, the model and type
                        // 1.
                        if (deviceInfo.code == ProductCodes.VD201.code) {
                            val bundle = Bundle()
                            bundle.putString("MID", device.MID)
                            fragment.startFragment(VD201CreateFragment().apply {
                                arguments = bundle
                            })
                        } else {
                            try {
                                val bundle = Bundle().apply {
                                    putString("MID", device.MID)
                                    putString("iot_id", device.iotId)
                                    putParcelable("data", deviceInfo)
                                    putInt("type", 1)
                                }
                                fragment.startFragment(
                                    AddChildDeviceGuideFragment()
                                        .apply {
                                        arguments = bundle
                                    })
                            } catch (e: IndexOutOfBoundsException) {
                                e.printStackTrace()
                            }
                        }
                    }
                }
            } else {    // 选择主机
                // More than one matching device: the model is handed to ChooseMainDeviceFragment
                // under "data" so the user picks which main device to add it to.
                val bundle = Bundle()
                bundle.putParcelable("data", deviceInfo)
                fragment.startFragment(ChooseMainDeviceFragment().apply {
                    arguments = bundle
                })
            }
        }
    }

    override fun clearCaches() {
        tempMap.clear()
    }

    override fun onDestroyView() {
        // super runs first, then the cached map is cleared, so nothing in tempMap survives into a
        // recreated view.
        super.onDestroyView()
        clearCaches()
    }
}
