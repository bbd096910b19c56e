/*
 * Binds a channel to a selection callback; invoking it passes only the channel's id.
 */
package com.example.ui.screens

import com.example.data.model.ChatRoom

internal class SelectChannelAction(
    private val onSelectChat: (String) -> Unit,
    private val channel: ChatRoom
) : () -> Unit {
    override fun invoke() {
        onSelectChat(channel.id)
    }
}
