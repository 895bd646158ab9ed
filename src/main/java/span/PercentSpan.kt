package span

/** The raised, smaller "%" after a value (see ScaleSpan). */
class PercentSpan(rise: Float, divisor: Int) : ScaleSpan(1f / divisor, rise)
