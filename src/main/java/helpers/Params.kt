package helpers

/** text without its last sep-separated segment ("a|b|c" gives "a|b"); text itself when it has no sep. */
fun removeLastSegment(text: String, sep: Char): String =
    if (text.indexOf(sep) < 0) text else text.substringBeforeLast(sep)

/** The "|"-joined parameter list of head followed by the segment tail. */
fun mergeParams(head: String, tail: String): String = if (head.isEmpty()) tail else "$head|$tail"
