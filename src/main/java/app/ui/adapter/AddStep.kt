package app.ui.adapter

import androidx.annotation.IntDef

/**
 * The step a device row of AddAutoMainDeviceAdapter shows, in the order the automatic add runs
 * them: the callers pass 2 when a device is queued for connecting, 4 and 5 as the add goes on and
 * 7 when it fails.
 */
@IntDef(AddStep.SCAN, AddStep.CONNECT, AddStep.DISCOVER_GATT, AddStep.READ_DEVICE_INFO, AddStep.SEND_DATA, AddStep.SUCCESS, AddStep.FAIL)
@Retention(AnnotationRetention.SOURCE)
annotation class AddStep {
    companion object {
        const val SCAN = 1
        const val CONNECT = 2
        const val DISCOVER_GATT = 3
        const val READ_DEVICE_INFO = 4
        const val SEND_DATA = 5
        const val SUCCESS = 6
        const val FAIL = 7
    }
}

/** The step's constant name, for logs. */
val Int.addStepName: String
    get() = when (this) {
        AddStep.SCAN -> "SCAN"
        AddStep.CONNECT -> "CONNECT"
        AddStep.DISCOVER_GATT -> "DISCOVER_GATT"
        AddStep.READ_DEVICE_INFO -> "READ_DEVICE_INFO"
        AddStep.SEND_DATA -> "SEND_DATA"
        AddStep.SUCCESS -> "SUCCESS"
        AddStep.FAIL -> "FAIL"
        else -> toString()
    }
