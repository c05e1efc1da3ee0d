/*
 * An Exposed table that counts rating changes per day. On creation it makes its table if missing,
 * then subscribes to the ratings channel so that each announced change adds one to today's row.
 * clearBefore drops old days and returns how many rows it deleted.
 */
package com.github.bratazo.AutoPostRatingsAnalyzePlugin.database

import com.github.bratazo.AutoPostTelegramBot.plugins.rating.database.PostsLikesTable
import com.github.bratazo.AutoPostTelegramBot.utils.extensions.subscribe
import org.jetbrains.exposed.sql.SchemaUtils
import org.jetbrains.exposed.sql.SqlExpressionBuilder.plus
import org.jetbrains.exposed.sql.Table
import org.jetbrains.exposed.sql.deleteWhere
import org.jetbrains.exposed.sql.insert
import org.jetbrains.exposed.sql.transactions.transaction
import org.jetbrains.exposed.sql.update
import org.joda.time.DateTime

/**
 * One row a day: how many rating changes arrived that day.
 */
class CountOfRatedPostsTable(
    private val postsLikesTable: PostsLikesTable
) : Table() {
    val day = date("day").primaryKey()
    val count = integer("count")

    init {
        transaction {
            // Needs a connected Database, so the host must connect before building this table.
            SchemaUtils.createMissingTablesAndColumns(
                this@CountOfRatedPostsTable
            )
        }

        postsLikesTable.ratingsChannel.subscribe {
            transaction {
                val today = DateTime.now().withTimeAtStartOfDay()
                // update returns the number of affected rows; 0 means today has no row yet, so a
                // new row starts at 1.
                val updated = update({ day eq today }) {
                    it.update(count, count + 1)
                }
                if (updated == 0) {
                    insert {
                        it[day] = today
                        it[count] = 1
                    }
                }
            }
        }
    }

    fun clearBefore(
        lessDate: DateTime
    ): Int {
        return transaction {
            deleteWhere {
                // Day values are midnights, so a bound of yesterday at 14:00 deletes yesterday's
                // row.
                day less lessDate
            }
        }
    }
}
