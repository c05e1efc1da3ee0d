/*
 * Runs a runnable in a coroutine after a fixed pause, logs any failure, then passes itself back so
 * the base class schedules it again.
 */
package com.github.bratazo.AutoPostRatingsAnalyzePlugin.tasks

import java.util.logging.Level
import java.util.logging.Logger

import kotlinx.coroutines.experimental.delay
import kotlinx.coroutines.experimental.launch

class DelayTask(private val delay: Long, private val runnable: Runnable): BaseTask() {
    override fun scheduleTaskExecution(onExecuted: (Task?) -> Unit) {
        launch {
            // The pause counts from the end of the previous run, so runs drift by their own
            // duration.
            delay(delay)
            val e = executeSafety(runnable)
            if (e != null) {
                Logger.getGlobal().logp(Level.SEVERE, this@DelayTask.javaClass.simpleName, "Execution", "failed", e)
            }
            // Reached even after a failure, so one error never stops the loop.
            onExecuted(this@DelayTask)
        }
    }
}
