/*
 * Runs a runnable once a day at a fixed hour and minute. The target time and the current time are
 * both reduced to hour and minute with the same pattern, so they share one date. The coroutine
 * waits until the next occurrence, runs the work, logs failures, and passes itself back so the
 * next day's run gets scheduled.
 */
package com.github.bratazo.AutoPostRatingsAnalyzePlugin.tasks

import java.util.logging.Level
import java.util.logging.Logger

import kotlinx.coroutines.experimental.delay
import kotlinx.coroutines.experimental.launch

import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat

private val timeFormat = DateTimeFormat.forPattern("HH:mm")

class TimeTask(private val callDateTime: DateTime, private val runnable: Runnable) : BaseTask() {
    constructor(time: String, runnable: Runnable) : this(timeFormat.parseDateTime(time), runnable)

    override fun scheduleTaskExecution(onExecuted: (Task?) -> Unit) {
        launch {
            val now = DateTime.now()
            // Keep only hours and minutes so that it is comparable with callDateTime
            val parsedNow = timeFormat.parseDateTime(timeFormat.print(now))

            // Equal counts as passed, so a run that finishes within its target minute schedules
            // tomorrow instead of firing again. Example: at 14:30 with a 09:00 target, the wait is
            // 18.5 hours.
            val time = if (!parsedNow.isBefore(callDateTime)) {
                callDateTime.plusDays(1)
            } else {
                callDateTime
            }

            val delayBeforeCall = time.millis - parsedNow.millis
            delay(
                    delayBeforeCall
            )
            val e = executeSafety(runnable)
            if (e != null) {
                Logger.getGlobal().logp(Level.SEVERE, this@TimeTask.javaClass.simpleName, "Execution", "failed", e)
            }
            onExecuted(this@TimeTask)
        }
    }
}
