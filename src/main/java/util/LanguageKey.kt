package util

/** The keys of the app's texts (StringKey), under the name these screens use. */
typealias LanguageKey = text.StringKey
