/*
 * A no-op click handler, bound to the turn-on hint while the permissions are missing.
 */
package com.lorrotor.homgar.ui.widget.dialog

import android.view.View

object EmptyViewClickHint : (View) -> Unit {
    override fun invoke(p1: View) {
    }
}
