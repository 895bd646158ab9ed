/*
 * Links the sub-device at addr to the hub sub-device at address 1 of gateway mid. It does this by
 * editing a copy of the hub's link data and sending it through the presenter. A hub with pcode a0
 * keeps a list of ModuleBean entries, and a hub with pcode V keeps fixed-width hex slot strings.
 * Nothing is sent when the view is gone, a device is missing, the limit is reached or no empty
 * slot exists.
 */
package app.device

import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.bean.LinkedSensor
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.bean.ModuleBean
import com.lorrotor.homgar.constant.ProductModel
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import app.helpers.AppUtils
import app.helpers.TransformUtils

class SubDeviceLinkTask(
    val presenter: SubDeviceCommandPresenter,
    val mid: String,
    val addr: Int
) : Runnable {
    override fun run() {
        // When the view has already been released, the link is abandoned.
        if (presenter.view == null) return
        val mainDevice = Business.getMainDevice(mid) ?: return
        // The hub is always looked up at address 1 of the gateway. Only hubs with pcode a0 or V
        // are handled.
        val subDevice = Business.getSubDevice(mid, 1) ?: return
        if (subDevice.pcode != ProductModel.a0.pCode && subDevice.pcode != ProductModel.V.pCode) return
        subDevice.mid = (mid)
        if (subDevice.pcode == ProductModel.a0.pCode) {
            // Hubs whose modelCode matches a0 read their modules through the V7 accessor, called
            // with true.
            val linkedModules = if (subDevice.modelCode == ProductModel.a0.modelCode) {
                subDevice.getV7WeatherStationLinkedModules(true)
            } else {
                subDevice.weatherStationLinkedModules
            }
            // Filtering works on this copy, so the list that receives the new module below keeps
            // its entries at addresses 1 to 4.
            val linkedModulesCopy = ArrayList(linkedModules)

            // Modules at addresses up to 4 are not counted. For example, modules at 2, 5 and 7
            // leave 5 and 7, a count of 2.
            val iterator = linkedModulesCopy.iterator()
            while (iterator.hasNext()) {
                if (iterator.next().addr <= 4) {
                    iterator.remove()
                }
            }
            val filtered = ArrayList<ModuleBean>()
            for (item in linkedModulesCopy) {
                if (item.addr == addr) {
                    filtered.add(item)
                }
            }
            val alreadyLinked = filtered.isNotEmpty()
            // The link stops if six modules above address 4 are already linked, or if addr is
            // already among them.
            if (linkedModulesCopy.size >= 6 || alreadyLinked) return

            val subDeviceClicked = Business.getSubDevice(mid, addr)
            subDeviceClicked ?: return
            val moduleBean = ModuleBean(mid, subDeviceClicked.addr, subDeviceClicked.pcode)
            // The module is appended to the unfiltered list, so both the linked-sensors param and
            // the module list set below contain every earlier entry plus the new one.
            linkedModules.add(moduleBean)
            // Changes go to a copy; the unchanged subDevice is passed separately to
            // sendDeviceStyle.
            val copySubDevice = subDevice.copy()
            LinkedSensor.Companion.let {
                copySubDevice.weatherSensorLinkedSensorsParam = (
                    it.getParamByV7LinkedSensors(
                        it.getLinkedSensorsByModules(
                            linkedModules
                        )
                    )
                )
            }
            copySubDevice.setWeatherStationLinkedModules(linkedModules)
            // When there is no current home, an empty hid is sent.
            val hid = Business.mHome?.hid ?: ""
            presenter.sendDeviceStyle(hid, mainDevice.iotId, copySubDevice.param, copySubDevice.style ?: "", subDevice)
        } else if (subDevice.pcode == ProductModel.V.pCode) {
            val subDeviceClicked = Business.getSubDevice(mid, addr)
            // Both limits default to 9 slots. Gateways matching ProductModel.O keep these values.
            // Other gateways replace them with sensorNum and controllerNum from the JSON in
            // function, when it is present.
            var sensorNum = 9
            var controllerNum = 9
            if (!ProductModel.O(mainDevice.modelCode)) {
                if (!(mainDevice.function ?: "").isNullOrEmpty()) {
                    try {
                        val type = object : TypeToken<MainDevice.GatewayProperty>() {}.type
                        val gatewayProperty = Gson().fromJson<MainDevice.GatewayProperty>(mainDevice.function ?: "", type)
                        sensorNum = gatewayProperty.sensorNum?.toInt() ?: 9
                        controllerNum = gatewayProperty.controllerNum?.toInt() ?: 9
                    } catch (e: JsonSyntaxException) {
                        e.printStackTrace()
                    }
                }
            }
            if (subDeviceClicked != null) {
                // Clicked devices with pcode w, C, H, E or G are placed in the controllers string.
                // All other devices go into the sensors string.
                if (subDeviceClicked.pcode != ProductModel.w.pCode &&
                    subDeviceClicked.pcode != ProductModel.C.pCode &&
                    subDeviceClicked.pcode != ProductModel.H.pCode &&
                    subDeviceClicked.pcode != ProductModel.E.pCode &&
                    subDeviceClicked.pcode != ProductModel.G.pCode) {

                    var v2WeatherSensorLinkedSensorsParam = subDevice.v2WeatherSensorLinkedSensorsParam
                    // Integer.toString gives lowercase hex. Address 10 yields "a", a single
                    // character, which is then combined with '0' through
                    // TransformUtils.concatChar.
                    var hexAddr = Integer.toString(subDeviceClicked.addr, 16)
                    if (hexAddr.length == 1) hexAddr = TransformUtils.concatChar('0', hexAddr)

                    // Only models c0, d0 and g0 may use slot 0; every other sensor search starts
                    // at slot 1.
                    val start = if (subDeviceClicked.modelCode == ProductModel.c0.modelCode || subDeviceClicked.modelCode == ProductModel.d0.modelCode || subDeviceClicked.modelCode == ProductModel.g0.modelCode) 0 else 1
                    // Each slot is four hex characters; the first empty one ("0000") receives the sensor
                    for (e in start until sensorNum) {
                        // Slot e covers characters e*4 up to (e+1)*4. For example, slot 2 is
                        // characters 8 to 11.
                        val substring = v2WeatherSensorLinkedSensorsParam.substring(e * 4, (e + 1) * 4)
                        if (substring == "0000") {
                            // Slot 0 always receives type code "02", whatever the model.
                            if (e == 0) {
                                var hexAddrTmp = hexAddr
                                val code2 = "02"
                                hexAddrTmp = hexAddrTmp + code2
                                v2WeatherSensorLinkedSensorsParam = v2WeatherSensorLinkedSensorsParam.substring(0, e * 4) + hexAddrTmp + v2WeatherSensorLinkedSensorsParam.substring((e + 1) * 4, v2WeatherSensorLinkedSensorsParam.length)
                                break
                            } else {
                                // For pcode b0 the type code depends on modelCode; otherwise it
                                // depends on pcode. For example, P and Q both map to "03", and
                                // anything unlisted maps to "00".
                                val subDeviceCode = if (subDeviceClicked.pcode == ProductModel.b0.pCode) {
                                    if (subDeviceClicked.modelCode == ProductModel.c0.modelCode ||
                                        subDeviceClicked.modelCode == ProductModel.d0.modelCode ||
                                        subDeviceClicked.modelCode == ProductModel.g0.modelCode) {
                                        "02"
                                    } else if (subDeviceClicked.modelCode == ProductModel.e0.modelCode) {
                                        "01"
                                    } else if (subDeviceClicked.modelCode == ProductModel.f0.modelCode) {
                                        "05"
                                    } else {
                                        "00"
                                    }
                                } else {
                                    if (subDeviceClicked.pcode == ProductModel.P.pCode) {
                                        "03"
                                    } else if (subDeviceClicked.pcode == ProductModel.Q.pCode) {
                                        "03"
                                    } else if (subDeviceClicked.pcode == ProductModel.h0.pCode) {
                                        "04"
                                    } else if (subDeviceClicked.pcode == ProductModel.i0.pCode) {
                                        "07"
                                    } else if (subDeviceClicked.pcode == ProductModel.X.pCode) {
                                        "06"
                                    } else {
                                        "00"
                                    }
                                }
                                var hexAddrTmp = hexAddr
                                hexAddrTmp = hexAddrTmp + subDeviceCode
                                v2WeatherSensorLinkedSensorsParam = v2WeatherSensorLinkedSensorsParam.substring(0, e * 4) + hexAddrTmp + v2WeatherSensorLinkedSensorsParam.substring((e + 1) * 4, v2WeatherSensorLinkedSensorsParam.length)
                                break
                            }
                        }
                    }
                    // If every scanned slot was occupied, the string is unchanged and nothing is
                    // sent.
                    if (v2WeatherSensorLinkedSensorsParam != subDevice.v2WeatherSensorLinkedSensorsParam) {
                        val copy = subDevice.copy()
                        copy.weatherSensorLinkedSensorsParam = (v2WeatherSensorLinkedSensorsParam)
                        val hid = Business.mHome?.hid ?: ""
                        presenter.sendDeviceParam(hid, mainDevice.iotId, copy.param, subDevice)
                    }
                } else {
                    var v2WeatherSensorLinkedControllersParam = subDevice.v2WeatherSensorLinkedControllersParam
                    // A missing portNumber counts as one port. Each port c gets an
                    // address-plus-channel entry; for example, address 5 on port 2 gives "0502".
                    val portNumber = subDeviceClicked.portNumber ?: 1
                    // Every port is placed in the first empty slot still available
                    for (c in 1..portNumber) {
                        var hexAddr = Integer.toString(subDeviceClicked.addr, 16)
                        if (hexAddr.length == 1) hexAddr = TransformUtils.concatChar('0', hexAddr)
                        var hexChannel = Integer.toString(c, 16)
                        if (hexChannel.length == 1) hexChannel = TransformUtils.concatChar('0', hexChannel)

                        var d = 0
                        while (d < controllerNum) {
                            val substring = v2WeatherSensorLinkedControllersParam.substring(d * 4, (d + 1) * 4)
                            if (substring != "0000") {
                                d++
                                continue
                            }
                            // Gateways with modelCode g use special placement. Controllers of
                            // model x are written only into slot 0. Other controllers skip slot 0
                            // and take the next empty slot.
                            if (mainDevice.modelCode != ProductModel.g.modelCode) {
                                v2WeatherSensorLinkedControllersParam = v2WeatherSensorLinkedControllersParam.substring(0, d * 4) + hexAddr + hexChannel + v2WeatherSensorLinkedControllersParam.substring((d + 1) * 4, v2WeatherSensorLinkedControllersParam.length)
                            } else if (subDeviceClicked.modelCode == ProductModel.x.modelCode) {
                                // On a g gateway, if slot 0 is occupied, an x controller's first
                                // empty slot is beyond 0. The loop then breaks without writing, so
                                // that port is left unlinked.
                                if (d == 0) {
                                    v2WeatherSensorLinkedControllersParam = v2WeatherSensorLinkedControllersParam.substring(0, d * 4) + hexAddr + hexChannel + v2WeatherSensorLinkedControllersParam.substring((d + 1) * 4, v2WeatherSensorLinkedControllersParam.length)
                                }
                            } else if (d == 0) {
                                d++
                                continue
                            } else {
                                v2WeatherSensorLinkedControllersParam = v2WeatherSensorLinkedControllersParam.substring(0, d * 4) + hexAddr + hexChannel + v2WeatherSensorLinkedControllersParam.substring((d + 1) * 4, v2WeatherSensorLinkedControllersParam.length)
                            }
                            // Each port takes at most one slot. The next port rescans from slot 0
                            // and finds the slot just filled already taken.
                            break
                        }
                    }
                    // A request is sent only if at least one port was written.
                    if (v2WeatherSensorLinkedControllersParam != subDevice.v2WeatherSensorLinkedControllersParam) {
                        val copy = subDevice.copy()
                        copy.weatherSensorLinkedControllersParam = (v2WeatherSensorLinkedControllersParam)
                        val hid = Business.mHome?.hid ?: ""
                        presenter.sendDeviceParam(hid, mainDevice.iotId, copy.param, subDevice)
                    }
                }
            }
        }
    }
}
