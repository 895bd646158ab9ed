/*
 * Turns the rain-delay choice from RainDelaySelectDialog into a parameter update for the port of a
 * watering plan. invoke converts the chosen duration into an end date. It then picks a path by the
 * main device's model code, or else by the sub-device's product code. Each path parses the port's
 * current parameter, sets its rain delay date, serializes it and writes it into a copy of the
 * device, whose whole param goes to the PlanFragment's presenter.
 */
package com.lorrotor.homgar.ui.fragment.device

import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.bean.ControllerPortParam
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.bean.PlanBeanNew
import com.lorrotor.homgar.bean.PumpParam
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.bean.T4Date
import com.lorrotor.homgar.constant.ProductModel
import com.lorrotor.homgar.ui.widget.dialog.RainDelaySelectDialog

/**
 * Implements the function type so the dialog can call it with the picked Duration; device, plan
 * and planFragment are fixed at construction.
 */
class RainDelayCallback(
    val device: MainDevice,
    val plan: PlanBeanNew,
    val planFragment: PlanFragment
) : (RainDelaySelectDialog.Duration) -> Unit {

    override fun invoke(duration: RainDelaySelectDialog.Duration) {
        // Ordinal n becomes a date n+1 days ahead, so ordinal 0 gives tomorrow and ordinal 2 three
        // days ahead; any other ordinal throws rather than falling back.
        val rainDelayDate = when (duration.ordinal) {
            0 -> T4Date.getT4DateAfterDays(1)
            1 -> T4Date.getT4DateAfterDays(2)
            2 -> T4Date.getT4DateAfterDays(3)
            else -> throw NoWhenBranchMatchedException()
        }

        when (device.modelCode) {
            ProductModel.PUMP_HUB.modelCode -> {
                // Nothing is sent when the port's parameter cannot be parsed into a pump parameter
                // (null).
                val portParam = device.getPortParamByPort(plan.port)
                val pumpPortParam = PumpParam.getPumpPortParam(portParam, device.modelCode, plan.port)
                if (pumpPortParam != null) {
                    pumpPortParam.rainDelayDate = rainDelayDate
                    val param = pumpPortParam.getPumpParamByPort(plan.port, device.modelCode)
                    // Changes go into device.copy() instead of device, and only the copy's param
                    // reaches the presenter.
                    val newDevice = device.copy()
                    newDevice.setPortParamByPort(param, plan.port)
                    
                    // This call also carries the home hid, the plan's iotId and the duration,
                    // unlike the setDeviceParam call used for DP controllers.
                    planFragment.presenter.setMainDeviceParam(
                        Business.mHome?.hid ?: "",
                        plan.mid,
                        plan.iotId,
                        newDevice.param,
                        duration
                    )
                }
            }
            // Both DP controller models share this path and differ only by the model code given to
            // getDpParam.
            ProductModel.DP_CONTROLLER.modelCode, ProductModel.DP_CONTROLLER_2.modelCode -> {
                val portParam = device.getPortParamByPort(plan.port)
                val newPortParam = ControllerPortParam.getDpParam(portParam, device.modelCode, plan.port)
                if (newPortParam != null) {
                    newPortParam.rainDelayDate = rainDelayDate
                    val param = newPortParam.getDpParamByPort(plan.port)
                    val newDevice = device.copy()
                    newDevice.setPortParamByPort(param, plan.port)
                    
                    planFragment.presenter.setDeviceParam(plan.mid, newDevice.param)
                }
            }
            else -> {
                // Any other model is handled as a sub-device found by the plan's mid and addr; if
                // none is found, nothing happens.
                val subDevice = Business.getSubDevice(plan.mid, plan.addr)
                if (subDevice != null) {
                    if (subDevice.pcode == ProductModel.SUB_PUMP.pCode) {
                        val portParam = subDevice.getPortParamByPort(plan.port)
                        // For a sub pump the parameter is parsed and rebuilt with port 1, while
                        // the result is stored back under plan.port; an empty rebuilt parameter is
                        // not sent.
                        val pumpPortParam = PumpParam.getPumpPortParam(portParam, subDevice.modelCode, 1)
                        if (pumpPortParam != null) {
                            pumpPortParam.rainDelayDate = rainDelayDate
                            val newParam = pumpPortParam.getPumpParamByPort(1, subDevice.modelCode)
                            if (newParam.isNotEmpty()) {
                                val newDevice = subDevice.copy()
                                newDevice.setPortParam(newParam, plan.port)
                                
                                planFragment.presenter.setSubDeviceParam(
                                    Business.mHome?.hid ?: "",
                                    plan.mid,
                                    plan.iotId,
                                    plan.addr,
                                    newDevice.param,
                                    duration
                                )
                            }
                        }
                    } else {
                        // isBle is reused below so the same format parses and serializes the
                        // parameter.
                        val isBle = Business.isBleDevice(subDevice.pcode, subDevice.modelCode)
                        val portParam = subDevice.getPortParamByPort(plan.port)
                        val bleOrPortParam = if (isBle) {
                            ControllerPortParam.getBlePortParam(portParam, subDevice, plan.port)
                        } else {
                            ControllerPortParam.getPortParam(portParam)
                        }
                        
                        if (bleOrPortParam != null) {
                            bleOrPortParam.rainDelayDate = rainDelayDate
                            val param = if (isBle) {
                                bleOrPortParam.getBleParamByPort(plan.port)
                            } else {
                                bleOrPortParam.paramByPort
                            }
                            
                            val newDevice = subDevice.copy()
                            newDevice.setPortParam(param, plan.port)
                            
                            planFragment.presenter.setSubDeviceParam(
                                Business.mHome?.hid ?: "",
                                plan.mid,
                                plan.iotId,
                                plan.addr,
                                newDevice.param,
                                duration
                            )
                        }
                    }
                }
            }
        }
    }
}
