/*
 * Combines the active chat and a long value into one pair for later mapping.
 */
package com.example.ui.viewmodel

import com.example.data.model.ChatRoom

/** Pairs the active chat with the accompanying long value. */
internal class ActiveMessagesPairer {
    operator fun invoke(it: ChatRoom?, token: Long): Pair<ChatRoom?, Long> = it to token
}
