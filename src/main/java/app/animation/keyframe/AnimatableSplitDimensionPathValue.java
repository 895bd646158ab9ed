/*
 * Animates a point from two separate float animatables, one per axis, so there is no keyframe list
 * of its own.
 */
package app.animation.keyframe;

import android.graphics.PointF;

import animators.FloatKeyframeAnimation;
import animators.KeyframeAnimation;
import animators.SplitDimensionPathKeyframeAnimation;
import frames.Keyframe;

import java.util.List;

public final class AnimatableSplitDimensionPathValue implements KeyframeAnimatable<PointF, PointF> {
    public final AnimatableFloatValue xValue;
    public final AnimatableFloatValue yValue;

    public AnimatableSplitDimensionPathValue(AnimatableFloatValue animatableFloatValue, AnimatableFloatValue animatableFloatValue2) {
        this.xValue = animatableFloatValue;
        this.yValue = animatableFloatValue2;
    }

    @Override
    public final KeyframeAnimation<PointF, PointF> getAnimatedValue() {
        KeyframeAnimation<Float, Float> animatedValue = this.xValue.getAnimatedValue();
        KeyframeAnimation<Float, Float> animatedValue2 = this.yValue.getAnimatedValue();
        // The casts hold because AnimatableFloatValue always returns a new FloatKeyframeAnimation.
        return new SplitDimensionPathKeyframeAnimation((FloatKeyframeAnimation) animatedValue, (FloatKeyframeAnimation) animatedValue2);
    }

    @Override
    public final List<Keyframe<PointF>> getKeyframes() {
        throw new UnsupportedOperationException("Cannot call getKeyframes on AnimatableSplitDimensionPathValue.");
    }

    @Override
    public final boolean isStatic() {
        // The point counts as static only when both axes are static; if either axis moves, the
        // whole point is animated.
        return this.xValue.isStatic() && this.yValue.isStatic();
    }
}
