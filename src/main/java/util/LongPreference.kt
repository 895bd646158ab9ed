package util

/**
 * A value kept in the app's shared preferences under a key, used with `by` (PreferenceDelegate
 * under the name these screens use).
 */
typealias LongPreference<T> = app.text.PreferenceDelegate<T>
