/*
 * Holds the schedule for cleaning old rating records and turns it into tasks: an interval task, a
 * daily-time task, both or neither, all sharing one ClearByKeepTime cleaner.
 */
package com.github.bratazo.AutoPostRatingsAnalyzePlugin.config

import com.github.bratazo.AutoPostRatingsAnalyzePlugin.cleaners.ClearByKeepTime
import com.github.bratazo.AutoPostRatingsAnalyzePlugin.database.CountOfRatedPostsTable
import com.github.bratazo.AutoPostRatingsAnalyzePlugin.database.RatingsChangesTable
import com.github.bratazo.AutoPostRatingsAnalyzePlugin.tasks.DelayTask
import com.github.bratazo.AutoPostRatingsAnalyzePlugin.tasks.Task
import com.github.bratazo.AutoPostRatingsAnalyzePlugin.tasks.TimeTask
import java.util.concurrent.TimeUnit

data class RatingAnalyzeCleanDBSettings(
    val delay: Long? = null,
    val dayTime: String? = null,
    val keepRecordsTime: Long = TimeUnit.DAYS.toMillis(30)
) {
    fun buildTasks(
        ratingsChangesTable: RatingsChangesTable,
        countOfRatedPostsTable: CountOfRatedPostsTable
    ): List<Task> {
        // Lazy, so the cleaner is built only when a schedule is set, and both tasks get the same
        // instance.
        val clearByKeepTime by lazy {
            ClearByKeepTime(keepRecordsTime, ratingsChangesTable, countOfRatedPostsTable)
        }
        // Unset schedules are dropped, so with both null the list is empty.
        return listOfNotNull<Task>(
            delay?.let { DelayTask(it, clearByKeepTime) },
            dayTime?.let { TimeTask(it, clearByKeepTime) }
        )
    }
}
