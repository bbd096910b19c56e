/*
 * Describes one chat message as stored in a Firestore document. A single flat record covers text,
 * encrypted payloads, media, replies, reactions, delivery state, polls, threads and scheduling.
 * Nearly every field is nullable or has a default, so each kind of message fills only the fields
 * it needs and leaves the rest null or empty. Per-user state is kept as lists of uids and maps
 * keyed by uid, such as readBy, starredBy and reactions.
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
data class ChatMessage(
    @DocumentId val id: String = "",
    val chatId: String = "",
    val senderId: String = "",
    val senderName: String = "",
    val memberUids: List<String> = emptyList(),
    /** 公开社区频道：加入后可读写，公开全员列表可对其发信 */
    val publicChannel: Boolean = false,
    val type: String = "TEXT",
    val text: String = "",

    // Encrypted Fields
    val encrypted: Boolean = false,
    val ciphertextBase64: String? = null,
    val ivBase64: String? = null,
    /** 发件人发钥版本，用于解密历史消息 */
    val senderKeyVersion: Int? = null,

    // Media Fields
    val mediaDataBase64: String? = null,
    val mediaStorageStatus: String? = null,
    val fileName: String? = null,
    val fileMimeType: String? = null,
    val fileSizeBytes: Long? = null,
    val audioDurationMs: Long? = null,
    /** 振幅柱采样，供其它端画相同时间轴波形 */
    val waveformSamples: List<Int>? = null,

    // Social Features
    val replyToId: String? = null,
    val replyToPreview: String? = null,
    val forwardedFrom: String? = null,
    val edited: Boolean = false,
    val editHistory: List<String> = emptyList(),
    val deletedForEveryone: Boolean = false,
    val pinnedInChat: Boolean = false,
    // reactions: map of uid to emoji
    val reactions: Map<String, String> = emptyMap(),

    // Status
    val deliveredTo: List<String> = emptyList(),
    val readBy: List<String> = emptyList(),
    val starredBy: List<String> = emptyList(),

    // Poll/Quiz Fields
    val pollQuestion: String? = null,
    val pollOptions: List<String>? = null,
    val pollVotes: Map<String, String>? = null, 
    val quizCorrectIndex: Int? = null,
    val quizExplanation: String? = null,

    val stickerId: String? = null,
    
    // Topics / Channels
    val topicId: String? = null,

    // Threads
    val threadRootId: String? = null,

    // 消息提醒（临时消息 / AI 转文字）
    val reminderEpochMs: Long? = null,
    val aiTranscribedText: String? = null,

    val scheduledForEpochMs: Long? = null,
    val expiresAtEpochMs: Long? = null,

    // Timestamps
    @ServerTimestamp val createdAt: Timestamp? = null,
    @ServerTimestamp val updatedAt: Timestamp? = null
)
