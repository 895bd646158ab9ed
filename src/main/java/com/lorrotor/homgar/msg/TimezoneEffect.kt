package com.lorrotor.homgar.msg

import com.lorrotor.homgar.bean.Timezone
import com.qmuiteam.qmui.arch.effect.Effect

/** The time zone chosen on the time zone list. */
class TimezoneEffect(val timezone: Timezone) : Effect()
