package helpers

import android.content.Context

/** The app's version name ("1.2.3"), or "" when the package manager does not know it. */
fun formatVersion(context: Context): String =
    try {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
    } catch (e: Exception) {
        ""
    }
