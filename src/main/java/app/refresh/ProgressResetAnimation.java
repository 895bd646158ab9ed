/*
 * An Animation that moves the layout's animation progress from the value in refreshLayout.x to 0.
 * Each frame it also passes the same interpolated time to refreshLayout.e.
 */
package app.refresh;

import android.view.animation.Animation;
import android.view.animation.Transformation;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public final class ProgressResetAnimation extends Animation {
    public final SwipeRefreshLayout refreshLayout;

    public ProgressResetAnimation(SwipeRefreshLayout refreshLayout) {
        super();
        this.refreshLayout = refreshLayout;
    }

    @Override
    public void applyTransformation(
            final float interpolatedTime,
            final Transformation t) {
        float targetValue = refreshLayout.x;
        // With x at 0.8 and time 0.25 this sets 0.8 - 0.2 = 0.6.
        refreshLayout.setAnimationProgress(targetValue + ((0 - targetValue) * interpolatedTime));
        refreshLayout.e(interpolatedTime);
    }
}
