/*
 * Drives either a view's uniform scale or a window's status bar colour from a ValueAnimator,
 * depending on the mode. Modes 0 and 1 both expect a View target with a Float value. Any other
 * mode expects a Window and an Int colour; otherwise the casts throw.
 */
package app.ui.listeners

import android.animation.ValueAnimator
import android.view.View
import android.view.Window

class SwitchingAnimatorListener(
    val target: Any,
    val mode: Int
) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animation: ValueAnimator) {
        when (mode) {
            0 -> {
                val t = target as View
                val value = animation.animatedValue as Float
                t.scaleX = value
                t.scaleY = value
            }
            1 -> {
                val t = target as View
                val value = animation.animatedValue as Float
                t.scaleX = value
                t.scaleY = value
            }
            else -> {
                val w = target as Window
                val color = animation.animatedValue as Int
                w.statusBarColor = color
            }
        }
    }
}
