package com.lorrotor.homgar.msg

import com.qmuiteam.qmui.arch.effect.Effect

/** Shows (true) or hides (false) the event filter bar. */
class ShowEventFilter(val show: Boolean) : Effect()
