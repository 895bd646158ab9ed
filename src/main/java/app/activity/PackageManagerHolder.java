/*
 * Lazily builds one PackageManagerWrapper and returns that same object on every later call; the
 * null check and the read both run under the lock on the static instance, so concurrent first
 * calls create only one wrapper.
 */
package app.activity;

import android.content.Context;

import com.google.android.gms.common.wrappers.PackageManagerWrapper;

public final class PackageManagerHolder {
    public static PackageManagerHolder instance = new PackageManagerHolder();
    public PackageManagerWrapper packageManagerWrapper = null;

    public static PackageManagerWrapper getPackageManagerWrapper(Context context) {
        PackageManagerWrapper packageManagerWrapper;
        synchronized (instance) {
            if (instance.packageManagerWrapper == null) {
                // Wraps the application context when one exists, otherwise the context that was
                // passed in.
                Context applicationContext = context.getApplicationContext();
                if (applicationContext != null) {
                    context = applicationContext;
                }
                instance.packageManagerWrapper = new PackageManagerWrapper(context);
            }
            packageManagerWrapper = instance.packageManagerWrapper;
        }
        return packageManagerWrapper;
    }
}
