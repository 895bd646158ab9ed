package span

/** The raised, smaller "%" after a value (see ScaleSpan); by default half size, raised by a fifth. */
class PercentSpan(rise: Float = 0.2f, divisor: Int = 2) : ScaleSpan(1f / divisor, rise)
