package com.lorrotor.homgar.msg

import com.qmuiteam.qmui.arch.effect.Effect

/** The home's ownership moved to the member with this UID. */
class OwnerTransferEffect(val UID: String) : Effect()
