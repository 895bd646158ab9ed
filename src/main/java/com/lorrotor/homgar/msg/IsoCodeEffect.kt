package com.lorrotor.homgar.msg

import com.qmuiteam.qmui.arch.effect.Effect

/** The two-letter code of the country chosen on the country list. */
class IsoCodeEffect(val isoCode: String) : Effect()
