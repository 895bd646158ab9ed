/*
 * Lets the user pick the LCD icon setting for one weather-station sensor module from a two-row
 * list. onCreate reads the MID and addr arguments and loads the main device and the sensor,
 * finishing the hosting activity if either is missing. initView reads the module list from the sub
 * device at address 1 and keeps the module whose addr equals this sensor's. It then marks the
 * currently selected row. A tap maps the row to an lcdIcon value, which differs between V7 and V2
 * stations. A changed value is sent through the presenter, and an unchanged one just pops back.
 * onConfig starts the add-sub-device step flow.
 */
package com.lorrotor.homgar.ui.fragment.device.HCS666FRF_X

import app.ui.adapter.Hcs666frfLcdIconAdapter
import app.ui.adapter.ViewUtilsKt.setTextFromResult
import android.os.Bundle
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.AddDeviceConfigBean
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.bean.ModuleBean
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.constant.ProductModel
import com.lorrotor.homgar.ui.activity.SmartConfigActivity
import com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode.AddSubDeviceStepFragment
import com.qmuiteam.qmui.arch.QMUIFragmentActivity
import app.dialog.CommonUtils
import app.device.mvp.SettingsView
import app.device.DeviceConfigPresenter
import text.StringKey
import app.text.StringResources
import app.ui.onClick
import listener.onItemClick
import app.activity.ReactViewUtils

class HCS666FRF_XLcdIconSettingsFragment : BaseMvpFragment<DeviceConfigPresenter>(), SettingsView {
    private var mid = ""
    private var addr =0
    /**
     * The sensor at addr; initData and initView declare a local subDevice (address 1) that shadows
     * it, so this one is reached as this.subDevice.
     */
    private var subDevice: SubDevice? = null
    private var mainDevice: MainDevice? =null
    private lateinit var tvTitle : TextView
    private lateinit var btnBack : ImageButton
    private lateinit var lvModel : ListView

    override fun getLayoutId2(): Int = R.layout.fragment_hcs666frf_x_model_settings

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mid = requireArguments().getString("MID", "")
        addr = requireArguments().getInt("addr")
        mainDevice = Business.getMainDevice(mid)
        if (mainDevice == null) {
            // subDevice is not looked up in this case and stays null.
            ReactViewUtils.getHomGarActivity(this)?.finish()
        }else{
            subDevice = Business.getSubDevice(mid, addr)
            if (subDevice == null) {
                ReactViewUtils.getHomGarActivity(this)?.finish()
            }
        }
    }
    override fun initData() {
        btnBack.onClick {
            popBackStack()
        }
        lvModel.onItemClick { _, _, position, _ ->
            // the modules are read from the device at address 1 and matched by this sensor's address
            val subDevice = Business.getSubDevice(mid, 1)
            val pc = subDevice?.pcode
            // Product codes other than V7 and V2 read the V7 list, but neither branch below
            // matches them, so the tap changes nothing.
            val list = when (pc) {
                ProductModel.WEATHER_STATION_V7.pCode -> subDevice?.v7WeatherStationModules
                ProductModel.WEATHER_STATION_V2.pCode -> subDevice?.v2WeatherStationModules
                else -> subDevice?.v7WeatherStationModules
            }?.filter { it.addr == this.subDevice?.addr }
            var index : ModuleBean?=null
            // If several modules share the address, the last one wins; with none, the return below
            // ends the click.
            list?.forEach {
               index= it
            }
            val bean = index ?: return@onItemClick
            if (pc == ProductModel.WEATHER_STATION_V7.pCode){
                // On V7, row 0 means lcdIcon 2 and row 1 means 1; e.g. tapping row 0 while the
                // module holds 1 stores 2 and sends it.
                val lcdIcon = if (position == 0) 2 else 1
                if (bean.lcdIcon!=lcdIcon){
                    // The module object is changed in place before sending, and the copy's param
                    // carries the new value to the presenter.
                    bean.lcdIcon =lcdIcon
                    val new = subDevice!!.copy()
                    new.setV7WeatherStationLinkedParam(bean)
                    // A missing home or iotId is passed as an empty string.
                    presenter.setSubDeviceParam(Business.mHome?.hid?:"", mainDevice?.iotId?:"", new.param, subDevice)
                }else{
                    popBackStack()
                }
            }else if (pc == ProductModel.WEATHER_STATION_V2.pCode){
                // V2 uses the opposite mapping: row 0 means lcdIcon 1 and row 1 means 2.
                val lcdIcon = if (position == 0) 1 else 2
                if (bean.lcdIcon!=lcdIcon){
                    bean.lcdIcon = lcdIcon
                    val new = subDevice!!.copy()
                    new.setV2WeatherStationLinkedParam(bean)
                    presenter.setSubDeviceParam(Business.mHome?.hid?:"", mainDevice?.iotId?:"", new.param, subDevice)
                }else{
                    popBackStack()
                }
            }
        }
    }

    override fun initView() {
        presenter = DeviceConfigPresenter().apply {
            view = this@HCS666FRF_XLcdIconSettingsFragment
        }
        tvTitle = requireView().findViewById(R.id.tvTitle)
        btnBack = requireView().findViewById(R.id.btnBack)
        lvModel = requireView().findViewById(R.id.lvModel)
        setTextFromResult(StringResources.instance, StringKey.SENSOR_MODEL_SELECTION, tvTitle)
        val subDevice = Business.getSubDevice(mid, 1)
        val pc = subDevice?.pcode
        val list= when(pc){
            ProductModel.WEATHER_STATION_V7.pCode -> subDevice!!.v7WeatherStationModules
            ProductModel.WEATHER_STATION_V2.pCode -> subDevice!!.v2WeatherStationModules
            else -> subDevice?.v7WeatherStationModules
        }?.filter { it.addr == this.subDevice?.addr }
        var index : ModuleBean?=null
        list?.forEach {
            index= it
        }
        // Row 0 stays selected when no module matches this sensor.
        var idx =0
        if (index!=null){
            // && binds before ||: row 1 is chosen for V7 with lcdIcon 1, or for V2 with any
            // lcdIcon other than 1; e.g. V2 with lcdIcon 2 gives idx 1, matching the tap mapping.
            val selectedModel = pc!=null&&pc==ProductModel.WEATHER_STATION_V7.pCode&&index?.lcdIcon==1||pc!=null&&pc==ProductModel.WEATHER_STATION_V2.pCode&&index?.lcdIcon!=1
            if (selectedModel){
                idx =1
            }else{
                idx =0
            }
        }
        val adapter = Hcs666frfLcdIconAdapter(mContext,idx)
        lvModel.adapter = adapter
    }

    override fun onSubDeviceDeleted() {

    }

    override fun onRenamed(msg: String) {
        // A rename result closes this screen.
        popBackStack()
    }

    override fun onConfig(addDeviceConfigBean: AddDeviceConfigBean) {
        // Only the first step is used; an empty steps list throws here.
        val step = addDeviceConfigBean.steps[0]
        val mainDevice = Business.getMainDevice(mid)
        if (mainDevice != null) {
            val bundle = CommonUtils.createIntBundle("add_device_branch", 1)
            CommonUtils.putStepAndConfig(
                step,
                bundle,
                "add_device_step",
                "add_device_config",
                addDeviceConfigBean
            )
            bundle.putString("MID", mainDevice.mid)
            bundle.putString("iot_id", mainDevice.iotId)
            // "0" is sent when the sensor was never loaded.
            bundle.putString("device_id", subDevice?.did ?: "0")
            startActivity(
                QMUIFragmentActivity.intentOf(
                    mContext,
                    SmartConfigActivity::class.java,
                    AddSubDeviceStepFragment::class.java,
                    bundle
                )
            )
        }
    }
}
