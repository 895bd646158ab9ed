package com.lorrotor.homgar.msg

import com.qmuiteam.qmui.arch.effect.Effect

/** Asks the main screen to show its home list. */
class ShowListEffect : Effect()
