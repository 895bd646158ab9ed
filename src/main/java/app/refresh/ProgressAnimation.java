/*
 * An Animation that passes its interpolated time straight to
 * SwipeRefreshLayout.setAnimationProgress, so progress follows the interpolator from 0 to 1 over
 * the run.
 */
package app.refresh;

import android.view.animation.Animation;
import android.view.animation.Transformation;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public final class ProgressAnimation extends Animation {
    public final SwipeRefreshLayout refreshLayout;

    public ProgressAnimation(SwipeRefreshLayout refreshLayout) {
        super();
        this.refreshLayout = refreshLayout;
    }

    @Override
    public void applyTransformation(
            final float t,
            Transformation transformation) {
        refreshLayout.setAnimationProgress(t);
    }
}
