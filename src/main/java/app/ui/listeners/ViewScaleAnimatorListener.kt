/*
 * Scales a TipRadioButton uniformly on each animation frame, using the animator's Float value for
 * both axes.
 */
package app.ui.listeners

import android.animation.ValueAnimator
import android.view.View
import com.lorrotor.homgar.ui.widget.TipRadioButton

class ViewScaleAnimatorListener(
    view: TipRadioButton,
) : ValueAnimator.AnimatorUpdateListener {
    val view: View = view

    override fun onAnimationUpdate(animation: ValueAnimator) {
        view.scaleX = animation.animatedValue as Float
        view.scaleY = animation.animatedValue as Float
    }
}
