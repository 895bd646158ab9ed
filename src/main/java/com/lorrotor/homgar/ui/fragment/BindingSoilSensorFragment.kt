/*
 * Lists the sensors that can be bound to a port of a sub device, either soil sensors (type 0) or
 * outdoor sensors (type 1), and reports the user's choice. `initViews` builds the list from
 * `Business`, puts an empty row at index 0 for "no binding" and drops the addresses given in
 * `temp_bound_sensors`. Tapping any row posts `UPDATE_SOIL_SENSOR` to the "multi" target with the
 * sub device id, the chosen address (0 for the first row) and the port, then pops back.
 */
package com.lorrotor.homgar.ui.fragment

import adapter.SoilSensorAdapter
import android.app.Activity
import android.os.Bundle
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseFragment
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import common.ActivityUtils
import app.ui.ClickBinder
import text.StringKey
import app.text.TextManager

import org.greenrobot.eventbus.EventBus
class BindingSoilSensorFragment : BaseFragment() {

    private lateinit var lvSoilSensor: ListView
    private lateinit var btnBack: ImageButton
    private lateinit var tvTitle: TextView

    private var deviceId = ""
    private var data = 0
    /**
     * These defaults are overwritten in `onCreate` from the arguments.
     */
    private var deviceAddr = 1
    private var port = 1
    private var tempBoundSensors //可能为逗号连接的传感器子设备地址
            : String = ""
    private var subDevice = ""

    /**
     * 0土壤传感器
     * 1户外传感器
     */
    private var type = 0
    private var sensors = ArrayList<SubDevice>()

    override fun initListeners() {
        ClickBinder.setOnClick(btnBack) { popBackStack() }
        ClickBinder.setOnItemClick(lvSoilSensor) { view, mView, position, l ->
            val addr: Int
            if (position == 0) { //第一个用来恢复默认选项
                addr = 0
            } else {
                // `sensors` is the same object the removals in `initViews` edited and the adapter
                // displays, so the position maps to the row the user saw.
                addr = sensors[position].addr
            }

            //不论选什么都更新一下
            val msg = EventMsg()
            msg.target = "multi"
            msg.action = Action.UPDATE_SOIL_SENSOR
            msg.data1 = subDevice
            msg.data2 = addr
            msg.data3 = port
            EventBus.getDefault().post(msg)
            popBackStack()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        deviceId = requireArguments().getString("MID", "")
        data = requireArguments().getInt("data")
        tempBoundSensors = requireArguments().getString("temp_bound_sensors", "")
        deviceAddr = requireArguments().getInt("addr")
        port = requireArguments().getInt("port")
        type = requireArguments().getInt("type")
        subDevice = requireArguments().getString("device_id", "")
        // Closes the activity only when the main device is missing and isAttachedToActivity() also holds.
        if (Business.getMainDevice(deviceId) == null && isAttachedToActivity()) {
            val activity: Activity? = ActivityUtils.findActivity(this)
            activity?.finish()
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_soil_sensor_binding
    }

    override fun initViews() {
        lvSoilSensor = requireView().findViewById(R.id.lvSoilSensor)
        btnBack = requireView().findViewById(R.id.btnBack)
        tvTitle = requireView().findViewById(R.id.tvTitle)
        // If the main device is missing, the list stays empty and gets no placeholder row.
        val mainDevice = Business.getMainDevice(deviceId)

        if (mainDevice != null) {
            if (type == 0) sensors = Business.getUnbindByOtherSensors(mainDevice, deviceAddr, 1) else sensors = Business.getWeatherSensor(mainDevice, 1)
            // Reflection creates a default `SubDevice` for the placeholder; clicks never read its
            // address, because position 0 is mapped to 0.
            val noneBinding = SubDevice::class.java.newInstance()
            sensors.add(0, noneBinding)
        }
        // `myList` is an alias, not a copy, so removing from it also removes from `sensors`.
        val myList: MutableList<SubDevice> = sensors
        //移除已绑定传感器本来也不该绑定的子设备
        if (tempBoundSensors.isNotEmpty()) {
            // For example, "3,5" removes the first row with address 3 and the first with address
            // 5. A token that is not a number, such as one with a space, throws, is logged and is
            // skipped.
            val boundAddrs = tempBoundSensors.split(",")
            for (boundAddr in boundAddrs) {
                try {
                    val addr = boundAddr.toInt()
                    for (i in myList.indices) {
                        if (myList[i].addr == addr) {
                            myList.removeAt(i)
                            break
                        }
                    }
                } catch (e: NumberFormatException) {
                    e.printStackTrace()
                }
            }
        }
        // The third adapter argument is `data` for soil sensors and `deviceAddr` for outdoor
        // sensors.
        val adapter = if (type == 0) {
            SoilSensorAdapter(getMContext(), sensors, data)
        } else {
            SoilSensorAdapter(getMContext(), sensors, deviceAddr)
        }
        lvSoilSensor.adapter = adapter
        when (type) {
            0 -> tvTitle.text = TextManager.TextLookup.getText(StringKey.BINDING_SOIL_TITLE)
            1 -> tvTitle.text = TextManager.TextLookup.getText(StringKey.BINDING_OUTDOOR_SENSOR)
        }
    }
}
