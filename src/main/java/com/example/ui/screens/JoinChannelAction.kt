/*
 * Binds a channel to a join callback; invoking it passes the whole channel object.
 */
package com.example.ui.screens

import com.example.data.model.ChatRoom

internal class JoinChannelAction(
    private val onJoinChannel: (ChatRoom) -> Unit,
    private val channel: ChatRoom
) : () -> Unit {
    override fun invoke() {
        onJoinChannel(channel)
    }
}
