/*
 * Reads and writes the user's chats, their messages, stories and calls in Firestore: chats/{chatId}
 * with its messages under chats/{chatId}/messages, stories/{storyId} and calls/{callId}. The
 * observe functions wrap snapshot listeners in this package's mapping flows (ObserveMyChatsFlow,
 * ObserveMessagesFlow, PublicChannelsFlow, StoriesFlow, ObserveCallsFlow), so every emission is a
 * freshly mapped and sorted list. Writers resolve the signed-in uid, check membership and admin
 * rights against the stored chat inside a transaction, and return a Result; cancellation is
 * rethrown and every other failure goes to handleFirestoreError. Direct chats are end-to-end
 * encrypted by the caller with CryptoIdentityHelper: such a message carries encrypted = true, the
 * Base64 ciphertext and IV, and only a placeholder as its text.
 */
package com.example.data.repository

import com.example.core.OperationType
import com.example.core.QrCodeUtils
import com.example.core.handleFirestoreError
import com.example.data.model.CallSession
import com.example.data.model.CallStatus
import com.example.data.model.CallType
import com.example.data.model.ChatMessage
import com.example.data.model.ChatRoom
import com.example.data.model.ChatType
import com.example.data.model.StoryItem
import com.example.data.model.UserProfile
import com.google.firebase.Firebase
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.auth
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Transaction
import com.google.firebase.firestore.snapshots
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.tasks.await
import org.json.JSONArray
import org.json.JSONObject
import kotlin.coroutines.cancellation.CancellationException

/**
 * Every writer takes the acting uid from auth at call time rather than from its arguments, so the
 * membership and admin checks below are made against whoever is signed in when the call runs.
 */
class ChatRepository(
    private val db: FirebaseFirestore,
    private val auth: FirebaseAuth = Firebase.auth
) {

    /**
     * Throws IllegalStateException when nobody is signed in. Every writer calls this inside its
     * try block, or through transact, so a signed-out call comes back as a failed Result after
     * handleFirestoreError instead of throwing to the caller.
     */
    private fun requireUserId(): String {
        return auth.currentUser?.uid ?: throw IllegalStateException("User must be signed in.")
    }

    private fun chatRef(chatId: String) = db.collection("chats").document(chatId)

    /**
     * Messages live in a subcollection, so the reference for message m of chat c is
     * chats/c/messages/m.
     */
    private fun messageRef(chatId: String, messageId: String) =
        chatRef(chatId).collection("messages").document(messageId)

    /**
     * A missing chat document gives null from toObject, which becomes IllegalArgumentException and
     * aborts the whole transaction. Firestore needs a transaction's reads to come before its first
     * write, so the writers call readChat and readMessage at the top of their blocks.
     */
    private fun Transaction.readChat(chatId: String): ChatRoom =
        get(chatRef(chatId)).toObject(ChatRoom::class.java) ?: throw IllegalArgumentException("Chat not found.")

    /**
     * A missing message aborts the transaction the same way, and the error reaches the caller
     * through transact as a failed Result.
     */
    private fun Transaction.readMessage(chatId: String, messageId: String): ChatMessage =
        get(messageRef(chatId, messageId)).toObject(ChatMessage::class.java)
            ?: throw IllegalArgumentException("Message not found.")

    /**
     * Runs [block] in a transaction and turns its outcome into a Result, reporting failures with
     * the given operation and path.
     */
    private suspend fun <T> transact(operation: OperationType, path: String, block: (Transaction, String) -> T): Result<T> {
        // The uid is resolved before runTransaction, so a signed-out call fails without contacting
        // Firestore. Firestore may run the block again when a document it read changes before
        // commit, so blocks passed here only read and write through the transaction.
        return try {
            val uid = requireUserId()
            // await suspends until the commit and yields whatever the block returned, so Result<T>
            // carries the block's value (Unit for most writers here).
            Result.success(db.runTransaction { transaction -> block(transaction, uid) }.await())
        } catch (e: CancellationException) {
            // Cancellation is passed on so a cancelled coroutine is not turned into a failed
            // Result or reported as a Firestore error.
            throw e
        } catch (e: Exception) {
            // The failure is reported with the operation and path given by the caller. The same
            // exception object is then wrapped, so callers still see its own type and message,
            // such as a SecurityException from a rights check.
            handleFirestoreError(e, operation, path)
            Result.failure(e)
        }
    }

    // --- Reads ---

    /** The chats uid is a member of, the one with the latest message first. */
    fun observeMyChats(uid: String): Flow<List<ChatRoom>> {
        // whereArrayContains keeps only chats whose memberUids list holds uid. The sort runs on
        // every emission, so a new message in any chat moves that chat to the top of the next
        // list.
        return ObserveMyChatsFlow(db.collection("chats").whereArrayContains("memberUids", uid).snapshots())
            .map { chats -> chats.sortedWith(ChatRoomLastMessageDescending()) }
    }

    /** Public channels anyone can discover and join, the largest first. */
    fun observePublicChannels(): Flow<List<ChatRoom>> {
        // Both filters are exact matches. The type must be the string "CHANNEL" and publicVisible
        // must be true, so private channels and groups never appear.
        return PublicChannelsFlow(
            db.collection("chats").whereEqualTo("type", ChatType.CHANNEL.name).whereEqualTo("publicVisible", true).snapshots()
        )
    }

    /** Stories that have not expired yet, newest first. */
    fun observeStories(): Flow<List<StoryItem>> = StoriesFlow(db.collection("stories").snapshots())

    /** Calls uid took part in, newest first. */
    fun observeCalls(uid: String): Flow<List<CallSession>> {
        // startCall writes both the caller and the callee into participantUids, so each side finds
        // the call through this query.
        return ObserveCallsFlow(db.collection("calls").whereArrayContains("participantUids", uid).snapshots())
    }

    /**
     * The newest [pageSize] messages of the chat, oldest first, so a larger page reaches further
     * back.
     */
    fun observeMessages(chatId: String, pageSize: Long): Flow<List<ChatMessage>> {
        // The limit is applied on the device: the listener covers the whole messages subcollection
        // and takeLast trims each emission. The clamp keeps toInt from overflowing, so pageSize 0
        // or less gives one message and anything above Int.MAX_VALUE gives Int.MAX_VALUE. With
        // pageSize 50 and 120 messages, the last 50 of the emitted order are kept.
        return ObserveMessagesFlow(chatRef(chatId).collection("messages").snapshots())
            .map { messages -> messages.takeLast(pageSize.coerceIn(1L, Int.MAX_VALUE.toLong()).toInt()) }
    }

    // --- Messages ---

    /**
     * Adds a message and moves the chat's preview, unread counts and (for a topic message) the
     * topic's count in one transaction. Only members may post; restricted members, non-admins of
     * an admin-only chat and senders inside the slow-mode interval are refused. Returns the new
     * message id.
     */
    suspend fun sendMessage(
        chat: ChatRoom,
        senderName: String,
        messageType: String = "TEXT",
        text: String,
        isEncrypted: Boolean = false,
        ciphertextBase64: String? = null,
        ivBase64: String? = null,
        senderKeyVersion: Int? = null,
        replyToMessageId: String? = null,
        replyToTextPreview: String? = null,
        forwardedFromName: String? = null,
        scheduledAt: Long? = null,
        folderId: String? = null,
        mediaBase64: String? = null,
        audioUrl: String? = null,
        fileDisplayName: String? = null,
        fileMimeType: String? = null,
        fileSizeBytes: Long? = null,
        audioDurationMs: Long? = null,
        waveformSamples: List<Int>? = null,
        pollQuestion: String? = null,
        pollOptions: List<String>? = null,
        quizCorrectIndex: Int? = null,
        quizExplanation: String? = null,
        stickerId: String? = null
    ): Result<String> {
        // This path is used only in the error report, so every failure below, validation included,
        // is reported against the messages collection.
        val path = "chats/${chat.id}/messages"
        return try {
            val uid = requireUserId()
            // The stored text is trimmed and cut to 4000 characters. For an encrypted message this
            // is the placeholder the caller passes, not the plaintext.
            val body = text.trim().take(4000)
            // Options are trimmed, cut to 100 characters, and blank ones are dropped before the
            // size check. For example, ["A", " ", "B"] counts as two options.
            val options = pollOptions?.map { it.trim().take(100) }?.filter { it.isNotEmpty() }
            // require throws IllegalArgumentException, which the catch below returns as a failed
            // Result. A message needs at least text, media, a file name or a sticker.
            require(body.isNotEmpty() || mediaBase64 != null || fileDisplayName != null || stickerId != null) {
                "Message cannot be empty."
            }
            // The 2 to 10 range is checked after cleaning, so a poll that had three options, one
            // of them blank, still passes with two.
            if (options != null) require(options.size in 2..10) { "A poll needs 2 to 10 options." }
            // A quiz answer needs poll options and an index inside them. With three options only
            // 0, 1 and 2 are accepted.
            if (quizCorrectIndex != null) require(options != null && quizCorrectIndex in options.indices) { "Pick the correct answer." }
            // The device clock gives this time. It is used both for the slow-mode gap and as the
            // start of the disappearing timer when the message is not scheduled.
            val now = System.currentTimeMillis()
            // Slow mode comes from the chat object the caller passed, not from a fresh read. Uids
            // in that object's adminUids are never held back.
            if (chat.slowModeSeconds > 0 && uid !in chat.adminUids) {
                // Every message the sender has posted in this chat is fetched, and the newest
                // createdAt is kept. Messages whose server timestamp is still missing are skipped.
                // With no earlier message the last send counts as 0, so a first message always
                // passes.
                val lastSentAt = chatRef(chat.id).collection("messages").whereEqualTo("senderId", uid).get().await()
                    .documents.mapNotNull { it.getTimestamp("createdAt")?.toDate()?.time }.maxOrNull() ?: 0L
                // Example: with slowModeSeconds 30 and the last message 12 seconds ago, 12000 <
                // 30000 and the send is refused. At 30 seconds or more it goes through.
                if (now - lastSentAt < chat.slowModeSeconds * 1000L) {
                    throw IllegalStateException("Slow mode is on. Please wait before sending again.")
                }
            }
            // document() makes the new id on the device before the transaction, so the id returned
            // at the end is the one stored, even if the transaction runs more than once.
            val ref = chatRef(chat.id).collection("messages").document()
            // The chat is read again inside the transaction, so the checks and the unread counts
            // below use the stored state rather than the caller's copy.
            db.runTransaction { transaction ->
                val room = transaction.readChat(chat.id)
                // The checks run in this order: membership first, then restriction, then
                // admin-only posting. A non-member always gets the join message, even in an
                // admin-only chat.
                if (uid !in room.memberUids) throw SecurityException("Join this chat before sending messages.")
                if (uid in room.restrictedUids) throw SecurityException("You are restricted from posting in this chat.")
                if (room.adminOnlyPosting && uid !in room.adminUids) throw SecurityException("Only admins can post here.")
                // folderId names the topic: it addresses chats/{chatId}/topics/{folderId} here and
                // is stored on the message as topicId.
                val topicRef = folderId?.let { chatRef(chat.id).collection("topics").document(it) }
                // This read comes before any write, as transactions require. A missing topic or a
                // missing count gives null, so the count update is skipped while the message is
                // still written with its topicId.
                val topicCount = topicRef?.let { transaction.get(it).getLong("messageCount") }
                // filterValues drops the null entries, so unused optional fields are left out of
                // the document rather than stored as null. The member list and the public-channel
                // flag are copied onto the message itself.
                transaction.set(
                    ref,
                    mapOf(
                        "chatId" to chat.id,
                        "senderId" to uid,
                        "senderName" to senderName.trim().take(60).ifBlank { "Member" },
                        "memberUids" to room.memberUids,
                        "publicChannel" to (room.type == ChatType.CHANNEL.name && room.publicVisible),
                        "type" to messageType,
                        "text" to body,
                        "encrypted" to isEncrypted,
                        "ciphertextBase64" to ciphertextBase64,
                        "ivBase64" to ivBase64,
                        "senderKeyVersion" to senderKeyVersion,
                        "mediaDataBase64" to mediaBase64,
                        "mediaStorageStatus" to audioUrl,
                        "fileName" to fileDisplayName?.take(160),
                        "fileMimeType" to fileMimeType,
                        "fileSizeBytes" to fileSizeBytes,
                        "audioDurationMs" to audioDurationMs,
                        "waveformSamples" to waveformSamples,
                        "replyToId" to replyToMessageId,
                        "replyToPreview" to replyToTextPreview?.take(120),
                        "forwardedFrom" to forwardedFromName?.take(60),
                        "edited" to false,
                        "deletedForEveryone" to false,
                        "pinnedInChat" to false,
                        "deliveredTo" to listOf(uid),
                        "readBy" to listOf(uid),
                        "pollQuestion" to pollQuestion?.trim()?.take(300),
                        "pollOptions" to options,
                        "pollVotes" to options?.let { emptyMap<String, String>() },
                        "quizCorrectIndex" to quizCorrectIndex,
                        "quizExplanation" to quizExplanation?.trim()?.take(500),
                        "stickerId" to stickerId,
                        "topicId" to folderId,
                        "scheduledForEpochMs" to scheduledAt,
                        // A disappearing-message timer counts from the moment the message shows.
                        "expiresAtEpochMs" to room.disappearingSeconds.takeIf { it > 0 }?.let { (scheduledAt ?: now) + it * 1000L },
                        "createdAt" to FieldValue.serverTimestamp(),
                        "updatedAt" to FieldValue.serverTimestamp()
                    ).filterValues { it != null }
                )
                // The unread map is rebuilt from the current members only: the sender gets 0 and
                // everyone else gets one more than before. Example: with sender A, B at 2 and C
                // missing, the result is A 0, B 3, C 1. Since the whole field is replaced, entries
                // for non-members disappear. A message with no text previews as its messageType.
                transaction.update(
                    chatRef(chat.id),
                    mapOf(
                        "lastMessageText" to body.ifBlank { messageType }.take(120),
                        "lastMessageAt" to FieldValue.serverTimestamp(),
                        "unreadCounts" to room.memberUids.associateWith { member ->
                            if (member == uid) 0L else (room.unreadCounts[member] ?: 0L) + 1L
                        },
                        "typingUids" to room.typingUids - uid,
                        "updatedAt" to FieldValue.serverTimestamp()
                    )
                )
                // The count can grow only when both the topic reference and its stored count
                // exist. The new value is the count read in this same transaction plus one.
                if (topicRef != null && topicCount != null) {
                    transaction.update(topicRef, mapOf("messageCount" to topicCount + 1, "updatedAt" to FieldValue.serverTimestamp()))
                }
            }.await()
            // The id made before the transaction is returned once the commit succeeds.
            Result.success(ref.id)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.CREATE, path)
            Result.failure(e)
        }
    }

    /** Only the sender edits; the previous text is kept in editHistory (last 20). */
    suspend fun editMessage(
        chatId: String,
        messageId: String,
        newText: String,
        isEncrypted: Boolean = false,
        ciphertextBase64: String? = null,
        ivBase64: String? = null
    ): Result<Unit> = transact(OperationType.UPDATE, "chats/$chatId/messages/$messageId") { transaction, uid ->
        val message = transaction.readMessage(chatId, messageId)
        // Ownership is checked on the stored message, not the caller's copy. A message deleted for
        // everyone can't be edited back into view.
        if (message.senderId != uid) throw SecurityException("You can only edit your own messages.")
        if (message.deletedForEveryone) throw IllegalStateException("A deleted message can't be edited.")
        val clean = newText.trim().take(4000)
        // An edit that trims to nothing is refused, and the old text stays in place.
        require(clean.isNotEmpty()) { "Message cannot be empty." }
        // The encryption fields are written on every edit. A plain edit of an encrypted message
        // sets encrypted to false and its ciphertext and IV to null. editHistory appends the old
        // text and keeps the last 20, so a 21st edit drops the oldest entry.
        transaction.update(
            messageRef(chatId, messageId),
            mapOf(
                "text" to clean,
                "encrypted" to isEncrypted,
                "ciphertextBase64" to ciphertextBase64,
                "ivBase64" to ivBase64,
                "edited" to true,
                "editHistory" to (message.editHistory + message.text).takeLast(20),
                "updatedAt" to FieldValue.serverTimestamp()
            )
        )
        // The explicit Unit makes the block's result type Unit. Otherwise the last expression
        // would be the Transaction returned by update, which doesn't match Result<Unit>.
        Unit
    }

    /** The sender or a chat admin blanks the message for everyone; a pinned copy is unpinned. */
    suspend fun deleteMessageForEveryone(chatId: String, messageId: String): Result<Unit> =
        transact(OperationType.UPDATE, "chats/$chatId/messages/$messageId") { transaction, uid ->
            val room = transaction.readChat(chatId)
            // Both reads come before the writes below, as Firestore transactions require.
            val message = transaction.readMessage(chatId, messageId)
            // Rights come from the stored chat: the sender or any uid in adminUids may delete.
            if (message.senderId != uid && uid !in room.adminUids) {
                throw SecurityException("Only the sender or an admin can delete this message.")
            }
            // Only the listed fields change, so the text, ciphertext, IV and media are blanked.
            // Fields such as the poll, the file name, reactions and readBy stay on the message.
            transaction.update(
                messageRef(chatId, messageId),
                mapOf(
                    "deletedForEveryone" to true,
                    "text" to "",
                    "encrypted" to false,
                    "ciphertextBase64" to null,
                    "ivBase64" to null,
                    "mediaDataBase64" to null,
                    "pinnedInChat" to false,
                    "updatedAt" to FieldValue.serverTimestamp()
                )
            )
            // The chat's pin is cleared only when the deleted message is the one pinned. Otherwise
            // the chat document is not written.
            if (room.pinnedMessageId == messageId) {
                transaction.update(chatRef(chatId), mapOf("pinnedMessageId" to null, "pinnedMessageText" to null))
            }
            Unit
        }

    suspend fun toggleStarMessage(chatId: String, messageId: String): Result<Unit> =
        transact(OperationType.UPDATE, "chats/$chatId/messages/$messageId") { transaction, uid ->
            val message = transaction.readMessage(chatId, messageId)
            // starredBy holds one entry per user, so calling this twice returns the list to its
            // first state.
            val starred = if (uid in message.starredBy) message.starredBy - uid else message.starredBy + uid
            transaction.update(messageRef(chatId, messageId), mapOf("starredBy" to starred))
            Unit
        }

    /** The same emoji again removes the user's reaction; another emoji replaces it. */
    suspend fun toggleReaction(chatId: String, message: ChatMessage, emoji: String): Result<Unit> =
        transact(OperationType.UPDATE, "chats/$chatId/messages/${message.id}") { transaction, uid ->
            val reactions = transaction.readMessage(chatId, message.id).reactions
            // Reactions map each uid to one emoji. If the stored emoji equals the new one it is
            // removed; otherwise the uid's entry is replaced with the emoji cut to 16 characters.
            val next = if (reactions[uid] == emoji) reactions - uid else reactions + (uid to emoji.take(16))
            transaction.update(messageRef(chatId, message.id), mapOf("reactions" to next))
            Unit
        }

    /** One vote per user: voting again moves the vote, and a quiz answer can't be changed. */
    suspend fun votePoll(chatId: String, message: ChatMessage, optionIndex: Int): Result<Unit> =
        transact(OperationType.UPDATE, "chats/$chatId/messages/${message.id}") { transaction, uid ->
            val stored = transaction.readMessage(chatId, message.id)
            // The options are taken from the stored message, so the index is checked against what
            // is really stored.
            val options = stored.pollOptions ?: throw IllegalArgumentException("This message is not a poll.")
            require(optionIndex in options.indices) { "Unknown poll option." }
            val votes = stored.pollVotes.orEmpty()
            // Only type "QUIZ" locks the first answer. An ordinary poll lets the user's entry be
            // overwritten.
            if (stored.type == "QUIZ" && uid in votes) throw IllegalStateException("You already answered this quiz.")
            // Votes map each uid to the option index as a string, so choosing option 2 stores "2",
            // and adding the pair replaces any earlier vote.
            transaction.update(messageRef(chatId, message.id), mapOf("pollVotes" to votes + (uid to optionIndex.toString())))
            Unit
        }

    suspend fun saveMessageAiTranscript(chatId: String, messageId: String, text: String): Result<Unit> =
        transact(OperationType.UPDATE, "chats/$chatId/messages/$messageId") { transaction, _ ->
            transaction.readMessage(chatId, messageId)
            transaction.update(
                messageRef(chatId, messageId),
                mapOf("aiTranscribedText" to text.trim().take(4000), "updatedAt" to FieldValue.serverTimestamp())
            )
            Unit
        }

    /** Adds the reader to readBy of the given messages and clears their unread count. */
    suspend fun markConversationRead(chat: ChatRoom, messages: List<ChatMessage>): Result<Unit> =
        transact(OperationType.UPDATE, "chats/${chat.id}") { transaction, uid ->
            val room = transaction.readChat(chat.id)
            // The caller's list picks the candidates: messages from others that the caller's copy
            // shows as unread. Each one is then read again inside the transaction, and deleted
            // ones drop out through mapNotNull. All reads finish here, before the loop writes.
            val unread = messages.filter { it.senderId != uid && uid !in it.readBy }
                .mapNotNull { transaction.get(messageRef(chat.id, it.id)).toObject(ChatMessage::class.java) }
            for (message in unread) {
                // readBy and deliveredTo both gain the reader, and distinct keeps a uid from
                // appearing twice.
                transaction.update(
                    messageRef(chat.id, message.id),
                    mapOf("readBy" to (message.readBy + uid).distinct(), "deliveredTo" to (message.deliveredTo + uid).distinct())
                )
            }
            // The dotted field path changes only this uid's entry in unreadCounts. The write is
            // skipped when the count is already 0.
            if ((room.unreadCounts[uid] ?: 0L) != 0L) {
                transaction.update(chatRef(chat.id), mapOf("unreadCounts.$uid" to 0L))
            }
            Unit
        }

    suspend fun setTypingStatus(chat: ChatRoom, typing: Boolean): Result<Unit> =
        transact(OperationType.UPDATE, "chats/${chat.id}") { transaction, uid ->
            val room = transaction.readChat(chat.id)
            // Adding the uid uses distinct, so repeated typing calls don't duplicate it.
            val next = if (typing) (room.typingUids + uid).distinct() else room.typingUids - uid
            // Non-members are ignored, and nothing is written when the list would not change, so
            // repeated calls with the same state cost no write.
            if (uid in room.memberUids && next != room.typingUids) {
                transaction.update(chatRef(chat.id), mapOf("typingUids" to next))
            }
            Unit
        }

    // --- Chats ---

    /**
     * Direct chats have a fixed id made of the two sorted uids, so both sides open the same
     * document. It is end-to-end encrypted when both profiles have published a public key.
     */
    suspend fun createOrOpenDirectChat(myProfile: UserProfile, peer: UserProfile): Result<String> {
        // The path starts as the collection and becomes the document path once the id is known, so
        // error reports point at the chat when they can.
        var path = "chats"
        return try {
            val uid = requireUserId()
            // A profile with a blank userId falls back to its document id.
            val peerUid = peer.userId.ifBlank { peer.id }
            require(peerUid.isNotBlank() && peerUid != uid) { "Choose someone else to chat with." }
            // Sorting makes the id the same from both sides. Example: uids "zed" and "amy" give
            // "dm_amy_zed" whoever starts the chat.
            val chatId = "dm_" + listOf(uid, peerUid).sorted().joinToString("_")
            val ref = chatRef(chatId)
            path = ref.path
            // The existence check and the write are not in one transaction. An existing chat is
            // left as it is, so its names and its encryption flag are not refreshed.
            if (!ref.get().await().exists()) {
                // Both people become admins of a direct chat. The peer's name falls back to their
                // username when the display name is blank.
                ref.set(
                    mapOf(
                        "type" to ChatType.DIRECT.name,
                        "title" to "",
                        "description" to "",
                        "ownerId" to uid,
                        "adminUids" to listOf(uid, peerUid),
                        "memberUids" to listOf(uid, peerUid),
                        "participantNames" to mapOf(
                            uid to myProfile.displayName.trim().take(60).ifBlank { "Member" },
                            peerUid to peer.displayName.trim().take(60).ifBlank { peer.username }
                        ),
                        "unreadCounts" to mapOf(uid to 0L, peerUid to 0L),
                        "e2eeEnabled" to (!myProfile.publicKeyBase64.isNullOrBlank() && !peer.publicKeyBase64.isNullOrBlank()),
                        "lastMessageText" to "",
                        "lastMessageAt" to FieldValue.serverTimestamp(),
                        "createdAt" to FieldValue.serverTimestamp(),
                        "updatedAt" to FieldValue.serverTimestamp()
                    )
                ).await()
            }
            // The id is returned both when the chat was just made and when it already existed.
            Result.success(chatId)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.WRITE, path)
            Result.failure(e)
        }
    }

    /** The creator becomes owner and only admin; members are capped at 50. Returns the chat id. */
    suspend fun createGroupOrChannel(
        myProfile: UserProfile,
        type: String,
        title: String,
        description: String,
        memberProfiles: List<UserProfile>,
        isPublic: Boolean,
        handle: String?,
        adminOnlyPosting: Boolean
    ): Result<String> {
        var path = "chats"
        return try {
            val uid = requireUserId()
            // An unknown or wrongly cased type, such as "group", maps to DIRECT and is then
            // refused by the require below.
            val chatType = ChatType.fromRaw(type)
            require(chatType != ChatType.DIRECT) { "Choose a group or a channel." }
            val cleanTitle = title.trim().take(80)
            require(cleanTitle.isNotEmpty()) { "Title cannot be empty." }
            // Blank ids, the creator and duplicates are dropped before take(49), so the member
            // list including the creator holds at most 50.
            val others = memberProfiles.filter { it.userId.isNotBlank() && it.userId != uid }.distinctBy { it.userId }.take(49)
            val ref = db.collection("chats").document()
            path = ref.path
            // Every member starts with an unread count of 0. The handle is trimmed, stripped of a
            // leading @, lowercased and cut to 32 characters, and becomes null when blank; for
            // example " @MyNews " gives "mynews".
            ref.set(
                mapOf(
                    "type" to chatType.name,
                    "title" to cleanTitle,
                    "description" to description.trim().take(500),
                    "ownerId" to uid,
                    "adminUids" to listOf(uid),
                    "memberUids" to listOf(uid) + others.map { it.userId },
                    "participantNames" to (others.associate { it.userId to it.displayName.take(60) } +
                        (uid to myProfile.displayName.trim().take(60).ifBlank { "Member" })),
                    "unreadCounts" to (others.map { it.userId } + uid).associateWith { 0L },
                    "e2eeEnabled" to false,
                    "publicVisible" to isPublic,
                    "channelHandle" to handle?.trim()?.removePrefix("@")?.lowercase()?.take(32)?.ifBlank { null },
                    "adminOnlyPosting" to adminOnlyPosting,
                    "inviteCode" to QrCodeUtils.generateSecureToken(6),
                    "inviteRevoked" to false,
                    "lastMessageText" to "",
                    "lastMessageAt" to FieldValue.serverTimestamp(),
                    "createdAt" to FieldValue.serverTimestamp(),
                    "updatedAt" to FieldValue.serverTimestamp()
                )
            ).await()
            // The id comes from the document made with document() above.
            Result.success(ref.id)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.CREATE, path)
            Result.failure(e)
        }
    }

    suspend fun joinPublicChannel(chat: ChatRoom): Result<Unit> =
        transact(OperationType.UPDATE, "chats/${chat.id}") { transaction, uid ->
            val room = transaction.readChat(chat.id)
            // Public visibility is checked on the stored chat, not on the caller's copy.
            if (room.type != ChatType.CHANNEL.name || !room.publicVisible) throw IllegalStateException("This channel is not public.")
            // Joining twice changes nothing. The user's displayName is read inside the transaction
            // before the write, as transactions require.
            if (uid !in room.memberUids) {
                val myName = transaction.get(db.collection("users").document(uid)).getString("displayName")
                // Dotted paths add this uid's name and unread entry without replacing the other
                // members' entries.
                transaction.update(
                    chatRef(chat.id),
                    mapOf(
                        "memberUids" to room.memberUids + uid,
                        "participantNames.$uid" to myName.orEmpty().ifBlank { "Member" },
                        "unreadCounts.$uid" to 0L,
                        "updatedAt" to FieldValue.serverTimestamp()
                    )
                )
            }
            Unit
        }

    suspend fun requestJoinGroup(chatId: String): Result<Unit> =
        transact(OperationType.UPDATE, "chats/$chatId") { transaction, uid ->
            val room = transaction.readChat(chatId)
            // Members can't request, and a second request from the same uid is not added again.
            if (uid !in room.memberUids && uid !in room.joinRequestUids) {
                transaction.update(
                    chatRef(chatId),
                    mapOf("joinRequestUids" to room.joinRequestUids + uid, "updatedAt" to FieldValue.serverTimestamp())
                )
            }
            Unit
        }

    suspend fun approveJoinRequest(chatId: String, applicant: UserProfile, approve: Boolean): Result<Unit> =
        transact(OperationType.UPDATE, "chats/$chatId") { transaction, uid ->
            val room = transaction.readChat(chatId)
            // Admin rights come from the stored chat.
            if (uid !in room.adminUids) throw SecurityException("Only admins can review join requests.")
            val applicantUid = applicant.userId.ifBlank { applicant.id }
            val updates = mutableMapOf<String, Any?>(
                "joinRequestUids" to room.joinRequestUids - applicantUid,
                "updatedAt" to FieldValue.serverTimestamp()
            )
            // A refusal, or an applicant who is already a member, only removes the uid from
            // joinRequestUids.
            if (approve && applicantUid !in room.memberUids) {
                updates["memberUids"] = room.memberUids + applicantUid
                updates["participantNames.$applicantUid"] = applicant.displayName.take(60)
                updates["unreadCounts.$applicantUid"] = 0L
            }
            transaction.update(chatRef(chatId), updates)
            Unit
        }

    /**
     * Applies one change to the chat. Archive and mute toggle the caller's own entry and are open
     * to every member; adding a member needs allowInvites, pinning needs allowPinning, and every
     * other change needs an admin (a member may always remove themself).
     */
    suspend fun updateChatMetadata(
        chat: ChatRoom,
        message: ChatMessage? = null,
        isArchive: Boolean = false,
        addMember: UserProfile? = null,
        promoteAdminUid: String? = null,
        removeMemberUid: String? = null,
        mute: Boolean = false,
        disappearingSeconds: Long? = null,
        adminOnlyPostingEnabled: Boolean? = null,
        regenerateCode: Boolean = false,
        revokeInvite: Boolean? = null,
        allowPinning: Boolean? = null,
        allowInvites: Boolean? = null,
        systemMessage: String? = null,
        accentColorHex: String? = null
    ): Result<Unit> = transact(OperationType.UPDATE, "chats/${chat.id}") { transaction, uid ->
        val room = transaction.readChat(chat.id)
        // Non-members are refused every change, including archive and mute.
        if (uid !in room.memberUids) throw SecurityException("You are not a member of this chat.")
        val isAdmin = uid in room.adminUids
        // A failed rights check throws inside the transaction and aborts it, so none of the
        // requested changes are written, even the ones that were allowed.
        fun requireAdmin() {
            if (!isAdmin) throw SecurityException("Only admins can change this chat.")
        }
        // Every change is collected here and written in the single update below, along with the
        // new updatedAt.
        val updates = mutableMapOf<String, Any?>("updatedAt" to FieldValue.serverTimestamp())
        // All reads happen here, before any write. The previous pin is kept only when a new pin
        // differs from it and its message still exists, because a transactional update on a
        // missing document fails the whole transaction.
        val pinned = message?.let { transaction.readMessage(chat.id, it.id) }
        val previousPinRef: DocumentReference? = room.pinnedMessageId?.takeIf { message != null && it != message.id }
            ?.let { messageRef(chat.id, it) }?.takeIf { transaction.get(it).exists() }
        if (pinned != null) {
            // Pinning is open to every member only while allowPinning is true; otherwise only
            // admins may pin.
            if (!room.allowPinning) requireAdmin()
            // The stored text: an encrypted message keeps only its placeholder in the chat document.
            updates["pinnedMessageId"] = pinned.id
            // The chat keeps the first 120 characters of the stored text as the pin preview.
            updates["pinnedMessageText"] = pinned.text.take(120)
        }
        // Each call with isArchive flips the caller's own entry, and the same holds for mute
        // below.
        if (isArchive) updates["archivedUids"] = if (uid in room.archivedUids) room.archivedUids - uid else room.archivedUids + uid
        if (mute) updates["mutedUids"] = if (uid in room.mutedUids) room.mutedUids - uid else room.mutedUids + uid
        addMember?.let { profile ->
            if (!room.allowInvites) requireAdmin()
            val memberUid = profile.userId.ifBlank { profile.id }
            require(memberUid.isNotBlank()) { "Unknown member." }
            // Adding someone who is already a member writes nothing for them. Adding a new member
            // also clears any pending join request of theirs.
            if (memberUid !in room.memberUids) {
                // The cap counts the stored list, so a chat with 49 members takes one more and a
                // chat with 50 is refused.
                require(room.memberUids.size < 50) { "This chat is full." }
                updates["memberUids"] = room.memberUids + memberUid
                updates["participantNames.$memberUid"] = profile.displayName.take(60)
                updates["unreadCounts.$memberUid"] = 0L
                updates["joinRequestUids"] = room.joinRequestUids - memberUid
            }
        }
        promoteAdminUid?.let { target ->
            requireAdmin()
            require(target in room.memberUids) { "Only members can become admins." }
            // distinct keeps a second promotion of the same uid from duplicating the admin list.
            updates["adminUids"] = (room.adminUids + target).distinct()
        }
        removeMemberUid?.let { target ->
            if (target != uid) requireAdmin()
            if (target == room.ownerId && target != uid) throw SecurityException("The owner can't be removed.")
            // Removal rewrites the whole member, admin, name, unread and typing fields without the
            // target. If addMember is also given in the same call, these values replace its member
            // list.
            updates["memberUids"] = room.memberUids - target
            updates["adminUids"] = room.adminUids - target
            updates["participantNames"] = room.participantNames - target
            updates["unreadCounts"] = room.unreadCounts - target
            updates["typingUids"] = room.typingUids - target
        }
        // The timer is clamped to between 0 and 604800 seconds, which is 7 days, so 1000000 is
        // stored as 604800.
        disappearingSeconds?.let { requireAdmin(); updates["disappearingSeconds"] = it.coerceIn(0L, 604_800L) }
        adminOnlyPostingEnabled?.let { requireAdmin(); updates["adminOnlyPosting"] = it }
        if (regenerateCode) {
            requireAdmin()
            // A new code also clears inviteRevoked, so the fresh invite works at once.
            updates["inviteCode"] = QrCodeUtils.generateSecureToken(6)
            updates["inviteRevoked"] = false
        }
        revokeInvite?.let { requireAdmin(); updates["inviteRevoked"] = it }
        allowPinning?.let { requireAdmin(); updates["allowPinning"] = it }
        allowInvites?.let { requireAdmin(); updates["allowInvites"] = it }
        accentColorHex?.let { requireAdmin(); updates["accentColorHex"] = it.take(16) }
        // Any member may add a log line. Each line is cut to 200 characters and only the newest 30
        // are kept.
        systemMessage?.let { updates["adminActivityLog"] = (room.adminActivityLog + it.take(200)).takeLast(30) }
        transaction.update(chatRef(chat.id), updates)
        // The message flags are written after the chat update. The old pin is unflagged only when
        // it was found during the reads.
        if (pinned != null) {
            transaction.update(messageRef(chat.id, pinned.id), mapOf("pinnedInChat" to true))
            previousPinRef?.let { transaction.update(it, mapOf("pinnedInChat" to false)) }
        }
        Unit
    }

    // --- Stories ---

    /** A story lasts 24 hours and stays hidden from the listed uids. */
    suspend fun createStory(
        authorName: String,
        type: String,
        text: String,
        bgColor: String,
        imageBase64: String?,
        hiddenFrom: List<String> = emptyList()
    ): Result<String> {
        var path = "stories"
        return try {
            val uid = requireUserId()
            val cleanText = text.trim().take(500)
            // A story needs text or an image. An image with blank text is stored with empty text.
            require(cleanText.isNotEmpty() || imageBase64 != null) { "Write something or pick a photo." }
            val ref = db.collection("stories").document()
            path = ref.path
            // The expiry is 24 hours from the device clock. A null image is dropped by
            // filterValues rather than stored as null.
            ref.set(
                mapOf(
                    "authorId" to uid,
                    "authorName" to authorName.trim().take(60).ifBlank { "Member" },
                    "type" to type,
                    "text" to cleanText,
                    "backgroundHex" to bgColor.take(16),
                    "mediaDataBase64" to imageBase64,
                    "viewedBy" to emptyList<String>(),
                    "reactions" to emptyMap<String, String>(),
                    "hiddenFromUids" to hiddenFrom.distinct(),
                    "discoverable" to true,
                    "expiresAtEpochMs" to System.currentTimeMillis() + 24 * 60 * 60 * 1000L,
                    "createdAt" to FieldValue.serverTimestamp(),
                    "updatedAt" to FieldValue.serverTimestamp()
                ).filterValues { it != null }
            ).await()
            Result.success(ref.id)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.CREATE, path)
            Result.failure(e)
        }
    }

    /** Records the viewer and, when an emoji is given, their reaction. */
    suspend fun markStoryViewedAndReact(story: StoryItem, emoji: String? = null): Result<Unit> =
        transact(OperationType.UPDATE, "stories/${story.id}") { transaction, uid ->
            val ref = db.collection("stories").document(story.id)
            // The story is read inside the transaction so the view list and the reactions build on
            // the stored values.
            val stored = transaction.get(ref).toObject(StoryItem::class.java) ?: throw IllegalArgumentException("Story not found.")
            val updates = mutableMapOf<String, Any?>()
            // The author's own views are not recorded, and each viewer is added only once.
            if (uid != stored.authorId && uid !in stored.viewedBy) updates["viewedBy"] = stored.viewedBy + uid
            // The caller's reaction replaces any earlier one, cut to 16 characters.
            if (emoji != null) updates["reactions"] = stored.reactions + (uid to emoji.take(16))
            // When nothing changed, for example the author viewing without an emoji, no write is
            // made.
            if (updates.isNotEmpty()) transaction.update(ref, updates)
            Unit
        }

    // --- Calls ---

    /** Opens a ringing call to [peer]; returns the call id. */
    suspend fun startCall(callerName: String, peer: UserProfile, callType: String): Result<String> {
        var path = "calls"
        return try {
            val uid = requireUserId()
            val peerUid = peer.userId.ifBlank { peer.id }
            // A call to oneself or to a profile with no id is refused before any document is made.
            require(peerUid.isNotBlank() && peerUid != uid) { "Choose someone else to call." }
            val ref = db.collection("calls").document()
            path = ref.path
            // The call type is normalised through CallType.fromRaw, every new call starts as
            // RINGING with 0 seconds, and both uids go into participantUids for observeCalls.
            ref.set(
                mapOf(
                    "callerId" to uid,
                    "callerName" to callerName.trim().take(60).ifBlank { "Member" },
                    "calleeId" to peerUid,
                    "calleeName" to peer.displayName.take(60),
                    "participantUids" to listOf(uid, peerUid),
                    "callType" to CallType.fromRaw(callType).name,
                    "status" to CallStatus.RINGING.name,
                    "durationSeconds" to 0L,
                    "groupCall" to false,
                    "createdAt" to FieldValue.serverTimestamp(),
                    "updatedAt" to FieldValue.serverTimestamp()
                )
            ).await()
            Result.success(ref.id)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.CREATE, path)
            Result.failure(e)
        }
    }

    suspend fun updateCallStatus(callId: String, status: String, durationSeconds: Long): Result<Unit> =
        transact(OperationType.UPDATE, "calls/$callId") { transaction, uid ->
            val ref = db.collection("calls").document(callId)
            // Only the caller or the callee, as stored on the call, may change it. A missing call
            // aborts the transaction.
            val call = transaction.get(ref).toObject(CallSession::class.java) ?: throw IllegalArgumentException("Call not found.")
            if (uid !in call.participantUids) throw SecurityException("You are not part of this call.")
            // The status is normalised through CallStatus.fromRaw, and a negative duration is
            // stored as 0.
            transaction.update(
                ref,
                mapOf(
                    "status" to CallStatus.fromRaw(status).name,
                    "durationSeconds" to durationSeconds.coerceAtLeast(0L),
                    "updatedAt" to FieldValue.serverTimestamp()
                )
            )
            Unit
        }

    // --- Export ---

    /**
     * "JSON" gives a JSON document of the messages; any other format a plain-text transcript, one
     * "[time] sender: text" line per message.
     */
    fun formatChatExport(title: String, messages: List<ChatMessage>, format: String): String {
        // The format check ignores case, so "json" and "Json" also give JSON.
        if (format.equals("JSON", ignoreCase = true)) {
            val items = JSONArray()
            for (message in messages) {
                // A deleted message keeps its entry with empty text and deleted true. A missing
                // createdAt is written as 0, and pollOptions is left out when null.
                items.put(
                    JSONObject()
                        .put("id", message.id)
                        .put("senderId", message.senderId)
                        .put("senderName", message.senderName)
                        .put("type", message.type)
                        .put("text", if (message.deletedForEveryone) "" else message.text)
                        .put("deleted", message.deletedForEveryone)
                        .put("edited", message.edited)
                        .put("pollOptions", message.pollOptions?.let { JSONArray(it) })
                        .put("createdAtEpochMs", message.createdAt?.toDate()?.time ?: 0L)
                )
            }
            // toString(2) indents the JSON by two spaces for reading.
            return JSONObject().put("title", title).put("messageCount", messages.size).put("messages", items).toString(2)
        }
        // A new formatter is made on each call. It uses the device's time zone, and Locale.US
        // keeps the digits in ASCII.
        val clock = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US)
        return buildString {
            appendLine(title)
            for (message in messages) {
                // A message without a server timestamp yet shows "--" as its time.
                val time = message.createdAt?.toDate()?.let { clock.format(it) } ?: "--"
                val body = when {
                    message.deletedForEveryone -> "(deleted)"
                    // A poll shows its options after its text. For example, text "Lunch?" with
                    // options Pizza and Sushi becomes "Lunch? [Pizza | Sushi]".
                    message.pollOptions != null -> "${message.text} [${message.pollOptions.joinToString(" | ")}]"
                    else -> message.text
                }
                appendLine("[$time] ${message.senderName}: $body")
            }
        }
    }
}
