// Stand-in for the host bot's rating plug-in table, kept in memory; the host can't be had here.
package com.github.bratazo.AutoPostTelegramBot.plugins.rating.database

import kotlinx.coroutines.experimental.channels.BroadcastChannel
import kotlinx.coroutines.experimental.runBlocking

class PostsLikesTable {
    private val marks = mutableMapOf<Int, MutableMap<Long, Int>>()

    val ratingsChannel = BroadcastChannel<Pair<Int, Int>>(64)

    /**
     * A user's new vote replaces the old one; announces postId to likes minus dislikes.
     */
    fun vote(postId: Int, userId: Long, like: Boolean) {
        val rating = synchronized(marks) {
            val postMarks = marks.getOrPut(postId) { mutableMapOf() }
            postMarks[userId] = if (like) 1 else -1
            postMarks.values.sum()
        }
        runBlocking { ratingsChannel.send(postId to rating) }
    }
}
