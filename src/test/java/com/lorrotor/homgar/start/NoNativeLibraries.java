/*
 * The host's part under Robolectric: the JVM has no app native-library folder (the application's
 * nativeLibraryDir is null there), so SoLoader's start has nothing to set up and is skipped.
 */
package com.lorrotor.homgar.start;

import android.content.Context;

import com.facebook.soloader.SoLoader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SoLoader.class)
public class NoNativeLibraries {
    @Implementation
    public static void init(Context context, boolean nativeExopackage) {
    }
}
