// Stand-in for the host bot's subscribe extension; the host can't be had here.
package com.github.bratazo.AutoPostTelegramBot.utils.extensions

import kotlinx.coroutines.experimental.channels.BroadcastChannel
import kotlinx.coroutines.experimental.channels.ReceiveChannel
import kotlinx.coroutines.experimental.launch

/**
 * The subscription is open on return; values go to block in order, and a block that throws
 * does not end it.
 */
fun <T> BroadcastChannel<T>.subscribe(block: suspend (T) -> Unit): ReceiveChannel<T> {
    val subscription = openSubscription()
    launch {
        for (value in subscription) {
            try {
                block(value)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
    return subscription
}
