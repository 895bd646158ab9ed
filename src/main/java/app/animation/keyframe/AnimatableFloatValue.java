/*
 * Keyframe list of float values that builds a FloatKeyframeAnimation over itself when asked.
 */
package app.animation.keyframe;

import animators.FloatKeyframeAnimation;
import animators.KeyframeAnimation;

import java.util.ArrayList;
import java.util.List;

public final class AnimatableFloatValue extends BaseKeyframeAnimatable {
    public AnimatableFloatValue(ArrayList list) {
        super(list, 0);
    }

    @Override
    public final KeyframeAnimation<Float, Float> getAnimatedValue() {
        // A new animation is made on every call; the keyframe list it reads is the one stored as
        // value.
        return new FloatKeyframeAnimation((List) this.value);
    }
}
