/*
 * handleKeyDown returns a Boolean so the screen can report whether a key event was consumed, and
 * every other callback here returns nothing.
 */
package app.device.mvp

import android.view.KeyEvent
import app.base.BaseView

/**
 * The callbacks of AddWiredMainDeviceFragment for its presenter.
 */
interface DeviceAddView : BaseView {
    fun onVisibilityChanged(isDefaultState: Boolean)

    fun checkDeviceAfterDelay(mid: String, enableMcu: String)

    fun showRenameDialog(mid: String, deviceName: String, productKey: String)

    fun handleKeyDown(keyCode: Int, event: KeyEvent?): Boolean

    fun onCancelAdd()
}
