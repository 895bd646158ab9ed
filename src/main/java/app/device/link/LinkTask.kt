/*
 * Runs one queued action chosen by kind. Kind 0 reports an error to a camera callback. Any other
 * kind adds the sub-device at address code to the linked-sensor record of the sub-device at
 * address 1 under main device mid. For a weather station this edits the list of linked modules.
 * For a weather sensor on a sensor gateway or hub it fills a free four-hex-char slot. The change
 * is sent to the presenter only when the view is attached and the record actually changes.
 */
package app.device.link

import android.hardware.camera2.CameraDevice
import app.device.SubDeviceStatusPresenter
import function.Callback
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.bean.LinkedSensor
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.bean.ModuleBean
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.constant.ProductModel
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken

/**
 * code is the error code for kind 0 and the address of the sensor to link otherwise. The types of
 * target and arg depend on kind; a wrong pairing fails the cast with ClassCastException.
 */
class LinkTask(val code: Int, val kind: Int, val target: Any, val arg: Any) :
    Runnable {
    override fun run() {
        when(kind) {
            // arg is cast to the camera device, and code is passed on as the error code.
            0 -> (target as Callback).listener.onError(arg as CameraDevice, code)
            else -> {
                val presenter = target as SubDeviceStatusPresenter
                val mid = arg as String

                // With no view attached, nothing is read or updated.
                if (presenter.view != null) {
                    val business: Business = Business
                    val mainDevice = business.getMainDevice(mid)
                    // The device looked up at address 1 is the one whose linked list is edited.
                    // The device at address code is looked up later, only after a free place is
                    // found for it.
                    val subDevice = business.getSubDevice(mid, 1)

                    if (mainDevice != null) {
                        var moduleExist = false

                        // Only weather stations and weather sensors have a linked list to edit;
                        // any other product type ends the task without an update.
                        if (subDevice != null &&
                            (subDevice.pcode == ProductModel.WEATHER_STATION.pCode
                                    || subDevice.pcode == ProductModel.WEATHER_SENSOR.pCode)
                        ) {
                            subDevice.mid = mid

                            if (subDevice.pcode == ProductModel.WEATHER_STATION.pCode) {
                                // Devices whose model code differs from WEATHER_STATION's use the
                                // plain module list; that model uses the V7 reader.
                                val devModules = if (subDevice.modelCode != ProductModel.WEATHER_STATION.modelCode) {
                                    subDevice.weatherStationLinkedModules
                                } else {
                                    subDevice.getV7WeatherStationLinkedModules(true)
                                }

                                // Modules at address 4 or below are left out of the linked sensor count
                                val modules = ArrayList(devModules)
                                // The loop walks backwards so that removeAt does not shift the
                                // items still to be checked. For example, addresses [2, 5, 4, 7]
                                // leave [5, 7].
                                for (i in modules.indices.reversed()) {
                                    if (modules[i].addr > 4) continue
                                    modules.removeAt(i)
                                }

                                // The sensor counts as already linked if any remaining module has
                                // address code.
                                val matchedModules = modules.filter { it.addr == code }
                                if (matchedModules.isNotEmpty()) {
                                    moduleExist = true
                                }

                                // The station takes at most six linked modules above address 4,
                                // and a sensor already in the list is not added twice. With six
                                // modules already linked, nothing is added and no update is sent.
                                if (modules.size < 6 && !moduleExist) {
                                    val slaveSubDevice = business.getSubDevice(mid, code)
                                    if (slaveSubDevice != null) {
                                        // The new module goes into devModules, the list read from
                                        // the device, not the filtered copy, so modules at address
                                        // 4 or below stay in what is written back.
                                        devModules.add(
                                            ModuleBean(
                                                mid, slaveSubDevice.addr, slaveSubDevice.pcode
                                            )
                                        )

                                        // The edits go onto a copy. The unchanged subDevice is
                                        // passed as the last argument beside the new param and
                                        // style.
                                        val subDevice2: SubDevice = subDevice.copy()
                                        subDevice2.weatherSensorLinkedSensorsParam =
                                            LinkedSensor.getParamByV7LinkedSensors(LinkedSensor.getLinkedSensorsByModules(devModules))
                                        subDevice2.setWeatherStationLinkedModules(devModules)
                                        val hid = business.mHome?.hid ?: ""
                                        presenter.updateSubDeviceStyle(
                                            hid, mainDevice.iotId, subDevice2.param, subDevice2.style ?: "", subDevice
                                        )
                                    }
                                }
                            } else if (subDevice.pcode == ProductModel.WEATHER_SENSOR.pCode && (mainDevice.modelCode ==
                                        ProductModel.SENSOR_GATEWAY.modelCode || mainDevice.modelCode == ProductModel.SENSOR_HUB.modelCode)
                            ) {
                                // The slot limit is 9 for models that use the default sensor
                                // count, when the gateway has no function JSON, when sensorNum is
                                // absent, and when the JSON cannot be parsed. Otherwise it is
                                // sensorNum from that JSON.
                                val subDevice2 = business.getSubDevice(mid, code)
                                val maxSensorNum: Int = if (ProductModel.usesDefaultSensorNum(mainDevice.modelCode)) {
                                    9
                                } else {
                                    val gatewayProperty = mainDevice.function
                                    if (gatewayProperty.isNullOrEmpty()) {
                                        9
                                    } else {
                                        try {
                                            Gson().fromJson<MainDevice.GatewayProperty>(
                                                gatewayProperty, object : TypeToken<MainDevice.GatewayProperty?>() {}.type
                                            ).sensorNum?.toInt() ?: 9
                                        } catch (e: JsonSyntaxException) {
                                            e.printStackTrace()
                                            9
                                        }
                                    }
                                }

                                if (subDevice2 != null) {
                                    val pCode = subDevice2.pcode
                                    // Slots are edited on a local string and compared with the
                                    // device's value afterwards, to see whether anything changed.
                                    var linkedSensorParam = subDevice.v2WeatherSensorLinkedSensorsParam

                                    val addr = subDevice2.addr
                                    // The address is written as lowercase hex padded to two chars:
                                    // address 5 gives "05" and address 26 gives "1a".
                                    val sb3 = Integer.toString(addr, 16)
                                    val concat2 = if (sb3.length == 1) {
                                        "0$sb3"
                                    } else {
                                        sb3
                                    }

                                    // Each slot is four hex chars (address + sensor type); the first free slot ("0000") takes the sensor
                                    sensorLoop@ for (i in ((if (subDevice2.modelCode == ProductModel.LINK_TYPE_02_SENSOR.modelCode
                                            || subDevice2.modelCode == ProductModel.LINK_TYPE_02_SENSOR_2.modelCode
                                            || subDevice2.modelCode == ProductModel.LINK_TYPE_02_SENSOR_3.modelCode)
                                            0
                                        else
                                            1) until maxSensorNum)
                                    ) {
                                        // Slot i covers chars 4i up to 4i+4. Slot 0 is searched
                                        // only for LINK_TYPE_02 models; every other model starts
                                        // at slot 1.
                                        val sensorAddr = linkedSensorParam.substring(i * 4, (i + 1) * 4)
                                        if (sensorAddr != "0000") {
                                            continue
                                        }
                                        // Slot 0 is reached only by LINK_TYPE_02 models, so it is
                                        // always tagged with type "02".
                                        if (i == 0) {
                                            val sb2 = concat2 + "02"
                                            val sb4 = linkedSensorParam.substring(0, i * 4)
                                            val sb5 = linkedSensorParam.substring((i + 1) * 4, linkedSensorParam.length)
                                            linkedSensorParam = sb4 + sb2 + sb5
                                        } else {
                                            // The two-char type tag is chosen by product code.
                                            // Linkable sensors are further split by model code,
                                            // and anything unmatched gets "00".
                                            val model = when {
                                                pCode == ProductModel.LINKABLE_SENSOR.pCode -> {
                                                    if (subDevice2.modelCode ==
                                                        ProductModel.LINK_TYPE_02_SENSOR.modelCode || subDevice2.modelCode ==
                                                        ProductModel.LINK_TYPE_02_SENSOR_2.modelCode || subDevice2.modelCode ==
                                                        ProductModel.LINK_TYPE_02_SENSOR_3.modelCode) {
                                                        "02"
                                                    } else if (subDevice2.modelCode == ProductModel.LINK_TYPE_01_SENSOR.modelCode) {
                                                        "01"
                                                    } else if (subDevice2.modelCode == ProductModel.LINK_TYPE_05_SENSOR.modelCode) {
                                                        "05"
                                                    } else {
                                                        "00"
                                                    }
                                                }
                                                pCode == ProductModel.LINK_TYPE_03_SENSOR.pCode || pCode == ProductModel.LINK_TYPE_03_SENSOR_2.pCode -> {
                                                    "03"
                                                }
                                                pCode == ProductModel.LINK_TYPE_04_SENSOR.pCode -> {
                                                    "04"
                                                }
                                                pCode == ProductModel.LINK_TYPE_07_SENSOR.pCode -> {
                                                    "07"
                                                }
                                                pCode == ProductModel.LINK_TYPE_06_SENSOR.pCode -> {
                                                    "06"
                                                }
                                                else -> {
                                                    "00"
                                                }
                                            }

                                            // For example, a LINK_TYPE_01 linkable sensor at
                                            // address 12 with slot 1 free turns "0a02" + "0000" +
                                            // ... into "0a02" + "0c01" + ....
                                            val sb2 = concat2 + model
                                            val sb4 = linkedSensorParam.substring(0, i * 4)
                                            val sb5 = linkedSensorParam.substring((i + 1) * 4, linkedSensorParam.length)
                                            linkedSensorParam = sb4 + sb2 + sb5
                                        }
                                        // Only the first free slot is filled. If every slot below
                                        // the limit is taken, the string stays the same and no
                                        // update is sent.
                                        break
                                    }

                                    // The update is sent only when a slot was filled. A sensor
                                    // already listed in another slot is not checked for, so it can
                                    // take a second slot.
                                    if (linkedSensorParam !=
                                        subDevice.v2WeatherSensorLinkedSensorsParam
                                    ) {
                                        // The new slot string goes onto a copy, and the unchanged
                                        // subDevice is passed beside its param.
                                        val subDevice3: SubDevice = subDevice.copy()
                                        subDevice3.weatherSensorLinkedSensorsParam = linkedSensorParam
                                        val hid = business.mHome?.hid ?: ""
                                        presenter.updateSubDevice(hid, mainDevice.iotId, subDevice3.param, subDevice)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
