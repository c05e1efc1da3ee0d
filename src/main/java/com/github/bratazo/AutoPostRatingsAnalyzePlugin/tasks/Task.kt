/*
 * Defines the single entry point that starts a task's scheduling.
 */
package com.github.bratazo.AutoPostRatingsAnalyzePlugin.tasks

interface Task {
    fun scheduleTaskExecution()
}
