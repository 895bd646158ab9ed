package com.lorrotor.homgar;

/**
 * The build settings that an Android (Gradle) build generates as BuildConfig; this build has no
 * such step, so the one field the code reads stands here. AppFlavor names the product flavor,
 * HomGar (the flavor EditDialog names too).
 */
public final class BuildConfig {
    public static final String AppFlavor = "HomGar";
}
