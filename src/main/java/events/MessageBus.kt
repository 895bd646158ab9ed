/*
 * Both getters return EventBus.getDefault(), so either name reaches the same subscribers.
 */
package events

import org.greenrobot.eventbus.EventBus

/** The app's EventBus. */
object MessageBus {

    @JvmStatic
    fun getDefault(): EventBus = EventBus.getDefault()

    @JvmStatic
    fun getInstance(): EventBus = EventBus.getDefault()
}
