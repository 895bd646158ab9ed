/*
 * Turns a rain-delay choice into a date one, two or three days ahead and sends it to the plan
 * fragment's presenter as updated port parameters. The device's model code picks the branch. Pump
 * and DP controllers edit the main device's port data. Any other model looks up the sub device by
 * the plan's mid and addr, and its pcode and BLE status then pick the parameter builder. Each
 * branch reads the port group, sets rainDelayDate on the parsed parameter object, writes the
 * result into device.copy() and sends that copy's param along with the chosen duration; a null
 * parameter or missing sub device sends nothing.
 */
package com.lorrotor.homgar.smartPlus.ui.fragment

import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.bean.ControllerPortParam
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.bean.PlanBeanNew
import com.lorrotor.homgar.bean.PumpParam
import com.lorrotor.homgar.bean.T4Date
import com.lorrotor.homgar.constant.ProductModel
import com.lorrotor.homgar.ui.widget.dialog.RainDelaySelectDialog

/**
 * Because it implements (RainDelaySelectDialog.Duration) -> Unit, an instance can be passed
 * wherever such a callback is expected and is run with invoke(duration).
 */
class RainDelayDurationAction(
    private val device: MainDevice,
    private val plan: PlanBeanNew,
    private val fragment: SpPlanFragment
) : (RainDelaySelectDialog.Duration) -> Unit {

    override fun invoke(duration: RainDelaySelectDialog.Duration) {
        // The when has no else branch, so these three cases cover every Duration; for example
        // DURATION_48 gives getT4DateAfterDays(2).
        val date = when (duration) {
            RainDelaySelectDialog.Duration.DURATION_24 -> T4Date.getT4DateAfterDays(1)
            RainDelaySelectDialog.Duration.DURATION_48 -> T4Date.getT4DateAfterDays(2)
            RainDelaySelectDialog.Duration.DURATION_72 -> T4Date.getT4DateAfterDays(3)
        }
        when (device.modelCode) {
            ProductModel.PUMP_CONTROLLER.modelCode -> {
                val group = device.getPortParamByPort(plan.port)
                // If this returns null, param?.apply skips the block and no request is made.
                val param = PumpParam.getPumpPortParam(group, device.modelCode, plan.port)

                param?.apply {
                    // Inside apply this sets the field on param, which is then serialized back for
                    // the port by the next line.
                    rainDelayDate = date
                    val sets = param.getPumpParamByPort(plan.port, device.modelCode)
                    // The new port values go into the result of device.copy(), and only that
                    // object's param reaches the presenter.
                    val subDevice = device.copy()
                    subDevice.setPortParamByPort(sets, plan.port)
                    val presenter = fragment.getPresenter()
                    // With no current home set, an empty hid is passed on.
                    val hid = Business.mHome?.hid ?: ""
                    val mid = plan.mid
                    val iotId = plan.iotId
                    plan.addr
                    presenter.setMainDeviceParam(
                        hid,
                        mid,
                        iotId,
                        subDevice.param,
                        duration
                    )
                }
            }

            // Both DP model codes share this branch.
            ProductModel.DP_CONTROLLER.modelCode,
            ProductModel.DP_CONTROLLER_ALT.modelCode -> {
                val group = device.getPortParamByPort(plan.port)
                val param = ControllerPortParam.getDpParam(group, device.modelCode, plan.port)

                param?.apply {
                    rainDelayDate = date
                    val sets = param.getDpParamByPort(plan.port)
                    // The label picks this class's device property rather than any same-named
                    // member of the apply receiver.
                    val subDevice = this@RainDelayDurationAction.device.copy()
                    subDevice.setPortParamByPort(sets, plan.port)
                    fragment.getPresenter().setMainDeviceParam(
                        Business.mHome?.hid ?: "",
                        plan.mid,
                        plan.iotId,
                        subDevice.param,
                        duration
                    )
                }
            }

            else -> {
                // Null when no sub device matches mid and addr, and then nothing is sent.
                val subDevice = Business.getSubDevice(plan.mid, plan.addr)

                subDevice?.apply {
                    if (pcode == ProductModel.PUMP_SUB_DEVICE.pCode) {
                        val group = subDevice.getPortParamByPort(plan.port)
                        // The group is read at plan.port, but the pump parameter is built and
                        // serialized at port 1, then written back at plan.port.
                        val param = PumpParam.getPumpPortParam(group, subDevice.modelCode, 1)

                        param?.apply {
                            rainDelayDate = date
                            val sets = param.getPumpParamByPort(1, subDevice.modelCode)
                            // An empty serialized result sends no request.
                            if (sets.isNotEmpty()) {
                                val subDevice = subDevice.copy()
                                subDevice.setPortParam(sets, plan.port)
                                fragment.getPresenter().setSubDeviceParam(
                                    Business.mHome?.hid ?: "",
                                    plan.mid,
                                    plan.iotId,
                                    plan.addr,
                                    subDevice.param,
                                    duration
                                )
                            }
                        }
                    } else {
                        val group = subDevice.getPortParamByPort(plan.port)
                        // The BLE check picks both the parser here and the serializer below.
                        val param = if (Business.isBleDevice(subDevice.pcode, subDevice.modelCode)) {
                            ControllerPortParam.getBlePortParam(group, subDevice, plan.port)
                        } else {
                            ControllerPortParam.getPortParam(group)
                        }

                        param?.apply {
                            rainDelayDate = date
                            val bleArr = if (Business.isBleDevice(subDevice.pcode, subDevice.modelCode)) {
                                param.getBleParamByPort(plan.port)
                            } else {
                                paramByPort
                            }

                            // This local hides the outer subDevice in this block, so the next two
                            // lines act on the copy.
                            val subDevice = subDevice.copy()
                            subDevice.setPortParam(bleArr, plan.port)
                            fragment.getPresenter().setSubDeviceParam(
                                Business.mHome?.hid ?: "",
                                plan.mid,
                                plan.iotId,
                                plan.addr,
                                subDevice.param,
                                duration
                            )
                        }
                    }
                }
            }
        }
    }
}
