package com.lorrotor.homgar.msg

import com.lorrotor.homgar.bean.MainDevice
import com.qmuiteam.qmui.arch.effect.Effect

/** The main device chosen on the device list. */
class DeviceEffect(val device: MainDevice) : Effect()
