/*
 * Shows the sensors that can be bound to one port of a main device and posts the user's choice on
 * EventBus before leaving the screen. onCreate reads the bundle arguments and closes the host
 * activity if the main device is unknown. initView fills the lateinit views and builds the list,
 * and initData attaches listeners to them, so it needs initView to have run first. Type 0 lists
 * soil sensors; any other type lists weather sensors.
 */
package com.lorrotor.homgar.ui.fragment.device.HTV103FRF

import app.activity.ReactViewUtils.getHomGarActivity
import app.ui.adapter.SoilSensorSelectAdapter
import app.ui.adapter.setTextFromResult
import android.os.Bundle
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseFragment
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.msg.Action
import app.dispatch2.EventMsgFactory
import text.StringKey
import app.text.StringResources
import listener.bindClick
import listener.bindItemClick

import org.greenrobot.eventbus.EventBus
class BindingSoilSensorFragment : BaseFragment() {
    companion object {
        /**
         * Used both as the index where the blank placeholder is inserted and as the address sent
         * when that placeholder is chosen.
         */
        const val DEFAULT_VALUE: Int = 0

        /** The screen with its arguments (MID, data, temp_bound_sensors …) set to bundle. */
        @JvmStatic
        fun newInstance(bundle: android.os.Bundle) = BindingSoilSensorFragment().apply { arguments = bundle }
    }

    var mid: String = ""
    var addr: Int = 1
    var port: Int = 1
    var tempBoundSensors: String = ""
    var deviceId: String = ""
    var data: Int = 0
    var type: Int = 0

    var list = ArrayList<SubDevice>()
    lateinit var lvSoilSensor: ListView
    lateinit var btnBack: ImageButton
    lateinit var tvTitle: TextView

    override fun getLayoutId2(): Int {
        return R.layout.fragment_soil_sensor_binding
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing keys fall back to an empty string or 0.
        mid = requireArguments().getString("MID", "")
        data = requireArguments().getInt("data")
        tempBoundSensors = requireArguments().getString("temp_bound_sensors", "")
        addr = requireArguments().getInt("addr")
        port = requireArguments().getInt("port")
        type = requireArguments().getInt("type")
        deviceId = requireArguments().getString("device_id", "")
        // When the main device is unknown, the activity is finished; the rest of onCreate still
        // runs.
        if (Business.getMainDevice(mid) == null) {
            if (isAttachedToActivity()) {
                val activity = getHomGarActivity(this)
                activity?.finish()
            }
        }
    }

    override fun initData() {
        btnBack.bindClick {
            popBackStack()
        }
        // Position indexes `list`, which shares its object with the filtered adapter data, so
        // positions line up with the shown rows.
        lvSoilSensor.bindItemClick { _, _, position, _ ->
            // the first entry is the blank placeholder and is sent as address 0
            val addr = if (position == 0) {
                DEFAULT_VALUE
            } else {
                list[position].addr
            }

            // The event carries the device id in data1, the chosen address in data2 and the port
            // in data3.
            EventMsgFactory.create("multi").run {
                action = Action.UPDATE_SOIL_SENSOR
                data1 = deviceId
                data2 = addr
                data3 = port
                EventBus.getDefault().post(this)
            }

            popBackStack()
        }
    }

    override fun initView() {
        lvSoilSensor = requireView().findViewById(R.id.lvSoilSensor)
        btnBack = requireView().findViewById(R.id.btnBack)
        tvTitle = requireView().findViewById(R.id.tvTitle)

        val subDevice = Business.getSubDevice(mid, addr)
        Business.getMainDevice(mid)?.let { mainDevice ->
            list = if (type == 0) {
                if (subDevice == null || !Business.isBleDevice(subDevice.pcode, subDevice.modelCode))
                    Business.getUnbindByOtherSensors(
                        mainDevice,
                        addr, 1
                    ) else
                    Business.getControllerBoundSoilSensor(mainDevice, 1)
            } else {
                Business.getWeatherSensor(mainDevice, 1)
            }
            // Requires SubDevice to have a no-argument constructor. With no main device, the list
            // stays empty and has no placeholder.
            list.add(DEFAULT_VALUE, SubDevice::class.java.newInstance())
        }

        //去除已绑定在其他端口的传感器信息
        val arrTempSensors = list
        // The string holds comma-separated addresses. For "3,5", the first entries with addr 3 and
        // 5 are removed. Non-numeric pieces are printed and skipped.
        if (tempBoundSensors.isNotEmpty()) {
            val strings =
                tempBoundSensors.split(",")
            for (str in strings) {
                try {
                    val addr = str.toInt()
                    for (i in arrTempSensors.indices) {
                        if (arrTempSensors[i].addr == addr) {
                            arrTempSensors.removeAt(i)
                            // Stopping after one removal avoids walking indices shifted by
                            // removeAt, so only the first match goes.
                            break
                        }
                    }
                } catch (e: NumberFormatException) {
                    e.printStackTrace()
                }
            }
        }
        //设置适配器
        val adapter = if (type == 0) {
            SoilSensorSelectAdapter(
                data,
                getAppContext(), arrTempSensors
            )
        } else {
            SoilSensorSelectAdapter(
                addr,
                getAppContext(), arrTempSensors
            )
        }
        lvSoilSensor.adapter = adapter
        //设置标题
        when (type) {
            0 -> StringResources.setTextFromResult(StringKey.BINDING_SOIL_TITLE, tvTitle)
            1 -> StringResources.setTextFromResult(StringKey.BINDING_OUTDOOR_SENSOR, tvTitle)
        }
    }
}
