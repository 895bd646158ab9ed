package com.lorrotor.homgar.msg

import com.qmuiteam.qmui.arch.effect.Effect

/** The telephone area code of the country chosen on the country list. */
class AreaCodeEffect(val areaCode: String) : Effect()
