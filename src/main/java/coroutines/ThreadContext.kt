/*
 * Applies and later undoes thread-local state for coroutine context elements: updateThreadContext
 * calls updateThreadContext on every ThreadContextElement in a context and returns what
 * restoreThreadContext needs to undo it. The private fold helpers count, find or record those
 * elements, and the returned state's shape depends on how many there are.
 */
package coroutines

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ThreadContextElement
import kotlinx.coroutines.internal.Symbol
@JvmField
internal val NO_THREAD_ELEMENTS = Symbol("NO_THREAD_ELEMENTS", 6)

@JvmField
internal val countAll: (Any?, CoroutineContext.Element) -> Any? =
    CountAll

@JvmField
internal val findOne: (ThreadContextElement<*>?, CoroutineContext.Element) -> ThreadContextElement<*>? =
    FindOne

@JvmField
internal val updateState: (ThreadState, CoroutineContext.Element) -> ThreadState =
    UpdateState

internal fun restoreThreadContext(
    context: CoroutineContext,
    oldState: Any?
) {
    if (oldState === NO_THREAD_ELEMENTS) return
    // restore threads
    if (oldState is ThreadState) {
        val indices = oldState.elements.indices
        // Elements are handled last to first, the reverse of the order updateState recorded them,
        // each getting the value saved at its index.
        for (i in indices.reversed()) {
            oldState.elements[i]!!.o(oldState.values[i])
        }
    } else {
        // With exactly one thread element, oldState is the value it returned, so that element is
        // found again as the first thread element in fold order.
        val element = context.fold(null, findOne) as ThreadContextElement<Any?>
        element.o(oldState)
    }
}

internal fun updateThreadContext(
    context: CoroutineContext,
    oldState: Any?
): Any? {
    var oldState = oldState
    // A caller may pass an earlier count result to skip this fold. The count is 0 for no thread
    // elements, the element itself for exactly one, and an Int for two or more.
    if (oldState == null) oldState = context.fold(0, countAll)!!
    if (oldState === 0) return NO_THREAD_ELEMENTS
    if (oldState is Int) {
        return context.fold(
            ThreadState(
                context,
                oldState as Int
            ), updateState
        )
    }
    return (oldState as ThreadContextElement<Any?>).updateThreadContext(context)
}

private object CountAll : (Any?, CoroutineContext.Element) -> Any? {
    override operator fun invoke(count: Any?, element: CoroutineContext.Element): Any? {
        if (element is ThreadContextElement<*>) {
            // we consider only thread context elements
            val nThread: Int = count as? Int ?: 1
            // Example: no elements keeps 0; the first turns 0 into that element; the second sees a
            // non-Int, treats it as 1 and returns 2; a third returns 3.
            return if (nThread == 0) element else nThread + 1
        }
        return count
    }
}

private object FindOne : (ThreadContextElement<*>?, CoroutineContext.Element) -> ThreadContextElement<*>? {
    override operator fun invoke(
        found: ThreadContextElement<*>?,
        element: CoroutineContext.Element
    ): ThreadContextElement<*>? {
        if (found == null && element is ThreadContextElement<*>) return element
        return found
    }
}

private object UpdateState : (ThreadState, CoroutineContext.Element) -> ThreadState {
    override operator fun invoke(
        state: ThreadState,
        element: CoroutineContext.Element
    ): ThreadState {
        if (element is ThreadContextElement<*>) {
            val oldValue = element.updateThreadContext(state.context)
            state.elements[state.index] = element as ThreadContextElement<Any?>
            // index advances once per recorded element, so the count given to ThreadState matches
            // the number of slots filled.
            state.values[state.index++] = oldValue
        }
        return state
    }
}
