package crypto

import security.PasswordEncoder

/** The password as it is sent to the server (see PasswordEncoder). */
object PasswordHasher {
    fun hash(password: String): String = PasswordEncoder.encode(password)
}
