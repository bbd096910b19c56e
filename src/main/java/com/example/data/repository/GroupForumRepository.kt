/*
 * Manages group chat features stored under the Firestore "chats" collection: forum topics, events
 * with RSVPs, moderation settings and joining by invite. The observe functions turn snapshot flows
 * into sorted model lists. Each write first resolves the signed-in user's id, then writes with
 * set, update or a transaction. Every write returns a Result; cancellation is rethrown, and other
 * errors go to handleFirestoreError with the affected path. List fields that others may edit at
 * the same time (RSVPs, members, join requests) are changed inside transactions, while moderation
 * changes are computed from the ChatRoom copy the caller passes in.
 */
package com.example.data.repository

import com.example.core.OperationType
import com.example.core.handleFirestoreError
import com.example.data.model.ChatRoom
import com.example.data.model.ChatTopic
import com.example.data.model.GroupEvent
import com.google.firebase.Firebase
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.auth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.snapshots
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.tasks.await
import kotlin.coroutines.cancellation.CancellationException

/**
 * The auth default is Firebase.auth, so callers can supply their own FirebaseAuth instance.
 */
class GroupForumRepository(
    private val db: FirebaseFirestore,
    private val auth: FirebaseAuth = Firebase.auth
) {

    /**
     * Every caller invokes this inside its try block, so a signed-out user becomes a failure
     * Result and is reported through handleFirestoreError.
     */
    private fun requireUserId(): String {
        return auth.currentUser?.uid ?: throw IllegalStateException("User must be signed in.")
    }

    // --- Topics ---

    fun observeTopics(chatId: String): Flow<List<ChatTopic>> {
        // ESTIMATE fills pending server timestamps with a local estimate, so a just-created topic
        // already has createdAt. Topics still lacking a date sort last because of Long.MAX_VALUE.
        return db.collection("chats").document(chatId).collection("topics")
            .snapshots().map { snapshot ->
                snapshot.toObjects(ChatTopic::class.java, DocumentSnapshot.ServerTimestampBehavior.ESTIMATE)
                    .sortedBy { it.createdAt?.toDate()?.time ?: Long.MAX_VALUE }
            }
    }

    suspend fun createTopic(
        chat: ChatRoom,
        title: String,
        iconEmoji: String = "💬"
    ): Result<String> {
        var path = "chats/${chat.id}/topics"
        return try {
            val uid = requireUserId()
            // For example, "  Plans  " becomes "Plans", a 120-character title keeps its first 80,
            // and a whitespace-only title fails the check below.
            val cleanTitle = title.trim().take(80)
            if (cleanTitle.isEmpty()) throw IllegalArgumentException("Topic title cannot be empty.")

            // document() with no argument creates a reference with a generated id on the client,
            // so ref.id can be returned without reading back.
            val ref = db.collection("chats").document(chat.id).collection("topics").document()
            path = ref.path
            ref.set(
                mapOf(
                    "chatId" to chat.id,
                    "creatorId" to uid,
                    "title" to cleanTitle,
                    "iconEmoji" to iconEmoji.take(16).ifBlank { "💬" },
                    "closed" to false,
                    "messageCount" to 0,
                    "createdAt" to FieldValue.serverTimestamp(),
                    "updatedAt" to FieldValue.serverTimestamp()
                )
            ).await()

            // Enable topics on the parent chat when an admin creates a topic
            if (!chat.topicsEnabled && chat.adminUids.contains(uid)) {
                // Runs as a separate write after the topic is stored, so an error here returns
                // failure even though the topic document already exists. The topicsEnabled check
                // uses the caller's ChatRoom copy.
                db.collection("chats").document(chat.id).update(
                    mapOf("topicsEnabled" to true, "updatedAt" to FieldValue.serverTimestamp())
                ).await()
            }
            Result.success(ref.id)
        } catch (e: CancellationException) {
            // This catch must precede catch(Exception), since CancellationException is an
            // Exception subclass. Without it, coroutine cancellation would turn into a failure
            // Result.
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.CREATE, path)
            Result.failure(e)
        }
    }

    // --- Events & RSVP ---

    fun observeGroupEvents(chatId: String): Flow<List<GroupEvent>> {
        // Events are sorted by start time, earliest first.
        return db.collection("chats").document(chatId).collection("events")
            .snapshots().map { snapshot ->
                snapshot.toObjects(GroupEvent::class.java, DocumentSnapshot.ServerTimestampBehavior.ESTIMATE)
                    .sortedBy { it.startsAtEpochMs }
            }
    }

    suspend fun createGroupEvent(
        chatId: String,
        title: String,
        description: String,
        startsAtEpochMs: Long
    ): Result<String> {
        var path = "chats/$chatId/events"
        return try {
            val uid = requireUserId()
            val cleanTitle = title.trim().take(100)
            if (cleanTitle.isEmpty()) throw IllegalArgumentException("Event title cannot be empty.")

            val ref = db.collection("chats").document(chatId).collection("events").document()
            path = ref.path
            ref.set(
                mapOf(
                    "chatId" to chatId,
                    "creatorId" to uid,
                    "title" to cleanTitle,
                    "description" to description.trim().take(500),
                    "startsAtEpochMs" to startsAtEpochMs.coerceAtLeast(System.currentTimeMillis() + 60_000),
                    "rsvpUids" to listOf(uid),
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

    suspend fun toggleEventRsvp(chatId: String, eventId: String): Result<Unit> {
        val path = "chats/$chatId/events/$eventId"
        return try {
            val uid = requireUserId()
            val ref = db.collection("chats").document(chatId).collection("events").document(eventId)

            // The transaction reads the current list and writes the toggled one, so concurrent
            // toggles by other users are not lost. Firestore may rerun this block on contention.
            db.runTransaction { transaction ->
                val snap = transaction.get(ref)
                // A missing or non-list field counts as empty, and non-string entries are dropped.
                val rsvpList = (snap.get("rsvpUids") as? List<*>)?.filterIsInstance<String>() ?: emptyList()
                val nextRsvp = if (rsvpList.contains(uid)) {
                    rsvpList - uid
                } else {
                    // Only joining is capped: with 100 entries and the user absent, the exception
                    // aborts the transaction and the method returns failure. Leaving is always
                    // allowed.
                    if (rsvpList.size >= 100) throw IllegalStateException("This event has reached its RSVP limit.")
                    (rsvpList + uid).distinct().take(100)
                }
                transaction.update(ref, mapOf("rsvpUids" to nextRsvp, "updatedAt" to FieldValue.serverTimestamp()))
            }.await()
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.UPDATE, path)
            Result.failure(e)
        }
    }

    /**
     * Each non-null argument adds one field to a single update, and null leaves that field
     * unchanged. Restricted users and the activity log are derived from the passed chat object,
     * not re-read from Firestore.
     */
    suspend fun updateGroupModerationV3(
        chat: ChatRoom,
        slowModeSeconds: Int? = null,
        toggleRestrictedUid: String? = null,
        antiSpamEnabled: Boolean? = null,
        topicsEnabled: Boolean? = null,
        linkedGroupId: String? = null,
        inviteExpiresAtEpochMs: Long? = null,
        incrementChannelView: Boolean = false
    ): Result<Unit> {
        val path = "chats/${chat.id}"
        return try {
            val uid = requireUserId()
            val updates = mutableMapOf<String, Any>()
            // Because updatedAt is always set, a call with no options still writes the document.
            updates["updatedAt"] = FieldValue.serverTimestamp()

            // Build activity log locally
            val nextActivityLog = chat.adminActivityLog.toMutableList()

            // Slow Mode
            slowModeSeconds?.let {
                // For example, 7200 becomes 3600 and -5 becomes 0.
                val safeSec = it.coerceIn(0, 3600)
                updates["slowModeSeconds"] = safeSec
                nextActivityLog += "Slow mode set to ${safeSec}s"
            }

            // Toggle restriction (never for the owner)
            toggleRestrictedUid?.let { targetUid ->
                if (targetUid != chat.ownerId) {
                    val nextRestricted = if (chat.restrictedUids.contains(targetUid)) {
                        // The label is the participant's display name, or the first six characters
                        // of the uid.
                        val label = chat.participantNames[targetUid] ?: targetUid.take(6)
                        nextActivityLog += "Unrestricted $label"
                        chat.restrictedUids - targetUid
                    } else {
                        val label = chat.participantNames[targetUid] ?: targetUid.take(6)
                        nextActivityLog += "Muted/restricted $label"
                        (chat.restrictedUids + targetUid).take(50)
                    }
                    updates["restrictedUids"] = nextRestricted
                }
            }

            // Flags
            antiSpamEnabled?.let {
                updates["antiSpamEnabled"] = it
                nextActivityLog += "Anti-spam filter: $it"
            }
            topicsEnabled?.let {
                updates["topicsEnabled"] = it
                nextActivityLog += "Forum topics: $it"
            }
            linkedGroupId?.let {
                updates["linkedGroupId"] = it.take(128)
                nextActivityLog += "Linked discussion group"
            }
            inviteExpiresAtEpochMs?.let {
                // Values of 0 or below are stored as 0, which joinGroupByInvite treats as no
                // expiry. No log entry is added.
                updates["inviteExpiresAtEpochMs"] = it.coerceAtLeast(0)
            }
            
            // View counter
            if (incrementChannelView) {
                // FieldValue.increment is applied on the server, so concurrent view increments add
                // up.
                updates["channelViewsCount"] = FieldValue.increment(1)
            }

            // Log entries are built for every caller but stored only for admins and only when
            // something was appended. takeLast(30) keeps the newest 30.
            if (chat.adminUids.contains(uid) && nextActivityLog != chat.adminActivityLog) {
                updates["adminActivityLog"] = nextActivityLog.takeLast(30)
            }

            // update() fails when the chat document does not exist.
            db.collection("chats").document(chat.id).update(updates).await()
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.UPDATE, path)
            Result.failure(e)
        }
    }

    // Opens, joins or requests to join a group/channel from decoded invite parameters
    suspend fun joinGroupByInvite(chatId: String?, inviteCode: String): Result<Pair<String, String>> {
        // This check runs before the try block, so a blank id returns failure without reaching
        // handleFirestoreError.
        val cleanChatId = chatId?.trim().orEmpty()
        if (cleanChatId.isBlank()) {
            return Result.failure(IllegalArgumentException("Invite QR is missing group ID (cid). Ask admin to share the full invite URI."))
        }
        val path = "chats/$cleanChatId"
        return try {
            val uid = requireUserId()
            val chatRef = db.collection("chats").document(cleanChatId)
            val chatSnap = chatRef.get().await()

            // These early returns inside try also skip handleFirestoreError; only thrown
            // exceptions are reported.
            if (!chatSnap.exists()) {
                return Result.failure(IllegalArgumentException("Invited group or channel was not found."))
            }

            val isRevoked = chatSnap.getBoolean("inviteRevoked") == true
            if (isRevoked) {
                return Result.failure(IllegalStateException("This invite link has been revoked by an admin."))
            }

            val actualInviteCode = chatSnap.getString("inviteCode") ?: ""
            // The submitted code is trimmed and compared with the stored code ignoring case.
            if (!actualInviteCode.equals(inviteCode.trim(), ignoreCase = true)) {
                return Result.failure(SecurityException("Invite code does not match or has been rotated."))
            }

            // A missing or zero expiry means the invite never expires.
            val expiresAt = chatSnap.getLong("inviteExpiresAtEpochMs") ?: 0L
            if (expiresAt > 0 && System.currentTimeMillis() > expiresAt) {
                return Result.failure(IllegalStateException("This invite link has expired."))
            }

            val memberUids = (chatSnap.get("memberUids") as? List<*>)?.filterIsInstance<String>() ?: emptyList()
            // An existing member gets "OPENED" and nothing is written.
            if (memberUids.contains(uid)) {
                return Result.success(cleanChatId to "OPENED")
            }

            val type = chatSnap.getString("type") ?: ""
            val isPublic = chatSnap.getBoolean("publicVisible") ?: false

            // Only chats with type "CHANNEL" and publicVisible true are joined directly.
            if (type == "CHANNEL" && isPublic) {
                db.runTransaction { transaction ->
                    val snap = transaction.get(chatRef)
                    val currentMembers = (snap.get("memberUids") as? List<*>)?.filterIsInstance<String>() ?: emptyList()
                    // Membership is checked again inside the transaction because the earlier read
                    // may be stale. A user who joined in between causes no write.
                    if (!currentMembers.contains(uid)) {
                        // At 50 members the join aborts with this message.
                        if (currentMembers.size >= 50) throw IllegalStateException("This channel has reached its member limit.")
                        transaction.update(chatRef, mapOf(
                            "memberUids" to (currentMembers + uid).distinct().take(50),
                            "updatedAt" to FieldValue.serverTimestamp()
                        ))
                    }
                }.await()
                Result.success(cleanChatId to "JOINED")
            } else {
                // Everything except public channels goes into the join-request queue
                db.runTransaction { transaction ->
                    val snap = transaction.get(chatRef)
                    // Same pattern as above, applied to the pending-request list and capped at 50.
                    val currentRequests = (snap.get("joinRequestUids") as? List<*>)?.filterIsInstance<String>() ?: emptyList()
                    if (!currentRequests.contains(uid)) {
                        if (currentRequests.size >= 50) throw IllegalStateException("Too many pending join requests. Try again later.")
                        transaction.update(chatRef, mapOf(
                            "joinRequestUids" to (currentRequests + uid).distinct().take(50),
                            "updatedAt" to FieldValue.serverTimestamp()
                        ))
                    }
                }.await()
                // Callers get the chat id paired with "OPENED", "JOINED" or "REQUESTED".
                Result.success(cleanChatId to "REQUESTED")
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Transaction errors, including the cap exceptions, are reported as UPDATE against the
            // chat path.
            handleFirestoreError(e, OperationType.UPDATE, path)
            Result.failure(e)
        }
    }
}
