/*
 * Packs an open-chat callback and a dismiss callback into one no-argument action that opens the
 * chat by its id, then dismisses.
 */
package com.example.ui.screens

import com.example.data.model.ChatRoom

class OpenChatAndDismiss(
    private val onOpenChat: (String) -> Unit,
    private val chat: ChatRoom,
    private val onDismiss: () -> Unit
) : Function0<Unit> {
    override fun invoke() {
        onOpenChat(chat.id)
        onDismiss()
    }
}
