/*
 * Wires the plug-in together by building both tables on the one postsLikesTable. The init block
 * then gathers the tasks from the cleaning settings and from every send settings entry, and
 * schedules each one. Property initializers run before init, so every task receives tables that
 * already exist.
 */
package com.github.bratazo.AutoPostRatingsAnalyzePlugin

import com.github.bratazo.AutoPostRatingsAnalyzePlugin.config.RatingAnalyzeConfig
import com.github.bratazo.AutoPostRatingsAnalyzePlugin.database.CountOfRatedPostsTable
import com.github.bratazo.AutoPostRatingsAnalyzePlugin.database.RatingsChangesTable
import com.github.bratazo.AutoPostTelegramBot.plugins.rating.database.PostsLikesTable

/**
 * The host creates it once; it creates the tables and starts every cleaning and sending task.
 */
class RatingAnalyzePlugin(
    config: RatingAnalyzeConfig,
    postsLikesTable: PostsLikesTable,
    sendMessage: (Long, String) -> Unit
) {
    val ratingsChangesTable = RatingsChangesTable(postsLikesTable)
    val countOfRatedPostsTable = CountOfRatedPostsTable(postsLikesTable)

    init {
        val tasks = config.cleanSettings.buildTasks(ratingsChangesTable, countOfRatedPostsTable) +
            config.ratingsSending.flatMap { it.buildTasks(ratingsChangesTable, sendMessage) }
        tasks.forEach { it.scheduleTaskExecution() }
    }
}
