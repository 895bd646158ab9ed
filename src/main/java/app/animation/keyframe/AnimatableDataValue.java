/*
 * Wraps a list of keyframes and builds a DataKeyframeAnimation over it when an animation is asked
 * for.
 */
package app.animation.keyframe;

import animators.DataKeyframeAnimation;
import animators.KeyframeAnimation;

import java.util.ArrayList;
import java.util.List;

public final class AnimatableDataValue extends BaseKeyframeAnimatable {
    public AnimatableDataValue(ArrayList list) {
        super(list, 0);
    }

    @Override
    public final KeyframeAnimation getAnimatedValue() {
        // Each call makes a new animation object over the same stored list.
        return new DataKeyframeAnimation((List) this.value);
    }
}
