/*
 * Zero-argument callback that fetches SplashActivity's initializer through the static
 * getInitializer accessor and starts it, returning Unit.
 */
package com.lorrotor.homgar.ui.activity;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Lambda;

public final class SplashInitAction extends Lambda implements Function0 {

    public final SplashActivity activity;

    public SplashInitAction(SplashActivity splashActivity) {
        // Arity 0 matches Function0's empty argument list.
        super(0);
        this.activity = splashActivity;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        SplashActivity.getInitializer(this.activity).start();
        return Unit.INSTANCE;
    }
}
