/*
 * Binds a chat room to a selection callback; invoking it passes the room's id.
 */
package com.example.ui.screens

import com.example.data.model.ChatRoom

internal class SelectChatAction(
    private val onSelectChat: (String) -> Unit,
    private val chat: ChatRoom
) : () -> Unit {
    override fun invoke() {
        onSelectChat(chat.id)
    }
}
