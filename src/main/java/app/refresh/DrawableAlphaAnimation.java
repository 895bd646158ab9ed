/*
 * An Animation that fades the CircularProgressDrawable held by the SwipeRefreshLayout, moving its
 * alpha linearly from startAlpha to endAlpha over the run.
 */
package app.refresh;

import android.view.animation.Animation;
import android.view.animation.Transformation;

import androidx.swiperefreshlayout.widget.CircularProgressDrawable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public final class DrawableAlphaAnimation extends Animation {
    public final SwipeRefreshLayout refreshLayout;
    public final int startAlpha, endAlpha;

    public DrawableAlphaAnimation(
            SwipeRefreshLayout refreshLayout,
            int startAlpha,
            int endAlpha) {
        super();
        this.refreshLayout = refreshLayout;
        this.startAlpha = startAlpha;
        this.endAlpha = endAlpha;
    }

    @Override
    public void applyTransformation(
            final float interpolatedTime,
            final Transformation t) {
        CircularProgressDrawable progressDrawable = refreshLayout.B;
        int startingAlpha = startAlpha;
        int endingAlpha = endAlpha;
        int diff = endingAlpha - startingAlpha;
        // The int cast truncates toward zero: from 76 to 255 at time 0.5 gives 76 + 179 * 0.5 =
        // 165.5, set as 165.
        int offset = (int) (startingAlpha + (diff * interpolatedTime));
        progressDrawable.setAlpha(offset);
    }
}
