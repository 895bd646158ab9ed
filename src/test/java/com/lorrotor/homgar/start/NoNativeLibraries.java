/*
 * The host's part under Robolectric: the JVM has no app native-library folder (the application's
 * nativeLibraryDir is null there), so SoLoader's start has nothing to set up and is skipped; and
 * React Native's JS engine and bridge are native code the JVM cannot run, so a React instance
 * never creates its context (the part that would run a screen's JS bundle): the screen keeps its
 * native side (activity, root view, package list, native modules).
 */
package com.lorrotor.homgar.start;

import android.content.Context;

import com.facebook.react.ReactInstanceManager;
import com.facebook.soloader.SoLoader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SoLoader.class)
public class NoNativeLibraries {
    @Implementation
    public static void init(Context context, boolean nativeExopackage) {
    }

    @Implements(ReactInstanceManager.class)
    public static class NoJsEngine {
        @Implementation
        protected void createReactContextInBackground() {
        }
    }
}
