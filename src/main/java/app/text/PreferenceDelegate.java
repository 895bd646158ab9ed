/*
 * Reads and writes one SharedPreferences entry by key. On a read it picks the typed getter from
 * the runtime type of the default value, and on a write it picks the putter from the type of the
 * value given. Only Long, String, Integer, Boolean and Float are supported, and any other type
 * throws IllegalArgumentException. The static preferences field must be assigned before any read
 * or write, or an uninitialized-property exception is thrown. The two-argument getValue and
 * three-argument setValue are the forms Kotlin property delegation calls, and they pass through to
 * the one-argument versions.
 */
package app.text;

import android.content.SharedPreferences;

import kotlin.jvm.internal.Intrinsics;
import kotlin.reflect.KProperty;

public final class PreferenceDelegate<T> {
    /**
     * This field is shared by all instances and is not assigned anywhere in this class.
     */
    public static SharedPreferences preferences;
    public final String key;
    public final T defaultValue;

    public PreferenceDelegate(String name, T defaultValue) {
        Intrinsics.checkNotNullParameter(name, "name");
        this.key = name;
        this.defaultValue = defaultValue;
    }

    /**
     * The property argument is only checked for null; the key given to the constructor decides
     * which entry is read.
     */
    public final Object getValue(KProperty<?> property) {
        Intrinsics.checkNotNullParameter(property, "property");
        String key = this.key;
        T defaultValue = this.defaultValue;
        SharedPreferences sharedPreferences = preferences;
        if (sharedPreferences != null) {
            // A default of 0 is an Integer and reads through getInt. A null or Double default
            // matches no branch and throws.
            if (defaultValue instanceof Long) {
                return Long.valueOf(sharedPreferences.getLong(key, ((Number) defaultValue).longValue()));
            }
            if (defaultValue instanceof String) {
                return sharedPreferences.getString(key, (String) defaultValue);
            }
            if (defaultValue instanceof Integer) {
                return Integer.valueOf(sharedPreferences.getInt(key, ((Number) defaultValue).intValue()));
            }
            if (defaultValue instanceof Boolean) {
                return Boolean.valueOf(sharedPreferences.getBoolean(key, ((Boolean) defaultValue).booleanValue()));
            }
            if (defaultValue instanceof Float) {
                return Float.valueOf(sharedPreferences.getFloat(key, ((Number) defaultValue).floatValue()));
            }
            throw new IllegalArgumentException("This type can not be saved into Preferences");
        }
        Intrinsics.throwUninitializedPropertyAccessException("preferences");
        throw null;
    }

    public final void setValue(KProperty<?> property, Object value) {
        SharedPreferences.Editor updatedEditor;
        Intrinsics.checkNotNullParameter(property, "property");
        String key = this.key;
        SharedPreferences sharedPreferences = preferences;
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // The type is taken from the value being written, not from defaultValue. A later read
            // therefore uses the same getter only when both have the same type.
            if (value instanceof Long) {
                updatedEditor = editor.putLong(key, ((Number) value).longValue());
            } else if (value instanceof String) {
                updatedEditor = editor.putString(key, (String) value);
            } else if (value instanceof Integer) {
                updatedEditor = editor.putInt(key, ((Number) value).intValue());
            } else if (value instanceof Boolean) {
                updatedEditor = editor.putBoolean(key, ((Boolean) value).booleanValue());
            } else if (value instanceof Float) {
                updatedEditor = editor.putFloat(key, ((Number) value).floatValue());
            } else {
                throw new IllegalArgumentException("This type can not be saved into Preferences");
            }
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, without reporting a failure.
            updatedEditor.apply();
            return;
        }
        Intrinsics.throwUninitializedPropertyAccessException("preferences");
        throw null;
    }

    /** Kotlin's property delegation reads through this ({@code var x by PreferenceDelegate(key, default)}). */
    @SuppressWarnings("unchecked")
    public final T getValue(Object thisRef, KProperty<?> property) {
        // The cast holds when the stored type is the type of defaultValue, which is how getValue
        // picks the getter.
        return (T) getValue(property);
    }

    public final void setValue(Object thisRef, KProperty<?> property, T value) {
        setValue(property, value);
    }
}
