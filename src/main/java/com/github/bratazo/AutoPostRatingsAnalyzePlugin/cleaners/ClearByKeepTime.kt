/*
 * A Runnable that deletes, from both tables, rows older than now minus keepRecordsTime
 * milliseconds. With one day kept, a count row dated yesterday's midnight falls before the bound
 * and is deleted, while today's row stays.
 */
package com.github.bratazo.AutoPostRatingsAnalyzePlugin.cleaners

import com.github.bratazo.AutoPostRatingsAnalyzePlugin.database.CountOfRatedPostsTable
import com.github.bratazo.AutoPostRatingsAnalyzePlugin.database.RatingsChangesTable
import org.joda.time.DateTime

class ClearByKeepTime(
    private val keepRecordsTime: Long,
    private val ratingsChangesTable: RatingsChangesTable,
    private val countOfRatedPostsTable: CountOfRatedPostsTable
) : Runnable {
    override fun run() {
        val lessDate = DateTime.now().minus(keepRecordsTime)
        ratingsChangesTable.clearBefore(lessDate)
        countOfRatedPostsTable.clearBefore(lessDate)
    }
}
