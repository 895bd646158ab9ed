package events

import org.greenrobot.eventbus.EventBus

/** Posts the app's messages on the EventBus. */
class EventDispatcher private constructor() {

    fun dispatch(msg: Any) = EventBus.getDefault().post(msg)

    companion object {
        private val instance = EventDispatcher()

        @JvmStatic
        fun getInstance(): EventDispatcher = instance
    }
}
