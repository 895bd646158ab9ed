/*
 * Keyframe list whose kind, fixed at construction, chooses which of two animation types
 * getAnimatedValue builds over it.
 */
package app.animation.keyframe;

import animators.KeyframeAnimation;
import animators.PrimaryKeyframeAnimation;
import animators.SecondaryKeyframeAnimation;

import java.util.ArrayList;
import java.util.List;

public final class SwitchableKeyframeAnimatable extends BaseKeyframeAnimatable {
    public final int kind;

    public SwitchableKeyframeAnimatable(int kind, ArrayList list) {
        super(list, 0);
        this.kind = kind;
    }

    @Override
    public final KeyframeAnimation getAnimatedValue() {
        switch (this.kind) {
            case 0:
                return new PrimaryKeyframeAnimation((List) this.value);
            // Any kind other than 0, including negative or unknown values, gets the secondary
            // animation.
            default:
                return new SecondaryKeyframeAnimation((List) this.value);
        }
    }
}
