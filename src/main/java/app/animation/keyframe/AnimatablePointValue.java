/*
 * Keyframe list of PointF values that builds a PointKeyframeAnimation over itself when an
 * animation is asked for.
 */
package app.animation.keyframe;

import android.graphics.PointF;

import animators.KeyframeAnimation;
import animators.PointKeyframeAnimation;

import java.util.ArrayList;
import java.util.List;

public final class AnimatablePointValue extends BaseKeyframeAnimatable {
    public AnimatablePointValue(ArrayList list) {
        super(list, 0);
    }

    @Override
    public final KeyframeAnimation<PointF, PointF> getAnimatedValue() {
        // Every call creates a new animation over the same stored keyframe list.
        return new PointKeyframeAnimation((List) this.value);
    }
}
