/*
 * Groups two position animatables, a rotation and an opacity for one transform; it only stores
 * them.
 */
package app.animation.keyframe;

public final class AnimatableTransform {
    public final SwitchableKeyframeAnimatable position;
    public final SwitchableKeyframeAnimatable splitPosition;
    public final AnimatableFloatValue opacity;
    public final AnimatableFloatValue rotation;

    /**
     * The third argument becomes rotation and the fourth becomes opacity, the reverse of the order
     * the fields are declared in.
     */
    public AnimatableTransform(SwitchableKeyframeAnimatable switchableKeyframeAnimatable, SwitchableKeyframeAnimatable switchableKeyframeAnimatable2, AnimatableFloatValue animatableFloatValue, AnimatableFloatValue animatableFloatValue2) {
        this.position = switchableKeyframeAnimatable;
        this.splitPosition = switchableKeyframeAnimatable2;
        this.rotation = animatableFloatValue;
        this.opacity = animatableFloatValue2;
    }
}
