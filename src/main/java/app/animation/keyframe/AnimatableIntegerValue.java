/*
 * Keyframe list of integer values that builds an IntegerKeyframeAnimation over itself when asked.
 */
package app.animation.keyframe;

import animators.IntegerKeyframeAnimation;
import animators.KeyframeAnimation;
import frames.Keyframe;

import java.util.List;

public final class AnimatableIntegerValue extends BaseKeyframeAnimatable {
    /**
     * Unlike its siblings, this constructor takes a typed List of Keyframe rather than a raw
     * ArrayList.
     */
    public AnimatableIntegerValue(List<Keyframe<Integer>> list) {
        super(list, 0);
    }

    @Override
    public final KeyframeAnimation<Integer, Integer> getAnimatedValue() {
        return new IntegerKeyframeAnimation((List) this.value);
    }
}
