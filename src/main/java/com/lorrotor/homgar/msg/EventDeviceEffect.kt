package com.lorrotor.homgar.msg

import com.lorrotor.homgar.bean.DevicePanel
import com.qmuiteam.qmui.arch.effect.Effect

/** The device chosen on the event device list; null stands for all devices. */
class EventDeviceEffect(val device: DevicePanel?) : Effect()
