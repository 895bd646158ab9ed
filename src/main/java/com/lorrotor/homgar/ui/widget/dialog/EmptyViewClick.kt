/*
 * A no-op click handler, bound to the permission row once the permissions are granted.
 */
package com.lorrotor.homgar.ui.widget.dialog

import android.view.View

object EmptyViewClick : (View) -> Unit {
    override fun invoke(p1: View) {
    }
}
