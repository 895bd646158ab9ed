package app.helpers

import com.lorrotor.homgar.bean.SubDevice

/** The sub device's shown name (user name, else display model, else model); "" without a device. */
fun SubDevice?.getDeviceName(): String = this?.displayName ?: ""
