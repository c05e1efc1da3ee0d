/*
 * Turns send settings into scheduled tasks: delay yields a DelayTask and dayTime a TimeTask. Both
 * may be set, and if neither is set the list is empty.
 */
package com.github.bratazo.AutoPostRatingsAnalyzePlugin.config

import com.github.bratazo.AutoPostRatingsAnalyzePlugin.database.RatingsChangesTable
import com.github.bratazo.AutoPostRatingsAnalyzePlugin.tasks.DelayTask
import com.github.bratazo.AutoPostRatingsAnalyzePlugin.tasks.Task
import com.github.bratazo.AutoPostRatingsAnalyzePlugin.tasks.TimeTask
import org.joda.time.DateTime
import java.util.concurrent.TimeUnit

/**
 * Sends to chatId the rating changes of the last period milliseconds, a line a change; a period
 * without changes sends nothing.
 */
data class RatingAnalyzeSendSettings(
    val chatId: Long,
    val delay: Long? = null,
    val dayTime: String? = null,
    val period: Long = TimeUnit.DAYS.toMillis(1)
) {
    fun buildTasks(
        ratingsChangesTable: RatingsChangesTable,
        sendMessage: (Long, String) -> Unit
    ): List<Task> {
        // Lazy, so the Runnable is built only when a task needs it, and both tasks share the one
        // instance.
        val sendRatings by lazy {
            Runnable {
                // The window start is taken at each run, so the window slides forward with time.
                val text = ratingsChangesTable.getStatictics(
                    fromDate = DateTime.now().minus(period)
                ).joinToString("\n") {
                    "${it.dateTime} post ${it.postId}: ${it.rating ?: "removed"}"
                }
                // When there are no changes the join gives an empty string, so nothing is sent.
                if (text.isNotEmpty()) {
                    sendMessage(chatId, text)
                }
            }
        }
        return listOfNotNull<Task>(
            delay?.let { DelayTask(it, sendRatings) },
            dayTime?.let { TimeTask(it, sendRatings) }
        )
    }
}
