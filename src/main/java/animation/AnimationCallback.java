package animation;

/**
 * Told when an animation ends.
 */
public abstract class AnimationCallback {
    public abstract void onAnimationEnd();
}
