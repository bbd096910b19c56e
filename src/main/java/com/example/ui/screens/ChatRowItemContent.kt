/*
 * Draws one chat row of a lazy list from the room at the given index, looking up its selection,
 * draft and lock state in maps captured at construction.
 */
package com.example.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.example.data.model.ChatRoom
import com.example.data.model.PrivateChatSetting

class ChatRowItemContent(
    private val items: List<ChatRoom>,
    private val myUid: String,
    private val selectedChatId: String,
    private val draftsByChatId: Map<String, String>,
    private val privateChatSettings: Map<String, PrivateChatSetting>,
    private val onSelectChat: (String) -> Unit
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val room = items[index]
        val uid = myUid
        val selected = room.id == selectedChatId
        val draft = draftsByChatId[room.id]
        // A room with no private setting counts as unlocked; only an explicit true locks it.
        val locked = privateChatSettings[room.id]?.locked == true
        // Keyed on the callback and room, so recompositions reuse one action until either changes.
        val onClick = remember(onSelectChat, room) { SelectChatAction(onSelectChat, room) }
        ChatRowItem(
            room,
            uid,
            selected,
            draft,
            locked,
            onClick
        )
    }
}
