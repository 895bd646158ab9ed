package com.lorrotor.homgar.msg

import com.qmuiteam.qmui.arch.effect.Effect
import events.EventCatalog

/** The event type chosen on the event type list; null stands for all types. */
class EventTypeEffect(val event: EventCatalog.Event?) : Effect()
