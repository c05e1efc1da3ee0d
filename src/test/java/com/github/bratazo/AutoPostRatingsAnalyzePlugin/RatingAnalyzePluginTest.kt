/*
 * Tests the plug-in through one shared instance, with votes and removals sent through PostsTable
 * and postsLikesTable. Recording runs in subscriptions and scheduled tasks, so results are polled
 * with waitFor. Cleaning and sending both repeat every 100 ms, keeping one day of records and
 * sending to chat 7. Before each test both tables and the captured messages are emptied, but the
 * tasks keep running.
 */
package com.github.bratazo.AutoPostRatingsAnalyzePlugin

import com.github.bratazo.AutoPostRatingsAnalyzePlugin.config.RatingAnalyzeCleanDBSettings
import com.github.bratazo.AutoPostRatingsAnalyzePlugin.config.RatingAnalyzeConfig
import com.github.bratazo.AutoPostRatingsAnalyzePlugin.config.RatingAnalyzeSendSettings
import com.github.bratazo.AutoPostRatingsAnalyzePlugin.tasks.DelayTask
import com.github.bratazo.AutoPostRatingsAnalyzePlugin.tasks.TimeTask
import com.github.bratazo.AutoPostTelegramBot.base.database.tables.PostsTable
import com.github.bratazo.AutoPostTelegramBot.plugins.rating.database.PostsLikesTable
import org.jetbrains.exposed.sql.Database
import org.jetbrains.exposed.sql.deleteAll
import org.jetbrains.exposed.sql.insert
import org.jetbrains.exposed.sql.select
import org.jetbrains.exposed.sql.selectAll
import org.jetbrains.exposed.sql.transactions.transaction
import org.joda.time.DateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import java.util.Collections
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.logging.ConsoleHandler
import java.util.logging.LogRecord
import java.util.logging.Logger

/**
 * Filled by the send callback and read and cleared by the tests, so access is synchronized.
 */
private val messages = Collections.synchronizedList(mutableListOf<String>())
private val postsLikesTable = PostsLikesTable()
// One plugin for the whole run, as the host starts it once: PostsTable is a single object.
private val plugin by lazy {
    // Connecting first lets the tables create their schema while the plugin is being built.
    Database.connect("jdbc:h2:mem:test;DB_CLOSE_DELAY=-1", "org.h2.Driver")
    RatingAnalyzePlugin(
        RatingAnalyzeConfig(
            RatingAnalyzeCleanDBSettings(delay = 100L, keepRecordsTime = TimeUnit.DAYS.toMillis(1)),
            listOf(RatingAnalyzeSendSettings(7L, delay = 100L))
        ),
        postsLikesTable
    ) { chatId, text -> messages += "$chatId: $text" }
}

class RatingAnalyzePluginTest {
    /**
     * The first read of plugin runs its lazy setup, and later test instances reuse it.
     */
    private val ratings = plugin.ratingsChangesTable
    private val counts = plugin.countOfRatedPostsTable

    @Before
    fun clear() {
        transaction {
            ratings.deleteAll()
            counts.deleteAll()
        }
        messages.clear()
    }

    /**
     * Polls every 20 ms and fails once 5000 ms pass without the condition holding.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000L
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(20L)
        }
    }

    /**
     * Returns a list, so an empty result means no row for today and listOf(n) means exactly one
     * row holding n.
     */
    private fun todayCount() = transaction {
        counts.select { counts.day eq DateTime.now().withTimeAtStartOfDay() }.map { it[counts.count] }
    }

    /**
     * Writes straight into the table and skips the channels, so times and null ratings can be
     * chosen.
     */
    private fun insertRating(postId: Int, dateTime: DateTime, rating: Int?) {
        transaction {
            ratings.insert {
                it[ratings.postId] = postId
                it[ratings.ratingDateTime] = dateTime
                it[ratings.rating] = rating
            }
        }
    }

    @Test
    fun recordsRatingChangesAndRemovals() {
        val (liked, disliked, removed) = List(3) { PostsTable.addPost() }
        postsLikesTable.vote(liked, 1L, true)
        postsLikesTable.vote(disliked, 1L, false)
        PostsTable.removePost(removed)
        waitFor { ratings.getStatictics().size == 3 }
        assertEquals(
            setOf(liked to 1, disliked to -1, removed to null),
            ratings.getStatictics().map { it.postId to it.rating }.toSet()
        )
        // The removal adds no count, because only the two votes reach the ratings channel.
        waitFor { todayCount() == listOf(2) }
    }

    @Test
    fun countsChangesOfTheDay() {
        postsLikesTable.vote(PostsTable.addPost(), 1L, true)
        postsLikesTable.vote(PostsTable.addPost(), 1L, true)
        waitFor { todayCount() == listOf(2) }
    }

    @Test
    fun clearDeletedDropsHistoryOfRemovedPosts() {
        val kept = PostsTable.addPost()
        insertRating(kept, DateTime.now(), 1)
        // Ids from addPost start at 1, so post -1 is unknown and only its row should be removed.
        insertRating(-1, DateTime.now(), 1)
        assertEquals(1, ratings.clearDeleted())
        assertEquals(listOf(kept), ratings.getStatictics().map { it.postId })
    }

    @Test
    fun scheduledCleaningDropsOldRecordsOfBothTables() {
        val today = DateTime.now().withTimeAtStartOfDay()
        // Inserts rows at two days ago and at today's midnight. With one day kept, only the older
        // rows fall before the bound.
        for (day in listOf(today.minusDays(2), today)) {
            insertRating(1, day, 1)
            transaction {
                counts.insert {
                    it[counts.day] = day
                    it[counts.count] = 1
                }
            }
        }
        waitFor { ratings.getStatictics().map { it.dateTime } == listOf(today) }
        waitFor { transaction { counts.selectAll().map { it[counts.day] } } == listOf(today) }
    }

    @Test
    fun scheduledSendingSendsChangesOfThePeriod() {
        // After anything sent earlier is drained, 300 ms of empty windows must produce no message.
        Thread.sleep(300L)
        messages.clear()
        Thread.sleep(300L)
        assertEquals(emptyList<String>(), messages.toList())

        val post = PostsTable.addPost()
        postsLikesTable.vote(post, 1L, false)
        // The "7: " prefix comes from the callback, and the ending comes from the line format in
        // RatingAnalyzeSendSettings.
        waitFor { messages.any { it.startsWith("7: ") && it.endsWith("post $post: -1") } }
        waitFor { todayCount() == listOf(1) }
    }

    @Test
    fun statisticsBounds() {
        val now = DateTime.now()
        insertRating(1, now.minusHours(2), 1)
        insertRating(1, now.minusHours(1), 5)
        insertRating(2, now.minusHours(1), null)
        insertRating(1, now, 9)
        assertEquals(4, ratings.getStatictics().size)
        // The expected result leaves out the row exactly at fromDate and keeps both rows at
        // toDate.
        assertEquals(
            listOf(5, null),
            ratings.getStatictics(fromDate = now.minusHours(2), toDate = now.minusHours(1)).map { it.rating }
        )
        // The same bounds apply to ratings: 1 is left out, 5 is kept, and null and 9 fall outside.
        assertEquals(listOf(5), ratings.getStatictics(fromRating = 1, toRating = 5).map { it.rating })
    }

    @Test
    fun buildTasksGivesATaskForEachSchedule() {
        assertEquals(0, RatingAnalyzeCleanDBSettings().buildTasks(ratings, counts).size)
        // Setting both schedules gives a DelayTask followed by a TimeTask.
        assertEquals(
            listOf(DelayTask::class.java, TimeTask::class.java),
            RatingAnalyzeCleanDBSettings(1L, "12:00").buildTasks(ratings, counts).map { it.javaClass }
        )
        assertEquals(
            listOf(TimeTask::class.java),
            RatingAnalyzeSendSettings(7L, dayTime = "12:00").buildTasks(ratings) { _, _ -> }.map { it.javaClass }
        )
    }

    @Test
    fun delayTaskLogsAFailureAndRunsAgain() {
        val runs = AtomicInteger()
        val logged = AtomicInteger()
        // Counts every record published to the global logger.
        Logger.getGlobal().addHandler(object : ConsoleHandler() {
            override fun publish(record: LogRecord) {
                logged.incrementAndGet()
            }
        })
        DelayTask(10L, Runnable {
            runs.incrementAndGet()
            throw IllegalStateException()
        }).scheduleTaskExecution()
        // A second run shows that a Runnable which throws is logged and runs again.
        waitFor { runs.get() >= 2 && logged.get() >= 1 }
    }
}
