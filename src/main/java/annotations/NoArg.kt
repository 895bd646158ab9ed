package annotations

/**
 * Marks the MQTT message classes that Gson builds from JSON. With the Kotlin no-arg compiler plugin
 * set to this annotation they get a constructor without parameters; without it Gson still builds
 * them (through its unsafe allocator), leaving the constructor's defaults unset.
 */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.BINARY)
annotation class NoArg
