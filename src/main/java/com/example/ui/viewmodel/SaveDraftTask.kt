/*
 * Saves a chat draft, then records or flushes a DRAFT sync entry.
 */
package com.example.ui.viewmodel

import com.example.data.repository.LinkedDevicesRepository

suspend fun DlChatV3Coordinator.saveDraftTask(repo: LinkedDevicesRepository, chatId: String, text: String, replyToId: String?) {
    // The save result is not inspected; the sync record is written either way.
    repo.saveChatDraft(chatId, text, replyToId)
    // The sync description records only the draft's length, never its text.
    recordOfflineSyncOrFlush("DRAFT", chatId, "UPSERT", "Synced draft (${text.length} chars)")
}
