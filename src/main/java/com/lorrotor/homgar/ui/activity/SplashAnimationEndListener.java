/*
 * Reacts to the end of the splash animation once: it records that the animation ended and, if the
 * startup check has already finished, calls onCheckPassed with hasHome or onCheckFailed. If the
 * check is still running when the animation ends, nothing further happens here.
 */
package com.lorrotor.homgar.ui.activity;

import animation.AnimationCallback;

import app.text.Logger;

public final class SplashAnimationEndListener extends AnimationCallback {

    public final SplashActivity activity;

    public SplashAnimationEndListener(SplashActivity splashActivity) {
        this.activity = splashActivity;
    }

    @Override // animation.AnimationCallback
    public final void onAnimationEnd() {
        SplashActivity splashActivity = this.activity;
        // A second end callback returns here, so routing cannot run twice from this listener.
        if (splashActivity.animationEnded) {
            return;
        }
        // Logged at error level under the activity's tag.
        Logger.logError(splashActivity.tag, "onAnimationEnd");
        // The flag is set before routing, so the guard above is already closed when onCheckPassed
        // or onCheckFailed runs.
        splashActivity.animationEnded = true;
        // Move on only once the startup check has also finished
        if (splashActivity.checkFinished) {
            if (splashActivity.checkPassed) {
                splashActivity.onCheckPassed(splashActivity.hasHome);
            } else {
                splashActivity.onCheckFailed();
            }
        }
    }
}
