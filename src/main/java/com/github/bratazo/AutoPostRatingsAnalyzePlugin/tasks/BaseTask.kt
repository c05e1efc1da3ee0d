/*
 * Turns one-shot task scheduling into an endless loop: subclasses run the work once and invoke the
 * callback, which restarts scheduling.
 */
package com.github.bratazo.AutoPostRatingsAnalyzePlugin.tasks

abstract class BaseTask : Task {
    protected abstract fun scheduleTaskExecution(onExecuted: (Task?) -> Unit)

    override fun scheduleTaskExecution() {
        // Reschedule the task each time it has been executed
        scheduleTaskExecution { t -> t?.scheduleTaskExecution() }
    }

    /**
     * Returns the caught throwable instead of rethrowing, or null when the runnable completed
     * normally.
     */
    protected fun executeSafety(runnable: Runnable) : Throwable? {
        return try {
            runnable.run()
            null
        } catch (e: Throwable) {
            e
        }
    }
}
