/*
 * A no-op action, used as the default for BluetoothPermissionDialog's onGrantedClick.
 */
package com.lorrotor.homgar.ui.widget.dialog

object EmptyAction : Function0<Unit> {
    override fun invoke() {
    }
}
