/*
 * Shows the flow meters of a main device in a list and reports which one the user picked. onCreate
 * reads the fragment arguments and looks up the main device. initView then loads that device's
 * flow meters and puts a blank entry in front of them. initView must run before initData, because
 * initData uses the lateinit views. Tapping a row posts an EventBus message with the device id,
 * the chosen address and the port, then goes back.
 */
package com.lorrotor.homgar.ui.fragment.device.HTV113FRF_V4

import android.os.Bundle
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView
import app.activity.ReactViewUtils
import app.dispatch2.EventMsgFactory
import text.StringKey
import app.text.TextManager
import app.ui.adapter.FlowMeterAdapter
import app.ui.adapter.ViewUtilsKt.setTextFromResult
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseFragment
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.msg.Action
import listener.bindClick
import listener.bindItemClick

import org.greenrobot.eventbus.EventBus
class HTV113FRF_V4FlowMeterFragment : BaseFragment() {

    private var mainDeviceId: String = ""

    var mainDevice: MainDevice? = null//网关

    private var subDevices: ArrayList<SubDevice> = ArrayList() //流量计列表

    private var deviceId = ""
    private var port = 1
    /**
     * Passed to FlowMeterAdapter as its first argument; onCreate replaces the default 0 with the
     * "data" argument.
     */
    private var mode = DEFAULT_INDEX //当前选中项


    private lateinit var flowMeterList : ListView
    private lateinit var backButton :ImageButton
    private lateinit var titleView :TextView



    override fun initView() {

        flowMeterList = this.requireView().findViewById(R.id.lvFlowMeter)
        backButton = this.requireView().findViewById(R.id.btnBack)
        titleView = this.requireView().findViewById(R.id.tvTitle)

        // When mainDevice is null no lookup runs and no placeholder is added, so the adapter gets
        // an empty list.
        mainDevice?.let {
            subDevices = Business.getFlowMeter(it)
            // placeholder entry at position 0, selected as address 0
            val subDeviceFake = SubDevice()
            subDevices.add(0, subDeviceFake)
        }

        val flowMeterAdapter = FlowMeterAdapter(mode, appContext, subDevices)
        flowMeterList.adapter = flowMeterAdapter

        setTextFromResult(TextManager.lookup, StringKey.PRODUCT_HCS008FRF, titleView)

    }


    override fun initData() {

        backButton.bindClick {
            popBackStack()
        }

        // Position 0 is the blank entry added in initView, so it sends address 0 instead of that
        // entry's field; tapping position 2 sends subDevices[2].addr, the second real meter.
        flowMeterList.bindItemClick { _, _, position, _ ->
            val addr: Int = if (position == 0) {
                0
            } else {
                subDevices[position].addr
            }
            // Subscribers match on Action.UPDATE_FLOW_METER and read data1 to data3 as device id,
            // address and port; the post happens before popBackStack.
            val msg = EventMsgFactory.create("multi")
            msg.action = Action.UPDATE_FLOW_METER
            msg.data1 = deviceId
            msg.data2 = addr
            msg.data3 = port
            EventBus.getDefault().post(msg)
            popBackStack()
        }
    }


    override fun getLayoutId2(): Int {
        return R.layout.fragment_htv113frf_v4_flowmeter;
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requireArguments throws IllegalStateException when no arguments were set; absent string
        // keys fall back to "" and absent int keys to 0.
        mainDeviceId = requireArguments().getString("MID", "")
        requireArguments().getInt("addr")
        port =  requireArguments().getInt("port")
        deviceId =  requireArguments().getString("device_id", "")
        mode = requireArguments().getInt("data")
        mainDevice = Business.getMainDevice(mainDeviceId)
        Business.getSubDevice(mainDeviceId, mode)
        // Without a main device the hosting activity is finished, but only when isAttachedToActivity() returns true.
        if (mainDevice == null) {
            if (isAttachedToActivity()) {
                ReactViewUtils.getHomGarActivity(this)?.finish()
            }
        }
    }


    companion object {
        const val DEFAULT_INDEX = 0
    }
}
