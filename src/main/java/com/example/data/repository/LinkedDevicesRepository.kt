/*
 * Keeps a signed-in user's linked-device and per-chat state in Firestore under users/{uid},
 * through live observers and suspend writers. Observer methods take an explicit uid and map each
 * snapshot of one subcollection to model objects, while every writer resolves the uid from
 * FirebaseAuth and fails if nobody is signed in. Pairing runs in two calls: createPairingChallenge
 * stores a PENDING session holding only a hash of a fresh token and hands the raw token and QR URI
 * to the caller, then confirmPairingAndRegisterDevice checks that token, writes a devices row and
 * consumes the session. Device changes post rows to deviceNotifications through
 * postDeviceNotification. Writers return Result and rethrow coroutine cancellation; most pass
 * other failures to handleFirestoreError, while sync events and drafts report success regardless.
 */
package com.example.data.repository

import com.example.core.OperationType
import com.example.core.QrCodeUtils
import com.example.core.handleFirestoreError
import com.example.data.model.AccountSessionRecord
import com.example.data.model.ChatDraft
import com.example.data.model.ChatExportRecord
import com.example.data.model.DeviceKeyBundle
import com.example.data.model.DeviceNotification
import com.example.data.model.DevicePairingSession
import com.example.data.model.PrivateChatSetting
import com.example.data.model.SyncEvent
import com.google.firebase.Firebase
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.auth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.snapshots
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.tasks.await

/**
 * auth defaults to the Firebase.auth instance, so only the Firestore handle must be supplied; the
 * observers never consult auth, so they watch whatever uid the caller names.
 */
class LinkedDevicesRepository(
    private val db: FirebaseFirestore,
    private val auth: FirebaseAuth = Firebase.auth
) {

    /**
     * Every writer calls this first inside its try block, so a signed-out user becomes a
     * Result.failure (or, for the two silent writers, a success) rather than an exception escaping
     * to the caller.
     */
    private fun requireUserId(): String {
        return auth.currentUser?.uid ?: throw IllegalStateException("User must be signed in.")
    }

    /**
     * Each emission is the whole subcollection again, not a delta, and includes sessions in every
     * status, such as CONSUMED, CANCELLED and EXPIRED.
     */
    fun observePairingSessions(uid: String): Flow<List<DevicePairingSession>> {
        return db.collection("users").document(uid).collection("devicePairingSessions")
            .snapshots()
            .map { snapshot -> snapshot.toObjects(DevicePairingSession::class.java) }
    }

    /**
     * markNotificationRead only flips the read flag and nothing here deletes notices, so read and
     * unread notifications both appear in this list.
     */
    fun observeDeviceNotifications(uid: String): Flow<List<DeviceNotification>> {
        return db.collection("users").document(uid).collection("deviceNotifications")
            .snapshots()
            .map { snapshot -> snapshot.toObjects(DeviceNotification::class.java) }
    }

    fun observeSyncEvents(uid: String): Flow<List<SyncEvent>> {
        return db.collection("users").document(uid).collection("syncEvents")
            .orderBy("createdAt", Query.Direction.DESCENDING)
            .limit(80)
            .snapshots()
            .map { snapshot -> snapshot.toObjects(SyncEvent::class.java) }
    }

    fun observeDeviceKeyBundles(uid: String): Flow<List<DeviceKeyBundle>> {
        return db.collection("users").document(uid).collection("deviceKeyBundles")
            .snapshots()
            .map { snapshot -> snapshot.toObjects(DeviceKeyBundle::class.java) }
    }

    fun observeAccountSessions(uid: String): Flow<List<AccountSessionRecord>> {
        return db.collection("users").document(uid).collection("accountSessions")
            .snapshots()
            .map { snapshot -> snapshot.toObjects(AccountSessionRecord::class.java) }
    }

    fun observePrivateChatSettings(uid: String): Flow<List<PrivateChatSetting>> {
        return db.collection("users").document(uid).collection("privateChatSettings")
            .snapshots()
            .map { snapshot -> snapshot.toObjects(PrivateChatSetting::class.java) }
    }

    /**
     * saveChatDraft deletes a draft when its text is cleared, so cleared drafts drop out of this
     * list.
     */
    fun observeChatDrafts(uid: String): Flow<List<ChatDraft>> {
        return db.collection("users").document(uid).collection("chatDrafts")
            .snapshots()
            .map { snapshot -> snapshot.toObjects(ChatDraft::class.java) }
    }

    /**
     * Each recordChatExport call adds a new document, so repeated exports of one chat appear as
     * separate entries.
     */
    fun observeChatExports(uid: String): Flow<List<ChatExportRecord>> {
        return db.collection("users").document(uid).collection("chatExports")
            .snapshots()
            .map { snapshot -> snapshot.toObjects(ChatExportRecord::class.java) }
    }

    suspend fun createPairingChallenge(
        targetDeviceName: String,
        targetDeviceType: String,
        targetOs: String = "",
        targetBrowser: String = "",
        ttlSeconds: Long = 180L
    ): Result<CreatedPairingChallenge> {
        // path starts as the collection name so that a failure before the session reference
        // exists, such as no signed-in user, still gives handleFirestoreError a location; the same
        // pattern runs through the writers below.
        var path = "users"
        return try {
            val uid = requireUserId()
            val sessionRef = db.collection("users").document(uid)
                .collection("devicePairingSessions").document()
            path = sessionRef.path

            // Only the hash of rawToken is stored; the raw value leaves this method in the
            // returned challenge and its QR URI, and confirmPairingAndRegisterDevice later hashes
            // the presented token and compares it with the stored hash.
            val rawToken = QrCodeUtils.generateSecureToken(24)
            val tokenHash = QrCodeUtils.sha256Hex(rawToken)
            val nonce = QrCodeUtils.generateSecureToken(12)
            // The TTL is clamped to 30..600 seconds before converting to milliseconds: the default
            // 180 gives now + 180000 ms, 5 becomes 30 (30000 ms) and 3600 becomes 600 (600000 ms).
            // The deadline uses the device clock, not server time.
            val expiresAtEpoch = System.currentTimeMillis() + (ttlSeconds.coerceIn(30L, 600L) * 1000L)
            val allowedTypes = listOf("ANDROID", "TABLET", "DESKTOP", "WEB")
            // Any type outside the list falls back to DESKTOP, e.g. "PHONE" is stored as DESKTOP;
            // the check is case-sensitive, so "web" also becomes DESKTOP.
            val safeType = if (targetDeviceType in allowedTypes) targetDeviceType else "DESKTOP"

            // Free-text fields are trimmed and cut to 80 characters; a blank name becomes "Linked
            // " plus the type, e.g. "Linked DESKTOP". PENDING is the only status
            // confirmPairingAndRegisterDevice accepts.
            sessionRef.set(
                mapOf(
                    "ownerUid" to uid,
                    "tokenHash" to tokenHash,
                    "nonce" to nonce,
                    "targetDeviceName" to targetDeviceName.trim().take(80).ifBlank { "Linked $safeType" },
                    "targetDeviceType" to safeType,
                    "targetOs" to targetOs.trim().take(80),
                    "targetBrowser" to targetBrowser.trim().take(80),
                    "status" to "PENDING",
                    "expiresAtEpochMs" to expiresAtEpoch,
                    "createdAt" to FieldValue.serverTimestamp(),
                    "updatedAt" to FieldValue.serverTimestamp()
                )
            ).await()

            val sessionId = sessionRef.id
            // The URI uses the same expiry value that was stored, so the QR code and the session
            // agree on the deadline.
            val qrUri = QrCodeUtils.buildPairingUri(uid, sessionId, rawToken, nonce, expiresAtEpoch)
            Result.success(
                CreatedPairingChallenge(
                    sessionId = sessionId,
                    rawToken = rawToken,
                    tokenHash = tokenHash,
                    nonce = nonce,
                    qrUri = qrUri,
                    expiresAtEpochMs = expiresAtEpoch
                )
            )
        } catch (e: Exception) {
            // Cancellation is rethrown so the coroutine stops instead of being turned into a
            // failed Result; every other exception goes to handleFirestoreError with the session
            // path once it is known.
            if (e is kotlinx.coroutines.CancellationException) throw e
            handleFirestoreError(e, OperationType.CREATE, path)
            Result.failure(e)
        }
    }

    /**
     * Confirms a QR pairing token (single-use). Creates a linked device row and marks the challenge consumed.
     */
    suspend fun confirmPairingAndRegisterDevice(
        sessionId: String,
        rawToken: String,
        deviceNameOverride: String? = null
    ): Result<String> {
        // Checks run in a fixed order: existence, status, expiry, then token hash. Because status
        // comes first, a session already CONSUMED, CANCELLED or EXPIRED reports that status even
        // if its deadline has passed or the token is wrong.
        var path = "users"
        return try {
            val uid = requireUserId()
            val sessionRef = db.collection("users").document(uid)
                .collection("devicePairingSessions").document(sessionId)
            path = sessionRef.path

            val snap = sessionRef.get().await()
            if (!snap.exists()) {
                return Result.failure(IllegalArgumentException("Pairing session not found."))
            }

            val status = snap.getString("status").orEmpty()
            // A session without expiresAtEpochMs reads as 0, so it is always treated as expired.
            val expiresAt = snap.getLong("expiresAtEpochMs") ?: 0L
            val storedHash = snap.getString("tokenHash").orEmpty()
            // The presented token is trimmed before hashing, so surrounding whitespace from a scan
            // or paste does not cause a mismatch.
            val computedHash = QrCodeUtils.sha256Hex(rawToken.trim())

            if (status != "PENDING") {
                return Result.failure(IllegalStateException("Pairing token already $status (single-use enforced)."))
            }
            if (System.currentTimeMillis() > expiresAt) {
                // Marking the session EXPIRED means any later attempt fails at the status check
                // instead of repeating this write.
                sessionRef.update(
                    mapOf(
                        "status" to "EXPIRED",
                        "updatedAt" to FieldValue.serverTimestamp()
                    )
                ).await()
                return Result.failure(IllegalStateException("QR pairing token expired."))
            }
            if (storedHash != computedHash) {
                // A wrong token leaves the session PENDING, so a later call with the right token
                // before the deadline can still succeed.
                return Result.failure(SecurityException("Pairing token signature mismatch."))
            }

            // Approve
            val claimed = db.runTransaction<Boolean> { tx ->
                val current = tx.get(sessionRef)
                if (current.getString("status") == "PENDING") {
                    tx.update(
                        sessionRef,
                        mapOf(
                            "status" to "APPROVED",
                            "updatedAt" to FieldValue.serverTimestamp()
                        )
                    )
                    true
                } else {
                    false
                }
            }.await()
            if (!claimed) {
                return Result.failure(IllegalStateException("Pairing token already used (single-use enforced)."))
            }

            // Device details come from the session snapshot read above, except the name: a
            // non-blank override, trimmed and cut to 80 characters, wins over the stored name, and
            // a blank stored name falls back to "Linked " plus the type.
            val targetType = snap.getString("targetDeviceType") ?: "DESKTOP"
            val targetName = deviceNameOverride?.trim()?.take(80)
                ?.takeIf { it.isNotBlank() }
                ?: snap.getString("targetDeviceName").orEmpty().ifBlank { "Linked $targetType" }
            // When no OS was recorded the device type stands in, e.g. "TABLET"; platform later
            // keeps only the first 40 characters of this value.
            val os = snap.getString("targetOs").orEmpty().ifBlank { targetType }
            val browser = snap.getString("targetBrowser").orEmpty()
            // The ID joins the lower-cased type with the first 10 characters of a random UUID,
            // e.g. DESKTOP gives linked_desktop_3f2a9c1e-4; that prefix includes the UUID's first
            // hyphen.
            val newDeviceId = "linked_${targetType.lowercase()}_${UUID.randomUUID().toString().take(10)}"

            val deviceRef = db.collection("users").document(uid)
                .collection("devices").document(newDeviceId)
            // The device starts ONLINE and unrevoked with tokenRotationCount 1, and keeps the
            // session's stored hash, which ties the row to its pairing; rotateDeviceSessionToken
            // later replaces the hash and raises the count.
            deviceRef.set(
                mapOf(
                    "userId" to uid,
                    "deviceName" to targetName,
                    "platform" to os.take(40),
                    "deviceType" to targetType,
                    "osName" to os,
                    "browserName" to browser,
                    "connectionStatus" to "ONLINE",
                    "pairingSessionId" to sessionId,
                    "pairingTokenHash" to storedHash,
                    "tokenRotationCount" to 1,
                    "revoked" to false,
                    "firstLinkedAt" to FieldValue.serverTimestamp(),
                    "lastActiveAt" to FieldValue.serverTimestamp(),
                    "createdAt" to FieldValue.serverTimestamp(),
                    "updatedAt" to FieldValue.serverTimestamp()
                )
            ).await()

            // The session moves PENDING, APPROVED, CONSUMED across separate writes with the device
            // write in between, so an observer of devicePairingSessions may briefly see APPROVED
            // before the device row exists.
            sessionRef.update(
                mapOf(
                    "status" to "CONSUMED",
                    "updatedAt" to FieldValue.serverTimestamp()
                )
            ).await()

            // postDeviceNotification catches its own non-cancellation errors and returns a Result
            // that is ignored here, so a failed notice does not fail the pairing.
            postDeviceNotification(
                targetDeviceId = newDeviceId,
                title = "New $targetType linked",
                body = "$targetName was authorized via single-use QR pairing.",
                category = "NEW_DEVICE"
            )

            Result.success(newDeviceId)
        } catch (e: Exception) {
            if (e is kotlinx.coroutines.CancellationException) throw e
            handleFirestoreError(e, OperationType.WRITE, path)
            Result.failure(e)
        }
    }

    /**
     * The status is overwritten with CANCELLED; update on a session that does not exist fails,
     * which is reported through handleFirestoreError and returned as a failure.
     */
    suspend fun cancelPairingSession(sessionId: String): Result<Unit> {
        var path = "users"
        return try {
            val uid = requireUserId()
            path = "users/$uid/devicePairingSessions/$sessionId"
            db.collection("users").document(uid)
                .collection("devicePairingSessions").document(sessionId)
                .update(
                    mapOf(
                        "status" to "CANCELLED",
                        "updatedAt" to FieldValue.serverTimestamp()
                    )
                ).await()
            Result.success(Unit)
        } catch (e: Exception) {
            if (e is kotlinx.coroutines.CancellationException) throw e
            handleFirestoreError(e, OperationType.UPDATE, path)
            Result.failure(e)
        }
    }

    suspend fun renameDevice(deviceId: String, newName: String): Result<Unit> {
        var path = "users"
        return try {
            val uid = requireUserId()
            // The name is trimmed and cut to 80 characters; a blank name throws before path is
            // set, so that failure is reported with the path "users" and returned as
            // Result.failure.
            val clean = newName.trim().take(80)
            if (clean.isEmpty()) throw IllegalArgumentException("Device name cannot be empty.")
            path = "users/$uid/devices/$deviceId"
            db.collection("users").document(uid)
                .collection("devices").document(deviceId)
                .update(
                    mapOf(
                        "deviceName" to clean,
                        "updatedAt" to FieldValue.serverTimestamp()
                    )
                ).await()
            Result.success(Unit)
        } catch (e: Exception) {
            if (e is kotlinx.coroutines.CancellationException) throw e
            handleFirestoreError(e, OperationType.UPDATE, path)
            Result.failure(e)
        }
    }

    /**
     * Rotates pairing credential metadata for a linked device.
     */
    suspend fun rotateDeviceSessionToken(deviceId: String, currentRotationCount: Int): Result<Unit> {
        // The new hash comes from a fresh token that is neither returned nor stored, so the device
        // row only records that a rotation happened. The count written is the caller's
        // currentRotationCount plus one, not a value read from the document: passing 1 writes 2
        // and the notice says #2.
        var path = "users"
        return try {
            val uid = requireUserId()
            path = "users/$uid/devices/$deviceId"
            val newHash = QrCodeUtils.sha256Hex(QrCodeUtils.generateSecureToken(24))
            db.collection("users").document(uid)
                .collection("devices").document(deviceId)
                .update(
                    mapOf(
                        "pairingTokenHash" to newHash,
                        "tokenRotationCount" to currentRotationCount + 1,
                        "lastActiveAt" to FieldValue.serverTimestamp(),
                        "updatedAt" to FieldValue.serverTimestamp()
                    )
                ).await()

            postDeviceNotification(
                targetDeviceId = deviceId,
                title = "Device credential rotated",
                body = "Session key rotated (#${currentRotationCount + 1}) for linked device.",
                category = "SECURITY"
            )
            Result.success(Unit)
        } catch (e: Exception) {
            if (e is kotlinx.coroutines.CancellationException) throw e
            handleFirestoreError(e, OperationType.UPDATE, path)
            Result.failure(e)
        }
    }

    /**
     * Revokes all other linked devices (log out other sessions).
     */
    suspend fun revokeAllOtherDevices(currentDeviceId: String): Result<Int> {
        var path = "users"
        return try {
            val uid = requireUserId()
            // Reads every device once, then updates the others one at a time; a failure part-way
            // leaves earlier devices revoked and returns Result.failure without the count.
            path = "users/$uid/devices"
            val snapshot = db.collection("users").document(uid)
                .collection("devices").get().await()

            var revoked = 0
            for (doc in snapshot.documents) {
                // If currentDeviceId matches no document, every unrevoked device is revoked.
                if (doc.id == currentDeviceId) continue
                // Devices already revoked are skipped, so they are neither rewritten nor counted:
                // with five devices, one current and one already revoked, the result is 3.
                if (doc.getBoolean("revoked") == true) continue
                doc.reference.update(
                    mapOf(
                        "revoked" to true,
                        "connectionStatus" to "REVOKED",
                        "updatedAt" to FieldValue.serverTimestamp()
                    )
                ).await()
                revoked++
            }

            // No notification is posted when nothing was revoked.
            if (revoked > 0) {
                postDeviceNotification(
                    targetDeviceId = currentDeviceId,
                    title = "Logged out $revoked other session(s)",
                    body = "All other linked devices had their access revoked.",
                    category = "SECURITY"
                )
            }
            Result.success(revoked)
        } catch (e: Exception) {
            if (e is kotlinx.coroutines.CancellationException) throw e
            handleFirestoreError(e, OperationType.UPDATE, path)
            Result.failure(e)
        }
    }

    suspend fun postDeviceNotification(
        targetDeviceId: String,
        title: String,
        body: String,
        category: String = "SECURITY"
    ): Result<Unit> {
        // Shared writer for device notices, used after pairing, rotation and mass revocation. Text
        // is cut to fixed lengths (title 120, body 500, target ID 128 characters), each notice
        // starts unread, and category is stored as given.
        var path = "users"
        return try {
            val uid = requireUserId()
            val notifRef = db.collection("users").document(uid)
                .collection("deviceNotifications").document()
            path = notifRef.path

            notifRef.set(
                mapOf(
                    "userId" to uid,
                    "targetDeviceId" to targetDeviceId.take(128),
                    "title" to title.take(120),
                    "body" to body.take(500),
                    "category" to category,
                    "read" to false,
                    "createdAt" to FieldValue.serverTimestamp(),
                    "updatedAt" to FieldValue.serverTimestamp()
                )
            ).await()
            Result.success(Unit)
        } catch (e: Exception) {
            if (e is kotlinx.coroutines.CancellationException) throw e
            handleFirestoreError(e, OperationType.CREATE, path)
            Result.failure(e)
        }
    }

    /**
     * Only sets read to true; there is no way back to unread here. A notification that does not
     * exist makes update fail.
     */
    suspend fun markNotificationRead(notifId: String): Result<Unit> {
        var path = "users"
        return try {
            val uid = requireUserId()
            path = "users/$uid/deviceNotifications/$notifId"
            db.collection("users").document(uid)
                .collection("deviceNotifications").document(notifId)
                .update(
                    mapOf(
                        "read" to true,
                        "updatedAt" to FieldValue.serverTimestamp()
                    )
                ).await()
            Result.success(Unit)
        } catch (e: Exception) {
            if (e is kotlinx.coroutines.CancellationException) throw e
            handleFirestoreError(e, OperationType.UPDATE, path)
            Result.failure(e)
        }
    }

    suspend fun publishSyncEvent(
        entityType: String,
        entityId: String,
        operation: String,
        deviceId: String,
        payloadSummary: String
    ): Result<Unit> {
        // Unlike most writers, every non-cancellation failure, including no signed-in user, is
        // swallowed and reported as success, so callers cannot tell whether the event was stored.
        // versionEpochMs is the device clock, while createdAt is server time.
        return try {
            val uid = requireUserId()
            val ref = db.collection("users").document(uid).collection("syncEvents").document()
            ref.set(
                mapOf(
                    "ownerUid" to uid,
                    "entityType" to entityType,
                    "entityId" to entityId.take(128),
                    "operation" to operation,
                    "versionEpochMs" to System.currentTimeMillis(),
                    "deviceId" to deviceId.take(128),
                    "payloadSummary" to payloadSummary.take(500),
                    "createdAt" to FieldValue.serverTimestamp(),
                    "updatedAt" to FieldValue.serverTimestamp()
                )
            ).await()
            Result.success(Unit)
        } catch (e: Exception) {
            if (e is kotlinx.coroutines.CancellationException) throw e
            // Failures are not reported to the caller
            Result.success(Unit)
        }
    }

    suspend fun upsertPrivateChatSetting(
        chatId: String,
        hidden: Boolean,
        locked: Boolean,
        pinnedSortOrder: Int = 0
    ): Result<Unit> {
        // Reads first, then either updates or creates: an existing document gets only the flags,
        // sort order and updatedAt, keeping its ownerUid, chatId and createdAt, while a new one
        // gets every field.
        var path = "users"
        return try {
            val uid = requireUserId()
            val ref = db.collection("users").document(uid)
                .collection("privateChatSettings").document(chatId)
            path = ref.path
            val snap = ref.get().await()
            // pinnedSortOrder is clamped to 0..10000 in both branches, e.g. -5 is stored as 0 and
            // 20000 as 10000.
            if (snap.exists()) {
                ref.update(
                    mapOf(
                        "hidden" to hidden,
                        "locked" to locked,
                        "pinnedSortOrder" to pinnedSortOrder.coerceIn(0, 10_000),
                        "updatedAt" to FieldValue.serverTimestamp()
                    )
                ).await()
            } else {
                // The document ID is the full chatId, while the stored chatId field is cut to 128
                // characters.
                ref.set(
                    mapOf(
                        "ownerUid" to uid,
                        "chatId" to chatId.take(128),
                        "hidden" to hidden,
                        "locked" to locked,
                        "pinnedSortOrder" to pinnedSortOrder.coerceIn(0, 10_000),
                        "createdAt" to FieldValue.serverTimestamp(),
                        "updatedAt" to FieldValue.serverTimestamp()
                    )
                ).await()
            }
            Result.success(Unit)
        } catch (e: Exception) {
            if (e is kotlinx.coroutines.CancellationException) throw e
            handleFirestoreError(e, OperationType.WRITE, path)
            Result.failure(e)
        }
    }

    suspend fun saveChatDraft(
        chatId: String,
        draftText: String,
        replyToId: String? = null
    ): Result<Unit> {
        // Like publishSyncEvent, failures are swallowed and reported as success, and nothing is
        // passed to handleFirestoreError.
        return try {
            val uid = requireUserId()
            val ref = db.collection("users").document(uid)
                .collection("chatDrafts").document(chatId)
            // The text is cut to 4000 characters before the blank check, so whitespace-only input
            // counts as clearing the draft.
            val text = draftText.take(4000)

            // Clearing deletes the draft document if it exists and otherwise writes nothing.
            if (text.isBlank()) {
                val snap = ref.get().await()
                if (snap.exists()) ref.delete().await()
            } else {
                val snap = ref.get().await()
                // updatedAtEpochMs is the device clock at save time, stored alongside the
                // server-side updatedAt.
                val now = System.currentTimeMillis()
                if (snap.exists()) {
                    val updates = mutableMapOf<String, Any>(
                        "draftText" to text,
                        "updatedAtEpochMs" to now,
                        "updatedAt" to FieldValue.serverTimestamp()
                    )
                    // A null replyToId leaves any existing reply target untouched on update, so
                    // this method cannot clear it.
                    if (replyToId != null) updates["replyToId"] = replyToId.take(128)
                    ref.update(updates).await()
                } else {
                    val data = mutableMapOf<String, Any>(
                        "ownerUid" to uid,
                        "chatId" to chatId.take(128),
                        "draftText" to text,
                        "updatedAtEpochMs" to now,
                        "createdAt" to FieldValue.serverTimestamp(),
                        "updatedAt" to FieldValue.serverTimestamp()
                    )
                    if (replyToId != null) data["replyToId"] = replyToId.take(128)
                    ref.set(data).await()
                }
            }
            Result.success(Unit)
        } catch (e: Exception) {
            if (e is kotlinx.coroutines.CancellationException) throw e
            Result.success(Unit) // failures are not reported to the caller
        }
    }

    suspend fun recordChatExport(
        chatId: String,
        chatTitle: String,
        format: String,
        itemCount: Int,
        sizeBytes: Long
    ): Result<Unit> {
        // Negative itemCount or sizeBytes are stored as 0, and the title is cut to 80 characters
        // before the blank check, so an empty or whitespace-only title becomes "Chat". format is
        // stored unchanged.
        var path = "users"
        return try {
            val uid = requireUserId()
            val ref = db.collection("users").document(uid)
                .collection("chatExports").document()
            path = ref.path
            ref.set(
                mapOf(
                    "ownerUid" to uid,
                    "chatId" to chatId.take(128),
                    "chatTitle" to chatTitle.take(80).ifBlank { "Chat" },
                    "format" to format,
                    "itemCount" to itemCount.coerceAtLeast(0),
                    "sizeBytes" to sizeBytes.coerceAtLeast(0L),
                    "createdAt" to FieldValue.serverTimestamp(),
                    "updatedAt" to FieldValue.serverTimestamp()
                )
            ).await()
            Result.success(Unit)
        } catch (e: Exception) {
            if (e is kotlinx.coroutines.CancellationException) throw e
            handleFirestoreError(e, OperationType.CREATE, path)
            Result.failure(e)
        }
    }
}
