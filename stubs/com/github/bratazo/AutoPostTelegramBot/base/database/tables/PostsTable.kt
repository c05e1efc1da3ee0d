// Stand-in for the host bot's posts table, kept in memory; the host can't be had here.
package com.github.bratazo.AutoPostTelegramBot.base.database.tables

import kotlinx.coroutines.experimental.channels.BroadcastChannel
import kotlinx.coroutines.experimental.runBlocking

object PostsTable {
    private val posts = mutableListOf<Int>()
    private var lastId = 0

    val postRemovedChannel = BroadcastChannel<Int>(64)

    fun getAll(): List<Int> = synchronized(posts) { posts.toList() }

    fun addPost(): Int = synchronized(posts) {
        posts += ++lastId
        lastId
    }

    fun removePost(id: Int) {
        if (synchronized(posts) { posts.remove(id) }) {
            runBlocking { postRemovedChannel.send(id) }
        }
    }
}
