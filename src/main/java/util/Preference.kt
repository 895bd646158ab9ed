package util

/** A value kept in the app's preferences under a key (see PreferenceDelegate). */
typealias Preference<T> = app.text.PreferenceDelegate<T>
