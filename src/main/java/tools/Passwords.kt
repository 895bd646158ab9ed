package tools

import security.PasswordEncoder

/** The password as it is sent to the server (see PasswordEncoder). */
fun encryptPassword(password: String): String = PasswordEncoder.encode(password)
