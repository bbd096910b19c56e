/*
 * Binds a user profile to a callback as a no-argument action that passes it on.
 */
package com.example.ui.screens

import com.example.data.model.UserProfile

internal class OpenDirectChatAction(
    private val onOpenDirectChat: (UserProfile) -> Unit,
    private val user: UserProfile
) : () -> Unit {
    override fun invoke() {
        onOpenDirectChat(user)
    }
}
