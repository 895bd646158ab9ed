/*
 * Small working replacement for QMUI arch's EffectHandler, written from the app's calls: says
 * whether it takes an effect of its type and handles it.
 */
package com.qmuiteam.qmui.arch.effect;

import java.util.List;

public abstract class EffectHandler<T extends Effect> {

    public abstract boolean shouldHandleEffect(T effect);

    public abstract void handleEffect(T effect);

    /** Effects queued while the owner was stopped, in the order they were sent. */
    public void handleEffect(List<T> effects) {
        for (T effect : effects) {
            handleEffect(effect);
        }
    }
}
