package security

/** The password as it is sent to the server (see PasswordEncoder). */
object PasswordUtils {
    fun encode(password: String): String = PasswordEncoder.encode(password)
}
