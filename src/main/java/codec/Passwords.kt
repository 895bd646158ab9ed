package codec

import security.PasswordEncoder

/** The password as it is sent to the server (see PasswordEncoder). */
fun encodePassword(password: String): String = PasswordEncoder.encode(password)
