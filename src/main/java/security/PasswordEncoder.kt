package security

import java.security.MessageDigest

/**
 * The form in which a password leaves the app: the lowercase hex MD5 of its UTF-8 bytes. Every
 * screen that sends a password (log in, register, reset, change, delete account) uses it, so the
 * server always compares like with like.
 */
object PasswordEncoder {

    @JvmStatic
    fun encode(password: String): String =
        MessageDigest.getInstance("MD5").digest(password.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
}
