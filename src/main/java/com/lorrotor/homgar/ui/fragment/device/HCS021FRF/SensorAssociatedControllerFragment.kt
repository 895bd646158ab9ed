/*
 * Shows the names of the controller ports and zones that are linked to the soil sensor at
 * subDeviceAddr. onCreate reads the "MID" and "addr" arguments, and initView resolves the main
 * device and asks Business for the controllers linked to that sensor. For each controller it
 * decodes the port params according to the product family (port controllers, BLE controllers, the
 * pump, or 801 zone controllers) and keeps an entry when the decoded soilDevice matches the
 * sensor. The collected names then replace the adapter's contents. The list is built only in
 * initView, and onResume just sets the title.
 */
package com.lorrotor.homgar.ui.fragment.device.HCS021FRF

import android.os.Bundle
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView
import text.StringKey
import app.text.TextManager
import app.ui.adapter.ViewUtilsKt.setTextFromResult
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseFragment
import com.lorrotor.homgar.bean.ControllerPortParam
import com.lorrotor.homgar.bean.PumpParam
import com.lorrotor.homgar.constant.ProductModel
import com.lorrotor.homgar.ui.adapter.SensorAssociatedControllerAdapter
import app.util.ListUtils
import ui.onSingleClick

/**
 * 綁定的控制器
 */
class SensorAssociatedControllerFragment : BaseFragment() {
    var mainDeviceId:String=""
    var subDeviceAddr:Int=0
    lateinit var btnBack: ImageButton
    lateinit var tvTitle: TextView
    lateinit var lvController: ListView
    lateinit var adapter: SensorAssociatedControllerAdapter
    /**
     * Names are gathered here during initView and cleared first, so a recreated view doesn't
     * repeat entries.
     */
    val displayNames=ArrayList<String>()
    override fun getLayoutId2(): Int =R.layout.fragment_second_sensor_associated

    override fun initView() {
        btnBack=requireView().findViewById(R.id.btnBack)
        tvTitle=requireView().findViewById(R.id.tvTitle)
        lvController=requireView().findViewById(R.id.lvController)
        adapter=SensorAssociatedControllerAdapter(appContext)
        lvController.adapter=adapter
        displayNames.clear()

        // 根據主設備 ID 獲取主設備
        val mainDevice = Business.getMainDevice(mainDeviceId)
        // When the main device can't be found, the adapter is still cleared and the list stays
        // empty.
        if (mainDevice!=null) {
            //找到屬於這個土壤傳感器的控制器
            val controllerList= Business.getControllerByLinked(mainDevice,subDeviceAddr)
            for (controller in controllerList) {
                val pcode=controller.pcode
                val productModel=ProductModel.PORT_CONTROLLER
                // The four port-controller product codes share the same per-port decoding.
                if (pcode==productModel.pCode||pcode==ProductModel.PORT_CONTROLLER_2.pCode||pcode==ProductModel.PORT_CONTROLLER_3.pCode||pcode==ProductModel.PORT_CONTROLLER_4.pCode) {
                    // A null port count is treated as a single port; for example, a port count of
                    // 4 checks ports 1 to 4.
                    val portNumber=controller.portNumber?:1
                    for(port in 1..portNumber){
                        val portParam=controller.getPortParamByPort(port)
                        val controllerPortParam=ControllerPortParam.getPortParam(portParam)
                        val subDevicePanel=Business.getSubDevicePanel(ListUtils.newArrayList(mainDevice),mainDevice.mid,controller.addr,port,1)
                        //如果此控制器端口綁定此傳感器
                        controllerPortParam?.run {
                            // A port is listed only when its decoded param exists and its
                            // soilDevice equals this sensor's address; the panel's display name is
                            // preferred over the controller's.
                            controllerPortParam.takeIf{soilDevice==subDeviceAddr}?.run {
                                var displayName=subDevicePanel?.getDisplayName(true)?:controller.displayName
                                displayNames.add(displayName)
                            }
                        }
                    }
                }else{
                    if (pcode==ProductModel.BLE_CONTROLLER.pCode||pcode==ProductModel.BLE_CONTROLLER_2.pCode) {
                        val portNumber=controller.portNumber?:1
                        for(port in 1..portNumber){
                            val blePortParam=controller.getPortParamByPort(port)
                            // BLE params are decoded with the controller and the port number as
                            // well, but the match rule is the same as for port controllers.
                            val controllerPortParam=ControllerPortParam.getBlePortParam(blePortParam,controller,port)
                            val subDevicePanel=Business.getSubDevicePanel(ListUtils.newArrayList(mainDevice),mainDevice.mid,controller.addr,port,1)
                            controllerPortParam?.run {
                                controllerPortParam.takeIf{soilDevice==subDeviceAddr}?.run {
                                    var displayName=subDevicePanel?.getDisplayName(true)?:controller.displayName
                                    displayNames.add(displayName)
                                }
                            }
                        }
                    }else{
                        val productModel = ProductModel.PUMP
                        if (pcode==productModel.pCode) {
                             // For the pump, only port 1's param is decoded, and the listed name
                             // is always the controller's display name.
                             val pumpParam=PumpParam.getPumpParam(controller.getPortParamByPort(1))
                            pumpParam?.run {
                                pumpParam.takeIf { soilDevice == subDeviceAddr }?.run {
                                    val displayName=controller.displayName
                                    displayNames.add(displayName)
                                }
                            }
                        }else{
                            val produceModel:ProductModel.DeviceModel=ProductModel.ZONE_CONTROLLER_801
                            if (pcode==produceModel.pCode) {
                                val modelCode=controller.modelCode
                                // The 801 branch needs both the pcode and one of three model
                                // codes.
                                if (modelCode==produceModel.modelCode||modelCode==ProductModel.ZONE_CONTROLLER_801_2.modelCode||modelCode==ProductModel.ZONE_CONTROLLER_801_3.modelCode) {
                                    // Each linked zone gives one entry; for example, a zone 3
                                    // described as "Lawn" shows as "Lawn (" plus the ZONE_PORT
                                    // text plus " 3)", and an empty description falls back to the
                                    // controller name.
                                    val zoneList=controller.get801LinkZones(subDeviceAddr)
                                    for(zone in zoneList){
                                        var titleName=controller.getDescByPort(zone)
                                        if (titleName.isEmpty()) {
                                            titleName=controller.displayName
                                        }
                                        val displayName=titleName+" ("+TextManager.getText(StringKey.ZONE_PORT)+" "+zone+")"
                                        displayNames.add(displayName)
                                    }
                                }
                            }
                        }
                    }
                }

            }
        }
        // The adapter's list is replaced as a whole rather than appended to.
        adapter.itemList.clear()
        adapter.itemList.addAll(displayNames)
        adapter.notifyDataSetChanged()
    }

    override fun initData() {
        btnBack.onSingleClick {
            popBackStack()
        }

    }

    override fun onResume() {
        super.onResume()
        // The title text is applied again on every resume.
        setTextFromResult(TextManager, StringKey.SENSOR_SETTINGS_CONTROLLER, tvTitle)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing "MID" gives an empty id, and a missing "addr" gives 0.
        mainDeviceId=requireArguments().getString("MID","")
        subDeviceAddr = requireArguments().getInt("addr")
    }

}
