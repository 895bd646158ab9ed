/*
 * Keyframe list of Scale values that builds a ScaleKeyframeAnimation over itself when an animation
 * is asked for.
 */
package app.animation.keyframe;

import animators.KeyframeAnimation;
import animators.ScaleKeyframeAnimation;
import frames.Scale;

import java.util.ArrayList;
import java.util.List;

public final class AnimatableTextValue extends BaseKeyframeAnimatable {
    public AnimatableTextValue(ArrayList list) {
        super(list, 0);
    }

    @Override
    public final KeyframeAnimation<Scale, Scale> getAnimatedValue() {
        // Each call returns a new animation over the same stored list.
        return new ScaleKeyframeAnimation((List) this.value);
    }
}
