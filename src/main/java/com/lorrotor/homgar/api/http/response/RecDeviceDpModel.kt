package com.lorrotor.homgar.api.http.response

/**
 * Only endpoint and identity are nullable; specs is always required.
 */
data class RecDeviceDpModel(
    val dpCode: Int,
    val dpFlags: Int,
    val dpId: Int,
    val dpPort: Int,
    val dpType: Int,
    val endpoint: Int?,
    val identity: String?,
    val require: Int,
    val specs: RecDeviceDpSpec
) {
    val type: Int get() = dpType; val code: Int get() = dpCode
    // The device report fields that SubDevice(recDeviceDpModel) reads, under the server's JSON names.
    var mid: String? = null
    var pid: Int = 0
    var deviceName: String? = null
    var addr: Int = -1
    var deviceModel: Int = 0
    var style: String? = null
    var field5: Int = 0
    var field6: Int = 0
    var field7: String = ""
    var field16: Int = 0
    var field17: Alerts = Alerts()
    var power: Int = 0
    var workState: WorkState = WorkState()

    /** The device's alerts: field1 when it has entries, else field2. */
    class Alerts(var field1: ArrayList<Alert> = arrayListOf(), var field2: ArrayList<Alert> = arrayListOf())

    class Alert(var alert: Int = 0, var text: String = "", var textPort: Int? = null)

    class WorkState(var rssi: Int? = null, var useState: Int = 0)
}
