/*
 * An Animation that drives SwipeRefreshLayout.setAnimationProgress from 1 down to 0, the reverse
 * of a forward run.
 */
package app.refresh;

import android.view.animation.Animation;
import android.view.animation.Transformation;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public final class ReverseProgressAnimation extends Animation {
    public final SwipeRefreshLayout refreshLayout;

    public ReverseProgressAnimation(SwipeRefreshLayout refreshLayout) {
        super();
        this.refreshLayout = refreshLayout;
    }

    @Override
    public void applyTransformation(
            final float interpolatedTime,
            final Transformation t) {
        // At interpolated time 0.3 the progress becomes 0.7.
        refreshLayout.setAnimationProgress(1 - interpolatedTime);
    }
}
