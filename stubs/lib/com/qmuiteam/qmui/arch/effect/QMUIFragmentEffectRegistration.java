/*
 * Small working replacement for QMUI arch's QMUIFragmentEffectRegistration, written from the
 * app's calls: what registerEffect returns; it ends by itself when the owner is destroyed.
 */
package com.qmuiteam.qmui.arch.effect;

public interface QMUIFragmentEffectRegistration {
    void unregister();
}
