package span

/** A unit drawn at 1/divisor of the text size on the same baseline: UnitSizeSpan(2f) halves it. */
class UnitSizeSpan(divisor: Float) : ScaleSpan(1f / divisor)
