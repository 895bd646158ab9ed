package com.lorrotor.homgar.msg

import com.qmuiteam.qmui.arch.effect.Effect

/** The member with this UID got the right code rightCode. */
class RightChangeEffect(val UID: String, val rightCode: Int) : Effect()
