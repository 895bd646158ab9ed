/*
 * Lists the home's devices that can be chosen in relation to the device given by the MID argument,
 * and reports the one the user taps. onCreate resolves that device and the allowed model codes
 * from the "data" argument. initView copies Business's device list, removes entries by mid, model
 * code and RF band bits, and binds the rest to a SelectDeviceAdapter. A tap posts a DeviceEffect
 * carrying the chosen device, then pops the fragment.
 */
package com.lorrotor.homgar.ui.fragment.device

import android.os.Bundle
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView
import app.activity.ReactViewUtils
import text.StringKey
import app.text.TextManager
import app.ui.adapter.SelectDeviceAdapter
import app.ui.adapter.ViewUtilsKt.setTextFromResult
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseFragment
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.msg.DeviceEffect
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import listener.bindClick
import listener.bindItemClick

class SelectDeviceFragment : BaseFragment() {

    private var mid = ""
    /**
     * Model codes a candidate must have to stay in the list; when the argument is empty, onCreate
     * falls back to the current device's own code.
     */
    private var modelCodes = arrayListOf<Int>()
    private var mainDevice: MainDevice? = null
    /**
     * Filtered list behind the adapter; click positions index into it directly.
     */
    private var deviceList = arrayListOf<MainDevice>()

    private lateinit var lvDevice: ListView
    private lateinit var tvTitle: TextView
    private lateinit var btnBack: ImageButton

    override fun getLayoutId(): Int = R.layout.fragment_select_device

    override fun initData() {
        btnBack.bindClick {
            popBackStack()
        }
        // position is valid for deviceList because the adapter was built from this same list.
        lvDevice.bindItemClick { _, _, position, _ ->
            notifyEffect(
                DeviceEffect(
                    deviceList[position]
                )
            )
            popBackStack()
        }
    }

    override fun initView() {
        lvDevice = requireView().findViewById(R.id.lvDevice)
        tvTitle = requireView().findViewById(R.id.tvTitle)
        btnBack = requireView().findViewById(R.id.btnBack)

        // Copied, so removeAll below changes only this fragment's list.
        deviceList = ArrayList(Business.getDeviceList())
        // RF band bits of the current device, read from its function JSON; a missing device, an
        // empty function or invalid JSON all give 3.
        val tempGwFeatureRank = mainDevice?.function?.takeIf { it.isNotEmpty() }?.let {
            try {
                Gson().fromJson<MainDevice.GatewayProperty>(
                    it,
                    object : TypeToken<MainDevice.GatewayProperty>() {}.type
                ).RF
            } catch (e: JsonSyntaxException) {
                e.printStackTrace()
                3
            }
        } ?: 3
        // Drop the current device, devices of other models and devices whose RF bands are a strict subset
        deviceList.filter { mainDevice ->
            val isSameMidOrModelCode = mainDevice.mid == mid
                    || !modelCodes.contains(mainDevice.modelCode)
            // Inside the filter, mainDevice is the candidate, not the field. With rank 3 (binary
            // 11), a candidate with RF 1 gives 3 and 1 = 1, a strict subset, so it is removed; RF
            // 3 equals the rank and RF 4 gives 0, so both stay; a candidate with no function
            // yields null and stays.
            isSameMidOrModelCode ||
                    mainDevice.function?.takeIf { it.isNotEmpty() }?.let {
                        try {
                            Gson().fromJson<MainDevice.GatewayProperty>(
                                it,
                                object : TypeToken<MainDevice.GatewayProperty>() {}.type
                            ).RF
                        } catch (e: JsonSyntaxException) {
                            // Unparsable candidate JSON counts as RF 3, which is removed only when
                            // the current rank is a strict superset of 3, such as 7.
                            e.printStackTrace()
                            3
                        }
                    }.let { it != null && (tempGwFeatureRank and it) == it && it != tempGwFeatureRank }
        }.let { deviceList.removeAll(it) }
        lvDevice.adapter = SelectDeviceAdapter(getAppContext(), deviceList)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mid = requireArguments().getString("MID", "")
        modelCodes = requireArguments().getIntegerArrayList("data") as ArrayList<Int>
        mainDevice = Business.getMainDevice(mid)
        // A missing device finishes the hosting activity, and modelCodes then stays as passed,
        // because the fallback below needs the device.
        if (mainDevice == null) {
            (ReactViewUtils.getHomGarActivity(this))?.finish()
        }
        // An empty list means only devices of the current device's own model are offered.
        if (modelCodes.isEmpty()) {
            mainDevice?.let {
                modelCodes.add(mainDevice!!.modelCode)
            }
        }

    }

    override fun onResume() {
        super.onResume()
        setTextFromResult(
            TextManager, StringKey.COMMON_SELECT_DEVICE, tvTitle
        )
        // mainDevice is refreshed on each resume, but the list built in initView is not rebuilt
        // here.
        mainDevice = Business.getMainDevice(mid)
        if (mainDevice == null) {
            (ReactViewUtils.getHomGarActivity(this))?.finish()
        }
    }

}
