package app.task

import java.util.concurrent.Executor

/**
 * An owner that runs its work on its own executor (CallbackDispatcher kind 0 hands it a SwitchTask).
 */
interface TaskHolder {
    val executor: Executor
}
