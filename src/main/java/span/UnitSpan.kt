package span

/** The raised, smaller unit after a value (see ScaleSpan); by default half size, raised by a fifth. */
class UnitSpan(rise: Float, divisor: Int) : ScaleSpan(1f / divisor, rise) {
    constructor() : this(0.2f, 2)
}
