/*
 * Bundles a forward target with its callbacks so one invocation forwards the message to that room
 * and then dismisses.
 */
package com.example.ui.screens

import com.example.data.model.ChatRoom

internal class MessageForwardAction(
    private val onForward: (ChatRoom) -> Unit,
    private val target: ChatRoom,
    private val onDismiss: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onForward(target)
        onDismiss()
    }
}
