/*
 * Keeps a time-stamped history of post ratings in a database table and answers filtered queries
 * over it. The constructor creates the table if it is missing, then subscribes to two channels:
 * each rating pair from the likes table is inserted with the current time, and each post removal
 * is inserted with a null rating. getStatictics combines optional date and rating bounds into one
 * condition and maps the matching rows to StatisticsItem. clearDeleted and clearBefore prune rows
 * and return how many were deleted.
 */
package com.github.bratazo.AutoPostRatingsAnalyzePlugin.database

import com.github.bratazo.AutoPostRatingsAnalyzePlugin.StatisticsItem
import com.github.bratazo.AutoPostRatingsAnalyzePlugin.extensions.safeAnd
import com.github.bratazo.AutoPostTelegramBot.base.database.tables.PostsTable
import com.github.bratazo.AutoPostTelegramBot.plugins.rating.database.PostsLikesTable
import com.github.bratazo.AutoPostTelegramBot.utils.extensions.subscribe
import org.jetbrains.exposed.sql.Op
import org.jetbrains.exposed.sql.SchemaUtils
import org.jetbrains.exposed.sql.SqlExpressionBuilder.greater
import org.jetbrains.exposed.sql.SqlExpressionBuilder.lessEq
import org.jetbrains.exposed.sql.Table
import org.jetbrains.exposed.sql.deleteWhere
import org.jetbrains.exposed.sql.insert
import org.jetbrains.exposed.sql.select
import org.jetbrains.exposed.sql.selectAll
import org.jetbrains.exposed.sql.transactions.transaction
import org.joda.time.DateTime

class RatingsChangesTable(
    private val postsLikesTable: PostsLikesTable
) : Table() {
    val postId = integer("postId").primaryKey()
    /**
     * Together with postId this forms a composite key, so one post can hold many rows that differ
     * only by timestamp.
     */
    val ratingDateTime = datetime("ratingDateTime").primaryKey()
    /**
     * Nullable because removal events store no rating.
     */
    val rating = integer("rating").nullable()

    init {
        transaction {
            SchemaUtils.createMissingTablesAndColumns(
                this@RatingsChangesTable
            )
        }

        postsLikesTable.ratingsChannel.subscribe { pair ->
            transaction {
                insert {
                    it[postId] = pair.first
                    it[rating] = pair.second
                    // The timestamp is taken when the event is handled, not carried in the pair.
                    it[ratingDateTime] = DateTime.now()
                }
            }
        }

        // A removed post is recorded with an empty rating
        PostsTable.postRemovedChannel.subscribe { id ->
            transaction {
                insert {
                    it[postId] = id
                    it[rating] = null
                    it[ratingDateTime] = DateTime.now()
                }
            }
        }
    }

    fun getStatictics(
        fromDate: DateTime? = null,
        toDate: DateTime? = null,
        fromRating: Int? = null,
        toRating: Int? = null
    ): List<StatisticsItem> {
        return transaction {
            // Lower bounds are exclusive and upper bounds inclusive: fromRating=2 and toRating=5
            // keep ratings 3 to 5.
            var condition: Op<Boolean>? = null
            if (fromDate != null) {
                condition = ratingDateTime greater fromDate
            }
            if (toDate != null) {
                condition = condition.safeAnd(ratingDateTime lessEq toDate)
            }
            if (fromRating != null) {
                // In SQL a comparison with NULL is not true, so any rating bound drops removal
                // rows.
                condition = condition.safeAnd(rating greater fromRating)
            }
            if (toRating != null) {
                condition = condition.safeAnd(rating lessEq toRating)
            }

            (condition?.let(this@RatingsChangesTable::select) ?: selectAll()).map {
                StatisticsItem(it[ratingDateTime], it[postId], it[rating])
            }
        }
    }

    fun clearDeleted(): Int {
        return transaction {
            val availablePosts = PostsTable.getAll()
            // The delete runs in the same transaction as the read of the current posts.
            deleteWhere {
                postId notInList availablePosts
            }
        }
    }

    fun clearBefore(
        lessDate: DateTime
    ): Int {
        return transaction {
            deleteWhere {
                // The comparison is strict, so a row stamped exactly at lessDate is kept.
                ratingDateTime less lessDate
            }
        }
    }
}
