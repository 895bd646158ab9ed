/*
 * Small working replacement for QMUI arch's QMUIFragmentEffectHandler, written from the app's
 * calls: the handler type QMUIFragment.registerEffect takes.
 */
package com.qmuiteam.qmui.arch.effect;

public abstract class QMUIFragmentEffectHandler<T extends Effect> extends EffectHandler<T> {
}
