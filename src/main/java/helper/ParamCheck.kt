package helper

/** A temperature with its unit. */
object ParamCheck {

    @JvmStatic
    fun appendTemp(builder: StringBuilder, temperature: Any?, unit: String): String =
        builder.append(temperature).append(unit).toString()
}
