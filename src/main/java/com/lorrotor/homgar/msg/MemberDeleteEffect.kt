package com.lorrotor.homgar.msg

import com.qmuiteam.qmui.arch.effect.Effect

/** The member with this UID left the home. */
class MemberDeleteEffect(val UID: String) : Effect()
