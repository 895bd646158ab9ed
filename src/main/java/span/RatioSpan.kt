package span

/** A unit mark drawn at 1/divisor of the text size, raised by rise times the size (see ScaleSpan). */
class RatioSpan(rise: Float, divisor: Int) : ScaleSpan(1f / divisor, rise)
