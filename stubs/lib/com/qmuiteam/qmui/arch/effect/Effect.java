/*
 * Small working replacement for QMUI arch's Effect, written from the app's calls: the base of the
 * messages a fragment sends to the handlers other fragments registered (notifyEffect/registerEffect).
 */
package com.qmuiteam.qmui.arch.effect;

public abstract class Effect {
}
