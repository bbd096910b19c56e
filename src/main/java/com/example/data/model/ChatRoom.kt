/*
 * Describes one chat room (direct chat, group or channel) as stored in a Firestore document under
 * chats/{chatId}. Per-user state is kept as lists of uids and maps keyed by uid: members, admins,
 * restricted, muted, archived and typing members, join requests, display names and unread counts.
 */
package com.example.data.model

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

/**
 * Every constructor parameter has a default, so Kotlin generates the no-argument constructor that
 * Firestore needs to map a document into this class. Stored fields with no matching property are
 * skipped instead of failing the read. The id comes from the document's own ID. A createdAt or
 * updatedAt that is null when written is set to the server's time.
 */
@IgnoreExtraProperties
data class ChatRoom(
    @DocumentId val id: String = "",
    /** Raw [ChatType] name: DIRECT, GROUP or CHANNEL. */
    val type: String = "DIRECT",
    val title: String = "",
    val description: String = "",
    val ownerId: String = "",
    val adminUids: List<String> = emptyList(),
    val memberUids: List<String> = emptyList(),
    // participantNames: map of uid to display name
    val participantNames: Map<String, String> = emptyMap(),
    val restrictedUids: List<String> = emptyList(),
    val mutedUids: List<String> = emptyList(),
    val archivedUids: List<String> = emptyList(),
    val typingUids: List<String> = emptyList(),
    val joinRequestUids: List<String> = emptyList(),
    // unreadCounts: map of uid to the number of messages that member has not read yet
    val unreadCounts: Map<String, Long> = emptyMap(),
    val e2eeEnabled: Boolean = false,

    // Channels
    val publicVisible: Boolean = false,
    val channelHandle: String? = null,
    val channelViewsCount: Long = 0L,

    // Group settings
    val adminOnlyPosting: Boolean = false,
    val allowPinning: Boolean = true,
    val allowInvites: Boolean = true,
    val disappearingSeconds: Long = 0L,
    val slowModeSeconds: Int = 0,
    val antiSpamEnabled: Boolean = false,
    val topicsEnabled: Boolean = false,
    val linkedGroupId: String? = null,
    val accentColorHex: String? = null,
    val adminActivityLog: List<String> = emptyList(),

    // Invites
    val inviteCode: String = "",
    val inviteRevoked: Boolean = false,
    val inviteExpiresAtEpochMs: Long = 0L,

    // Pinned message
    val pinnedMessageId: String? = null,
    val pinnedMessageText: String? = null,

    // Last message preview
    val lastMessageText: String = "",
    val lastMessageAt: Timestamp? = null,

    // Timestamps
    @ServerTimestamp val createdAt: Timestamp? = null,
    @ServerTimestamp val updatedAt: Timestamp? = null
) {
    /** True when uid has at least one unread message here; a uid with no entry has none. */
    fun hasUnreadFor(uid: String): Boolean = (unreadCounts[uid] ?: 0L) > 0L

    /**
     * Plain-text title for uid. Non-direct chats use their stored title. Direct chats prefer the
     * first non-blank participant name whose key differs from uid, so the title names the other
     * person, and fall back to the stored title.
     */
    fun resolveTitle(uid: String): String {
        if (ChatType.fromRaw(type) != ChatType.DIRECT) return title
        val otherName = participantNames
            .entries
            .firstOrNull { it.key != uid && it.value.isNotBlank() }
            ?.value
        return otherName ?: title
    }
}
